/*
 * Plays scheme.json on the automatic execution scheme form and checks binding, F7 rules, the
 * schedule plan and saving from the transcript. section cuts the transcript between two markers so
 * that assertions look only at the output of the steps in between.
 */
package kd.macc.sca.autoexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** The automatic execution scheme form (sca_autoexecsheme) played from scheme.json. */
class ScaAutoExecShemeEditPluginTest {

    /**
     * Returns the text from the first from up to the next to found after it. If from is missing,
     * start is -1 and substring throws, and a missing to throws too.
     */
    private static String section(String out, String from, String to) {
        int start = out.indexOf(from);
        return out.substring(start, out.indexOf(to, start + from.length()));
    }

    @Test
    void schemeFormBindsChecksSchedulesAndSaves() {
        String out = Scripts.play("scheme.json", null);
        // bind: the sca business types, preset schemes locked, new ones open
        assertTrue(out.contains("combo businesstype: [cad_costbom=成本BOM"), out);
        assertTrue(out.contains("enable false: advconap1,number,name,remark,appnum"), out);
        assertTrue(out.contains("enable true: advconap1,number,name,remark,appnum"), out);
        // F7: org needs the executor, the account needs the org, operations follow the business type
        assertTrue(out.contains("tip: 请先选择“执行人”。"), out);
        // The org F7 offers orgs 100 and 102 once an executor is chosen.
        assertTrue(out.contains("F7 org offers bos_org: [100(O1), 102(O3)]"), out);
        assertTrue(out.contains("tip: 请先选择组织。"), out);
        assertTrue(out.contains("F7 costaccount offers cal_bd_costaccount: [10(CA1)]"), out);
        // Operations offered follow the row's business type.
        assertTrue(out.contains("F7 autoexecoper offers sca_autoexecoper: [63(AUTOCALC), 64(FINISH_CALC)]"), out);
        // a new org clears the account
        assertTrue(out.contains("orgentry: orgentry {seq=1, org=102(O3)}"), out);
        // schedule plan: needs the name, opens the schedule with the task, stores the plan it returns
        assertTrue(out.contains("tip: 请输入方案“名称”。"), out);
        // The schedule is opened with the scheme task class name.
        assertTrue(out.contains("taskclassname=kd.macc.sca.business.task.ScaAutoExecSchemeTask"), out);
        // save: finish settlement needs the account; the job then runs as the executor
        assertTrue(out.contains("第1行适用组织的成本账簿不能为空。"), out);
        // The saved job runs as user 1, the executor.
        assertTrue(out.contains("sch_job {id=J1, number=job1, runbyuser=1}"), out);
        // The second scheme row is the one saved by the script, after the preset one.
        DynamicObject saved = Store.rows("sca_autoexecsheme").get(1);
        assertEquals("S1", saved.getString("sheduleplanid"));
        // The plan text is stored as the schedule returned it.
        assertEquals("Every dayat 02:00", saved.getString("scheduleplan"));
        assertEquals(63L, saved.getDynamicObjectCollection("entryentity").get(0).getLong("autoexecoper.id"));
        // closing the unsaved second scheme removes its schedule and job
        assertEquals(1, Store.rows("sch_schedule").size());
        // Only the saved scheme's schedule and job remain after the unsaved second scheme is
        // closed.
        assertEquals(1, Store.rows("sch_job").size());
    }

    @Test
    void clearingTheBusinessTypeClearsItsOperation() {
        String out = Scripts.play("scheme.json", null);
        // Clearing the first row's business type must not print an exception before the next
        // prompt.
        String cleared = section(out, "\"field\":\"businesstype\",\"row\":0}", "> ");
        assertFalse(cleared.contains("exception"), cleared);
        // Up to the step that sets a business type again, the row holds only seq, so its operation
        // was cleared with the type.
        String model = section(out, "\"field\":\"businesstype\",\"row\":0}", "\"field\":\"businesstype\",\"value\"");
        assertTrue(model.contains("entryentity: entryentity {seq=1}"), model);
    }
}
