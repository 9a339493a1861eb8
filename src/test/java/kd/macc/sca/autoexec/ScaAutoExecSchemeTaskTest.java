/*
 * Plays task.json, in which the scheduled task runs automatic execution scheme 500, then checks
 * the scheme log written to the transcript and the rows each step created. Each test reshapes the
 * script first: the app id passed to the task, the scheme's step entries, org rows or related
 * data. scheme returns the first scheme row of the script so that callbacks can edit it.
 */
package kd.macc.sca.autoexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** The scheduled task runs an automatic execution scheme as the scheduler would. */
class ScaAutoExecSchemeTaskTest {

    /**
     * Scheme changes must be made through this row before playing, since the runner reads the
     * script only once it is played.
     */
    private static JSONObject scheme(JSONObject script) {
        return script.getJSONObject("data").getJSONArray("sca_autoexecsheme").getJSONObject(0);
    }

    @Test
    void runsEveryStepOfTheSchemeAndWritesItsLog() {
        // a last row without an operation is passed by
        String out = Scripts.play("task.json", s -> scheme(s).getJSONArray("entryentity").add(JSONObject.parseObject("{\"businesstype\": \"sca_finishcalwizards\"}")));
        // The run writes a new sca_schemelog for scheme 500.
        assertTrue(out.contains("added sca_schemelog {scheme=500"), out);
        // executeresult=1 marks the whole run as successful; executetype and executor are expected
        // to be 1.
        assertTrue(out.contains("executeresult=1, appnum=sca, executor=1, executetype=1"), out);
        // Every listed business step must appear with an operation name, and the failure message
        // names the missing step.
        for (String step : new String[]{"成本核算对象", "完工产量归集", "材料耗用归集", "制造费用归集", "材料耗用分配"}) {
            assertTrue(out.contains("businessname=" + step + ", opername="), step);
        }
        assertTrue(out.contains("detail=执行成功，导入数据1条。"), out);
        assertTrue(out.contains("businessname=完工产品结算, opername=工单关闭自动完工结算。, detail=执行成功。"), out);
        // Log row 950 from the data is expected to be removed during the run.
        assertTrue(out.contains("removed sca_schemelog #950"), out);
        assertTrue(out.contains("content=完工产量归集执行成功，导入数据1条。"), out);
        // Each importing step created exactly one bill of its entity.
        assertEquals(1, Store.rows("cad_costobject").size());
        assertEquals(1, Store.rows("cad_factnedoutputbill").size());
        assertEquals(1, Store.rows("sca_matalloc").size());
        // Automatic settlement log 900 ends in status 02.
        assertEquals("02", Store.row("sca_autocalclog", 900L).getString("status"));
    }

    @Test
    void ecaInCentreAllocationAndAiCalculation() {
        // Switches the run to the eca app and reshapes the data and the scheme for it.
        String out = Scripts.play("task.json", s -> {
            // appId is read from the first step's params, and the start settings and fee import
            // scheme are moved to eca to match.
            s.getJSONArray("steps").getJSONObject(0).getJSONObject("params").put("appId", "eca");
            JSONObject data = s.getJSONObject("data");
            data.getJSONArray("sca_startstdcost").getJSONObject(0).put("appnum", "eca");
            data.getJSONArray("sca_mfgfeeimpsch").getJSONObject(0).put("appnum", "eca");
            // The account's cost type 1 is the accounting type, and type 2 points back to it. The
            // AI range rows use type 2.
            data.getJSONArray("cal_bd_costaccount").getJSONObject(0).put("costtype", JSONObject.parseObject("{\"$ref\": \"cad_costtype\", \"id\": 1}"));
            data.put("cad_costtype", JSONObject.parseArray("[{\"id\": 1, \"number\": \"HS\", \"enable\": true},"
                    + "{\"id\": 2, \"number\": \"MN\", \"enable\": true, \"accountcosttype\": {\"$ref\": \"cad_costtype\", \"id\": 1}}]"));
            // Material 700 is in status 3 and material 701 in status 0; the assertions expect them
            // to become status 2 and get a CU- number respectively.
            data.put("cad_aiautocalcmatrange", JSONObject.parseArray("[{\"id\": 1, \"costtype\": 2, \"material\": 700, \"auxpty\": 0, \"status\": \"3\"},"
                    + "{\"id\": 2, \"costtype\": 2, \"material\": 701, \"auxpty\": 0, \"status\": \"0\"}]"));
            // Operation 65 is added so the last step can refer to it.
            data.getJSONArray("sca_autoexecoper").add(JSONObject.parseObject("{\"id\": 65, \"number\": \"AI_CALC\"}"));
            // Each pair is a business type and the operation id its step uses.
            String[][] rows = {{"cad_costobject", "61"}, {"cad_factnedoutputbill", "61"}, {"cad_mfgfeebill", "61"},
                    {"cad_mfgfeeallocco", "62"}, {"cad_aiautocalcmatrange", "65"}};
            com.alibaba.fastjson.JSONArray entry = new com.alibaba.fastjson.JSONArray();
            for (String[] row : rows) {
                entry.add(JSONObject.parseObject("{\"businesstype\": \"" + row[0] + "\", \"autoexecoper\": {\"$ref\": \"sca_autoexecoper\", \"id\": " + row[1] + "}}"));
            }
            // Replaces the scheme's steps entirely with these five.
            scheme(s).put("entryentity", entry);
        });
        assertTrue(out.contains("businessname=成本中心内分配, opername=导入数据, detail=执行成功，导入数据1条。"), out);
        assertTrue(out.contains("businessname=AI自动卷算, opername=AI卷算, detail=执行成功。"), out);
        DynamicObject alloc = Store.rows("cad_mfgfeeallocco").get(0);
        // the allocated bill is confirmed after the import
        assertEquals("C", alloc.getString("allocstatus"));
        // compareTo ignores scale, so 1200 and 1200.00 both pass.
        assertEquals(0, alloc.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount").compareTo(new java.math.BigDecimal(1200)));
        assertEquals("2", Store.row("cad_aiautocalcmatrange", 1L).getString("status"));
        assertTrue(Store.row("cad_aiautocalcmatrange", 2L).getString("costupdatenum").startsWith("CU-"));
    }

    @Test
    void acaMaterialAllocationImportsTheAcaUse() {
        // Runs as aca with a single material allocation step, operation 62, and one audited
        // material use collection holding entry 861.
        String out = Scripts.play("task.json", s -> {
            s.getJSONArray("steps").getJSONObject(0).getJSONObject("params").put("appId", "aca");
            JSONObject data = s.getJSONObject("data");
            data.getJSONArray("sca_startstdcost").getJSONObject(0).put("appnum", "aca");
            scheme(s).put("entryentity", JSONObject.parseArray("[{\"businesstype\": \"aca_matalloc\", \"autoexecoper\": {\"$ref\": \"sca_autoexecoper\", \"id\": 62}}]"));
            data.put("aca_matusecollect", JSONObject.parseArray("[{\"id\": 860, \"billno\": \"MUC-1\", \"org\": 100, \"costaccount\": 10, \"bookdate\": \"2026-01-15\","
                    + " \"billstatus\": \"C\", \"entryentity\": [{\"id\": 861, \"seq\": 1, \"material\": 701, \"qty\": 40}]}]"));
        });
        assertTrue(out.contains("businessname=材料耗用分配, opername=导入数据, detail=执行成功，导入数据1条。"), out);
        // The allocation row links to entry 861 of the collection, not to bill 860.
        assertEquals(861L, Store.rows("aca_matalloc").get(0).getLong("matcollect"));
    }

    @Test
    void nothingRunsWithoutAnAppId() {
        // Without appId the task runs with only the scheme id and adds nothing. The one
        // sca_schemelog row in the data stays the only one.
        String out = Scripts.play("task.json", s -> s.getJSONArray("steps").getJSONObject(0).getJSONObject("params").remove("appId"));
        assertTrue(out.contains("ran with {schemeId=500}"), out);
        assertFalse(out.contains("added"), out);
        assertEquals(1, Store.rows("sca_schemelog").size());
    }

    @Test
    void aStepWithoutPermissionOrWithAnUnknownOperationFailsTheRun() {
        String out = Scripts.play("task.json", s -> {
            // Denies user 1 a permission item on cad_costobject, and also points the second step's
            // operation at 62.
            Scripts.deny(s, "cad_costobject", "47156aff000000ac");
            // cost objects have no IMPORT operation: that step does not run
            scheme(s).getJSONArray("entryentity").getJSONObject(1).getJSONObject("autoexecoper").put("id", 62);
        });
        // The cost object step fails on permission and its detail says so.
        assertTrue(out.contains("businessname=成本核算对象, opername=从内部系统导入, detail=执行失败，执行人没有该业务的自动执行权限。"), out);
        // The assertions expect no log line for the finished output step.
        assertFalse(out.contains("businessname=完工产量归集"), out);
        assertTrue(out.contains("executeresult=0"), out);
        // No cost object is created and the run's result is 0.
        assertTrue(Store.rows("cad_costobject").isEmpty());
    }

    @Test
    void aFailedFeeImportFailsTheRunThoughLaterStepsSucceed() {
        // the import scheme takes its date from a text field: the fee import throws
        String out = Scripts.play("task.json", s -> s.getJSONObject("data").getJSONArray("sca_mfgfeeimpsch").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0).put("bizdate", "billno"));
        // A bizdate taken from the billno text field makes the fee import throw, and the log
        // records it as a failure for Org one.
        assertTrue(out.contains("businessname=制造费用归集, opername=从内部系统导入, detail=核算组织“Org one”从内部系统导入失败。"), out);
        assertTrue(out.contains("executeresult=0"), out);
        // Later steps may still succeed, but the run's result is 0 and the success notice is not
        // sent for the fee step.
        assertFalse(out.contains("content=制造费用归集执行成功"), out);
    }

    @Test
    void anOrgRowWithoutCostAccountAllocatesForEachOfTheOrgsAccounts() {
        // With no account on the org row, allocation runs for each of the org's accounts; the data
        // holds only account 10, so one allocation results.
        String out = Scripts.play("task.json", s -> scheme(s).getJSONArray("orgentry").getJSONObject(0).remove("costaccount"));
        assertTrue(out.contains("businessname=材料耗用分配, opername=导入数据, detail=执行成功，导入数据1条。"), out);
        assertEquals(1, Store.rows("sca_matalloc").size());
        DynamicObject alloc = Store.rows("sca_matalloc").get(0);
        assertEquals(10L, alloc.getLong("costaccount.id"));
    }
}
