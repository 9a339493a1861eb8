/*
 * Plays scripted period-end user flows on calc-data.json plus per-test rows, then asserts on the
 * returned text log and on the rows left in Store. The flows cover the WIP and finish calculation
 * wizards, the resource absorption bill (F7 filters, process re-linking, unaudit, import), cost
 * confirmation and the cost close form. Starting a calculation takes CalcMutexHelper locks, so the
 * locks for account 10 are released before each test.
 */
package kd.macc.sca.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.standin.Runner;
import kd.bos.standin.Store;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.Scripts;

/** Period-end jobs through the runner, on calc-data.json plus each job's data and steps. */
public class PeriodEndTest {

    private static String text(String name) {
        return Scripts.text(PeriodEndTest.class, "/kd/macc/sca/calc/" + name);
    }

    /** Runs the steps on the shared data plus the extra rows (a JSON object of entity to rows, or null). */
    private static String play(String steps, String extra) {
        // A steps value starting with "[" is an inline JSON step array. Any other value is a
        // resource name under /kd/macc/sca/calc/, for example "wip-steps.json".
        return Scripts.play(PeriodEndTest.class, "calc-data.json", extra, steps.startsWith("[") ? steps : text(steps));
    }

    /**
     * Extra close-table row: org 100 with production org 201 in account 10, closed at period 2.
     * The wizard tests rely on it for the closed-period error.
     */
    private static final String CLOSED_201 = "{\"sca_closeaccounttable\":[{\"id\":1,\"calorg\":100,\"manuorg\":201,\"costaccount\":10,\"closeperiod\":2}]}";

    @BeforeEach
    void releaseLocks() {
        // Releases both key shapes a calculation on account 10 can hold: the per-org keys for 200
        // and 201, and the single account key. Keys not present in the helper's map are skipped.
        CalcMutexHelper.releaseMuteFromSet("pdend", true, 10L, Set.of(200L, 201L));
        CalcMutexHelper.releaseMuteFromSet("pdend", false, 10L, null);
    }

    @Test
    void wipWizardShowsRangeAndStartsTask() {
        // The step file drives the wizard through listing the range, a selection over the limit,
        // the check dialog, a start on the closed period, a successful start and a start refused
        // as already running.
        String out = play("wip-steps.json", CLOSED_201);
        assertTrue(out.contains("costobject=600, material=500(MAT500), baseunit=1(pcs), plannedqty=100, factnedqty=30, wipqty=70"), out);
        assertTrue(out.contains("message: 多选框不能选择超过30个。"), out);
        assertTrue(out.contains("form shown: cad_checktasksetting {checkParam="), out);
        assertTrue(out.contains("error: 当前期间已关账，不允许进行期末成本计算。"), out);
        assertTrue(out.contains("success: 计算任务已启动。"), out);
        assertTrue(out.contains("正在进行成本计算"), out);
        List<DynamicObject> tasks = Store.rows("sca_taskrecord");
        // Only the successful start writes a task record; the refused starts leave none.
        assertEquals(1, tasks.size());
        assertEquals("1", tasks.get(0).getString("calctype"));
        // the period chosen by hand (1) is put back to the current one (2)
        assertEquals(2L, tasks.get(0).getLong("period.id"));
    }

    @Test
    void accountLevelCalcWaitsForAProductionOrgCalcHeldElsewhere() {
        // org 100 no longer runs several factories, while a production org's calculation (another node's lock) still runs
        DLock held = DLock.create("sca/costcalc/10/200");
        // This lock is taken directly through DLock, not through CalcMutexHelper, so it is not in
        // HELD. The helper can see it only through DLock.isHeld, which is the same situation as a
        // lock held by another node.
        held.tryLock();
        try {
            // With multifactoryaccount false the wizard asks only for the account key. The
            // account-level check then finds org 200's key held and refuses with the account
            // message.
            String out = play("[{\"do\":\"new\",\"form\":\"sca_wipcalwizards\",\"app\":\"sca\"},{\"do\":\"set\",\"field\":\"costcenter\",\"value\":[301]},"
                    + "{\"do\":\"click\",\"item\":\"startcalc\"}]", "{\"bos_appparam\":[{\"id\":1,\"appid\":\"/KIUHEXROK3D\",\"org\":100,\"multifactoryaccount\":false}]}");
            assertTrue(out.contains("error: 成本账簿“Main book”正在进行成本计算，请稍后再试。"), out);
            assertEquals(0, Store.rows("sca_taskrecord").size());
        } finally {
            // Unlocking in finally keeps a failed assertion from leaving org 200's key locked for
            // the next tests.
            held.unlock();
        }
    }

    @Test
    void wipCheckNeedsPermission() {
        // The perm_deny row withholds one permission item on the wizard from user 1, so the check
        // click must show the no-permission message and be cancelled.
        String out = play("[{\"do\":\"new\",\"form\":\"sca_wipcalwizards\",\"app\":\"sca\"},{\"do\":\"click\",\"item\":\"check\"}]",
                "{\"perm_deny\":[{\"id\":1,\"user\":1,\"entity\":\"sca_wipcalwizards\",\"permitem\":\"0K6+MBJCKDS2\"}]}");
        assertTrue(out.contains("您没有此操作的功能权限"), out);
        assertTrue(out.contains("click cancelled"), out);
    }

    @Test
    void finishWizardValidatesAndStartsTask() {
        // The same closed-period row applies here. Of the attempted starts, only one passes
        // validation and is saved, with calctype 2.
        String out = play("finish-steps.json", CLOSED_201);
        assertTrue(out.contains("costobject=602, matnumber=500(MAT500), baseunit=1(pcs), planyqyt=20, factnedqty=20"), out);
        assertTrue(out.contains("F7 costobject filters [id not in [600, 602], id in [600, 602]]"), out);
        assertTrue(out.contains("costobject=601, subcostcenter=301(CC301), matnumber=501(MAT501)"), out);
        assertTrue(out.contains("error: 计算失败，“差异率范围”设置不正确。"), out);
        assertTrue(out.contains("form shown: cad_checktasksetting {checktype=2"), out);
        assertTrue(out.contains("error: 当前期间已关账"), out);
        List<DynamicObject> tasks = Store.rows("sca_taskrecord");
        assertEquals(1, tasks.size());
        assertEquals("2", tasks.get(0).getString("calctype"));
        // The task's param is stored as JSON text, so the chosen cost object is asserted as the
        // substring "costobjects":[600].
        assertTrue(tasks.get(0).getString("param").contains("\"costobjects\":[600]"), tasks.get(0).getString("param"));
    }

    @Test
    void absorbBillFiltersDropsZeroRowsAndChecksPeriod() {
        // The absorb step file runs on the shared data plus absorb-data.json. It covers the cost
        // object and sub-element F7 filters, a submit in a non-current period, and a saved bill.
        String out = play("absorb-steps.json", text("absorb-data.json"));
        assertTrue(out.contains("F7 costobject filters [(org in [100] AND (costaccount = 10) AND (producttype = 'C')), costcenter = 301]"), out);
        assertTrue(out.contains("F7 subelement filters [id in [11, 12], id not in [11]]"), out);
        assertTrue(out.contains("期间非当前期间，不能提交。"), out);
        DynamicObject bill = Store.rows("sca_resourceabsorb").get(0);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(200L, bill.getLong("manuorg.id"));
        // The audited bill takes production org 200 and keeps a single entry row; the other
        // entered rows are dropped.
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void absorbProcessSeqChangeLinksTheProcessRowAgain() {
        // the order of CO605 has operation 10 in sequences 1 and 2: changing the sequence alone re-links the bill
        String out = play("[{\"do\":\"new\",\"form\":\"sca_resourceabsorb\",\"app\":\"sca\"},{\"do\":\"pick\",\"field\":\"costobject\",\"value\":605},"
                + "{\"do\":\"set\",\"field\":\"processseq\",\"value\":\"1\"},{\"do\":\"set\",\"field\":\"oprno\",\"value\":\"10\"},"
                + "{\"do\":\"set\",\"field\":\"processseq\",\"value\":\"2\"},{\"do\":\"model\"}]",
                "{\"cad_costobject\":[{\"id\":605,\"billno\":\"CO605\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},\"probill\":4400}],"
                        + "\"cad_processstructure\":[{\"id\":4500,\"mftorderentryid\":4400,\"processseq\":\"1\",\"oprno\":\"10\"},"
                        + "{\"id\":4501,\"mftorderentryid\":4400,\"processseq\":\"2\",\"oprno\":\"10\"}]}");
        // Sequence 2 with operation 10 matches process row 4501. The earlier link to 4500, made
        // through sequence 1, is replaced.
        assertTrue(out.contains("processentryid=4501, processseq=2, oprno=10"), out);
    }

    @Test
    void absorbUnauditRefusesEarlierPeriod() {
        // Bill 5 is audited (C) in period 1, which is earlier than the current close period, so
        // the unaudit is refused and the status stays C.
        String out = play("[{\"do\":\"open\",\"form\":\"sca_resourceabsorb\",\"app\":\"sca\",\"id\":5},{\"do\":\"click\",\"item\":\"bar_unaudit\"}]",
                "{\"sca_resourceabsorb\":[{\"id\":5,\"billno\":\"AB5\",\"billstatus\":\"C\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
                        + "\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":10},\"period\":{\"$ref\":\"bd_period\",\"id\":1},"
                        + "\"entryentity\":[{\"amount\":1}]}]}");
        assertTrue(out.contains("单据“AB5”期间比当前结账期间小，不能反审核。"), out);
        assertEquals("C", Store.row("sca_resourceabsorb", 5L).getString("billstatus"));
    }

    @Test
    void absorbImportDropsMismatchAndSetsCurrentPeriod() {
        // Passing null adds no extra rows; the import file alone supplies the bills.
        String out = play("import-steps.json", null);
        assertTrue(out.contains("import row 2: 模板中成本核算对象“CO601”的生产组织与成本中心与模板维护的生产组织与成本中心不一致。 (failed)"), out);
        List<DynamicObject> bills = Store.rows("sca_resourceabsorb");
        // Three bills are saved, and template row 2 is reported as failed because its production
        // org and cost centre do not match.
        assertEquals(3, bills.size());
        for (DynamicObject bill : bills) {
            // AB4 names no cost account: its period stays empty
            assertEquals("AB4".equals(bill.getString("billno")) ? 0L : 2L, bill.getLong("period.id"));
            // the template's status is not taken over, also on a row whose period is not set
            assertEquals("A", bill.getString("billstatus"));
        }
    }

    @Test
    void costConfirmBuildsDiffBillsAndSetsStatus() {
        // CF903 is in a non-current period, so it stays at bizstatus A. The confirmed bills
        // produce two finish difference bills and two standard cost difference bills.
        String out = play("confirm-steps.json", text("confirm-data.json"));
        assertTrue(out.contains("成本确认单“CF903”的期间不是成本账簿的当前期间，不能确认。"), out);
        assertEquals("B", Store.row("sca_costconfirm", 900L).getString("bizstatus"));
        assertEquals("A", Store.row("sca_costconfirm", 903L).getString("bizstatus"));
        // The confirmation also sets change record 1, cost object 601 and calc result 951 to B,
        // while change record 2 stays A.
        assertEquals(2, Store.rows("sca_finishdiffbill").size());
        assertEquals(2, Store.rows("cal_stdcostdiffbill").size());
        assertTrue(out.contains("billno=FD-CF901") && out.contains("isprocess=true"), out);
        assertEquals("B", Store.row("sca_costchangerecord", 1L).getString("bizstatus"));
        assertEquals("A", Store.row("sca_costchangerecord", 2L).getString("bizstatus"));
        assertEquals("B", Store.row("cad_costobject", 601L).getString("bizstatus"));
        assertEquals("B", Store.row("sca_calcresult", 951L).getString("bizstatus"));
        // the duplicate link of 600 is deleted, 601 gets a new one
        assertEquals(2, Store.rows("cad_costobjectaccount").size());
    }

    @Test
    void costConfirmCreatesOneLinkPerAccountAndObject() {
        // CF903 confirms the same account and cost object (601) as CF901, in the current period
        JSONObject data = JSON.parseObject(text("confirm-data.json"), Feature.OrderedField);
        // OrderedField keeps the file's key order, so the rewritten text differs from
        // confirm-data.json only in CF903's cost object and period ids.
        for (Object o : data.getJSONArray("sca_costconfirm")) {
            JSONObject confirm = (JSONObject) o;
            if (confirm.getIntValue("id") == 903) {
                confirm.getJSONObject("costobject").put("id", 601);
                confirm.getJSONObject("period").put("id", 2);
            }
        }
        play("confirm-steps.json", data.toJSONString());
        // The link's costobject may come back as a reference object or as a bare id, so both forms
        // are compared against 601.
        long links601 = Store.rows("cad_costobjectaccount").stream()
                .filter(r -> r.get("costobject") instanceof DynamicObject ? r.getLong("costobject.id") == 601L : r.getLong("costobject") == 601L).count();
        // Two confirmations of account 10 and cost object 601 must still leave a single link row.
        assertEquals(1L, links601);
    }

    @Test
    void costConfirmSetsChangeRecordsOfMappedSideObjects() {
        // 604 is a side product of 600 (CF900); its change record of the confirmed period is confirmed too
        JSONObject script = Scripts.addRows(Scripts.load(PeriodEndTest.class, "calc-data.json"), text("confirm-data.json"),
                "{\"cad_costobject\":[{\"id\":604,\"billno\":\"CO604\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
                        + "\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":10},\"producttype\":\"B\",\"mainproduct\":600}],"
                        + "\"sca_costchangerecord\":[{\"id\":3,\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
                        + "\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":10},\"costobject\":{\"$ref\":\"cad_costobject\",\"id\":604},"
                        + "\"bizstatus\":\"A\",\"sourcebiztime\":\"2024-02-10\"}]}");
        // Scripts.addRows merges confirm-data.json and the side product 604, with its change
        // record, into the shared data before the confirm steps run.
        Scripts.play(script, text("confirm-steps.json"));
        assertEquals("B", Store.row("cad_costobject", 604L).getString("bizstatus"));
        assertEquals("B", Store.row("sca_costchangerecord", 3L).getString("bizstatus"));
        assertEquals("B", Store.row("sca_costchangerecord", 1L).getString("bizstatus"));
    }

    @Test
    void closeAccountClosesAndReopens() {
        // The extra rows are a result for cost object 600 in period 2 and a close row for org 100
        // with plant 200 left at period 1.
        String out = play("close-steps.json", "{\"sca_calcresult\":[{\"id\":950,\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
                + "\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":10},\"period\":{\"$ref\":\"bd_period\",\"id\":2},"
                + "\"costobject\":{\"$ref\":\"cad_costobject\",\"id\":600}}],\"sca_closeaccounttable\":[{\"id\":1,"
                + "\"calorg\":{\"$ref\":\"bos_org\",\"id\":100},\"manuorg\":{\"$ref\":\"bos_org\",\"id\":200},"
                + "\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":10},\"closeperiod\":{\"$ref\":\"bd_period\",\"id\":1}}]}");
        // Closing reports result A for the plant that closes, and B with a log line for a plant
        // with no calculation or one already closed.
        assertTrue(out.contains("closeperiod=2(202402), result=A}"), out);
        assertTrue(out.contains("result=B, log=核算组织“Org A”与生产组织“Plant 2”组合下未进行成本计算。"), out);
        assertTrue(out.contains("result=B, log=生产组织“Plant 1”与成本账簿“Main book”组合下当前期间已关账。"), out);
        assertTrue(out.contains("sca_closeaccounttable: 1 row(s)"), out);
        // the row closed in an earlier period now holds the current one
        assertTrue(out.contains("costaccount=10(CA10), closeperiod=2(202402), modifier=1"), out);
        // Reopening gives C for the plant that reopens and D for a plant not closed, and it
        // deletes the close row, so the table ends empty.
        assertTrue(out.contains("result=C}"), out);
        assertTrue(out.contains("result=D, log=生产组织“Plant 1”与成本账簿“Main book”组合下当前期间未关账。"), out);
        assertTrue(Store.rows("sca_closeaccounttable").isEmpty());
    }

    @Test
    void closeAccountClosesFormWithoutMultiFactoryOrg() {
        // Without multi-factory costing, the close form shows a message and closes itself on
        // opening.
        String data = "{\"bos_appparam\":[{\"id\":1,\"appid\":\"/KIUHEXROK3D\",\"org\":100,\"multifactoryaccount\":false}]}";
        JSONObject base = JSON.parseObject(text("calc-data.json"), Feature.OrderedField);
        // The shared parameter rows are removed first, so this single row, with
        // multifactoryaccount false, is the only parameter row for org 100.
        base.remove("bos_appparam");
        JSONObject script = new JSONObject(true);
        script.put("user", 1);
        script.put("org", 100);
        script.put("data", base);
        base.put("bos_appparam", JSON.parseObject(data).getJSONArray("bos_appparam"));
        script.put("steps", JSON.parseArray("[{\"do\":\"new\",\"form\":\"sca_closeaccount\",\"app\":\"sca\"}]"));
        // Runner.play takes the whole script object directly, because Scripts.play would add the
        // extra rows to the shared data instead of replacing them.
        String out = Runner.play(script.toJSONString());
        assertTrue(out.contains("message: 核算组织未启用多工厂核算，不需要处理成本关账。"), out);
        assertTrue(out.contains("  closed"), out);
    }
}
