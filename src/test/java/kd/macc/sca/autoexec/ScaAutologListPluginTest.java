/*
 * Plays autolog.json on the automatic settlement log list for relaunch, cancel and the calc report
 * links, and checks both the transcript and the log rows in Store. status reads a log row's status
 * by id.
 */
package kd.macc.sca.autoexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** The automatic settlement log list (sca_autocalclog) played from autolog.json. */
class ScaAutologListPluginTest {

    private static String status(long id) {
        return Store.row("sca_autocalclog", id).getString("status");
    }

    @Test
    void relaunchCancelAndLinks() {
        // One script plays relaunch, cancel and the link clicks in turn.
        String out = Scripts.play("autolog.json", null);
        // relaunch: a row without cost account refuses the selection; else reset and settled again
        assertTrue(out.contains("tip: 存在成本账薄为空的数据，请重新选择。"), out);
        assertTrue(out.contains("success: 重新发起成功，请刷新后查询执行状态。"), out);
        // Log 901 is reset and settled again: status 02, one try, operator 1 and a new calc report
        // id.
        DynamicObject relaunched = Store.row("sca_autocalclog", 901L);
        assertEquals("02", relaunched.getString("status"));
        assertEquals(1, relaunched.getInt("trytimes"));
        assertEquals(1L, relaunched.getLong("operator"));
        assertTrue(relaunched.getLong("calcreportid") > 0L);
        // cancel: refused while a settled row is selected, then the failed rows get status 05
        assertTrue(out.contains("tip: 请选择日志状态为未执行或执行失败的行。"), out);
        // Failed logs 903 and 904 are cancelled to 05; settled log 902 keeps 02.
        assertEquals("05", status(903L));
        assertEquals("05", status(904L));
        assertEquals("02", status(902L));
        // the calc report of the selected logs, and the exec-log link of a log with a report
        assertTrue(out.contains("form shown: sca_calcreport linked [5000]"), out);
        assertTrue(out.contains("form shown: sca_calcreport id=5000"), out);
        // the list shows the exec-log link only on logs with a report
        assertTrue(out.contains("| orderno=MO-3, status=02, execlog=, calcreportid=5000"), out);
        assertTrue(out.contains("| orderno=MO-5 (no link), status=04 (no link), execlog= (no link)"), out);
        // The transcript ends with the last step's echo, which selects log 903.
        assertTrue(out.trim().endsWith("\"id\":903}"), out);
    }

    @Test
    void relaunchWithoutPermissionIsRefused() {
        // With the relaunch permission item denied, logs 900 and 901 keep statuses 01 and 03.
        String out = Scripts.play("autolog.json", s -> Scripts.deny(s, "sca_autocalclog", "1ZL+0+336I/G"));
        assertTrue(out.contains("无“自动结算日志”的“重新执行”权限，请联系管理员。"), out);
        assertEquals("01", status(900L));
        assertEquals("03", status(901L));
    }
}
