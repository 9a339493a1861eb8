/*
 * Plays plancost.json for the plan cost calc log list and the plan cost result list, then checks
 * the transcript and the rows left in Store. Two tests play the script unchanged; the others
 * replace its steps or add a deny row before playing.
 */
package kd.macc.sca.autoexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;

/** The plan cost calc log list and the plan cost result list, played from plancost.json. */
class PlanCostListsTest {

    @Test
    void calcLogListFiltersByCostTypeAndRelaunchesAfterConfirm() {
        String out = Scripts.play("plancost.json", null);
        // The cost type filter lists nothing of the one cost type, 1=Plan A, under this label in
        // sca.
        assertTrue(out.contains("filter accountcosttype.name \"模拟成本类型\"=[] of [1=Plan A]"), out);
        assertTrue(out.contains("accountcosttype.type = '0'"), out);
        assertTrue(out.contains("filter F7 accountcosttype.id filters [type = '0']"), out);
        // a failed log relaunches at once; a selection with a successful one asks first
        assertTrue(out.contains("confirm [confirmExec]: 当前所选行包含执行状态=成功"), out);
        // Finds the step that answers No to the confirm. The text up to the next prompt must end
        // with that step's own closing brace, so answering No prints nothing further.
        int no = out.indexOf("\"result\":\"No\"");
        assertTrue(out.substring(no, out.indexOf("> ", no + 5)).trim().endsWith("}"), out);
        // Log 960 ends with the recalculation message and log 962 with status 02.
        assertEquals("计划成本重新计算完成。", Store.row("sca_plancostcalclog", 960L).getString("execlog"));
        assertEquals("02", Store.row("sca_plancostcalclog", 962L).getString("status"));
    }

    @Test
    void calcLogListOutsideScaRenamesTheCostTypeColumn() {
        // Replaces all steps with one list opening in the cad app, so only the column setup runs.
        String out = Scripts.play("plancost.json", s -> s.put("steps", com.alibaba.fastjson.JSON.parse("[{'do':'list','form':'sca_plancostcalclog','app':'cad'}]".replace('\'', '"'))));
        assertTrue(out.contains("columns [org.name, accountcosttype.name \"模拟成本类型\", status, execlog]"), out);
    }

    @Test
    void relaunchWithoutPermissionIsRefused() {
        // With the relaunch permission item denied, log 961 keeps status 03.
        String out = Scripts.play("plancost.json", s -> Scripts.deny(s, "sca_plancostcalclog", "1ZL+0+336I/G"));
        assertTrue(out.contains("无“计划成本计算日志”的“重新发起”权限，请联系管理员。"), out);
        assertEquals("03", Store.row("sca_plancostcalclog", 961L).getString("status"));
    }

    @Test
    void resultListRemapsMaterialsToMasterIdsAfterYes() {
        // The transcript must show the confirm prompt for remapping materials and the success tip
        // after Yes.
        String out = Scripts.play("plancost.json", null);
        assertTrue(out.contains("confirm [confirmExec]: 当前操作会将表头中的物料生产信息ID升级为物料信息，是否继续？"), out);
        assertTrue(out.contains("success: 升级成功。"), out);
        // the list's refresh draws the remapped rows
        int done = out.indexOf("升级成功");
        // The text from the success tip to the next prompt shows the list's redrawn row 980 with
        // material 700.
        assertTrue(out.substring(done, out.indexOf("> ", done)).contains("{id=980, material=700,"), out);
        assertEquals(700L, Store.row("sca_plancostcalcresult", 980L).getLong("material"));
        assertEquals(700L, Store.row("sca_plancostcalcresult", 981L).getLong("material"));
    }
}
