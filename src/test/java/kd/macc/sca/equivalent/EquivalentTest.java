/*
 * Drives the equivalent coefficient list and bill through scripted steps, then asserts on the
 * output text, on Store rows and on DLock state. play wraps STARTED and an optional extra JSON
 * fragment into one data object and hands it, with the steps, to InitTest.play. Most tests open
 * the list first, because a new bill takes its org, cost account and period from the list. The
 * lock test holds a DLock during one play to show the import being refused, then plays again with
 * the lock free.
 */
package kd.macc.sca.equivalent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.standin.Store;
import kd.macc.sca.init.InitTest;

/** Equivalent coefficients (sca_equivalent): bill and list, played through the runner on the init data. */
class EquivalentTest {

    /**
     * A sca_startstdcost record for org 100 that enables and initialises both cost accounts, 1001
     * and 1002. Each $ref names an entity and a row id. It is part of every run, so either account
     * can be chosen.
     */
    static final String STARTED = "\"sca_startstdcost\":[{\"id\":7002,\"billno\":\"SCA-1\",\"appnum\":\"sca\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
            + "\"entryentity\":[{\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1001},\"isenabled\":true,\"isinit\":true},"
            + "{\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1002},\"isenabled\":true,\"isinit\":true}]}]";

    /**
     * extra must be one or more comma-joined JSON members with no leading comma. For example,
     * "\"perm_userorg\":[...]" yields {STARTED,"perm_userorg":[...]}, while null yields just
     * {STARTED}.
     */
    static String play(String extra, String steps) {
        return InitTest.play("{" + STARTED + (extra == null ? "" : "," + extra) + "}", steps);
    }

    @Test
    void billTakesListDefaultsFillsAndSaves() {
        // Trace: tblnew on the list opens a new bill. The F7 on row 0's cost object comes before
        // any cost center is set. Row 1 gets object 952, a hand-typed difference of 7 and a value
        // of 3. Batch fill is tried first on the material column and then on totalvalen of row 0,
        // and the bill is saved.
        String out = play(null, "[{\"do\":\"list\",\"form\":\"sca_equivalent\",\"app\":\"sca\"},{\"do\":\"click\",\"item\":\"tblnew\"},"
                + "{\"do\":\"f7\",\"field\":\"period\"},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"f7\",\"field\":\"costobject\",\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"costcenter\",\"value\":401,\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"costobject\",\"value\":951,\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"totalvalen\",\"value\":5,\"row\":0},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"set\",\"field\":\"costobject\",\"value\":952,\"row\":1},"
                + "{\"do\":\"f7\",\"field\":\"costobject\",\"row\":1},"
                + "{\"do\":\"set\",\"field\":\"diffcalctotalvalen\",\"value\":7,\"row\":1},"
                + "{\"do\":\"set\",\"field\":\"totalvalen\",\"value\":3,\"row\":1},"
                + "{\"do\":\"focus\",\"entry\":\"entryentity\",\"row\":0,\"field\":\"material\"},"
                + "{\"do\":\"click\",\"item\":\"batchfillentry\"},"
                + "{\"do\":\"focus\",\"entry\":\"entryentity\",\"row\":0,\"field\":\"totalvalen\"},"
                + "{\"do\":\"click\",\"item\":\"batchfillentry\"},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"}]");
        // org, cost account and its current period come from the list
        assertTrue(out.contains("opened sca_equivalent (new): sca_equivalent {billstatus=A, entryentity=[0 rows], costaccount=1001(CA1), period=302(2025-01), org=100(ORG1)}"), out);
        // The period range is closed on both ends at 302, so only the current period of type 1 can
        // be picked.
        assertTrue(out.contains("F7 period filters [(periodtype = 1 AND (id >= 302) AND (id <= 302))]"), out);
        // This tip comes from the F7 on row 0's cost object, run while that row still had no cost
        // center.
        assertTrue(out.contains("tip: 请选择成本中心。"), out);
        // the second row's cost center comes from the row above; used cost objects are left out
        assertTrue(out.contains("F7 costobject filters [id not in [951, 952], (org = 100 AND (costaccount = 1001)), costcenter = 401, producttype = 'C', bizstatus = 'A']"), out);
        // This tip is for the focus on the material column; the later fill on totalvalen is
        // accepted.
        assertTrue(out.contains("tip: 该列不支持批量填充。"), out);
        assertTrue(out.contains("operation save: success"), out);
        DynamicObject bill = Store.rows("sca_equivalent").get(0);
        DynamicObject second = bill.getDynamicObjectCollection("entryentity").get(1);
        // batch fill copied 5 down; the difference value typed by hand on row 2 stays 7
        assertEquals(5, second.getBigDecimal("totalvalen").intValue());
        // Row 1's difference base was typed by hand, so the fill leaves 7 in place.
        assertEquals(7, second.getBigDecimal("diffcalctotalvalen").intValue());
        // Row 0's difference base was never typed, so it follows its total of 5.
        assertEquals(5, bill.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("diffcalctotalvalen").intValue());
    }

    @Test
    void newNeedsAPermittedOrg() {
        // The user's only permitted org is 999, so the list has no org that a new bill could take.
        String out = play("\"perm_userorg\":[{\"id\":1,\"user\":1,\"org\":999}]",
                "[{\"do\":\"list\",\"form\":\"sca_equivalent\",\"app\":\"sca\"},{\"do\":\"click\",\"item\":\"tblnew\"}]");
        // The error stops the click itself, so no form opens.
        assertTrue(out.contains("error: 核算组织为空不能执行新增操作。\n  click cancelled"), out);
    }

    @Test
    void changingTheAccountAsksAndSaveNeedsRows() {
        // Trace: the first switch to 1002 is answered No, and the model still shows account 1001
        // with its one row. The second switch is answered Yes, which clears the rows. The save
        // then finds no rows and is cancelled.
        String out = play(null, "[{\"do\":\"list\",\"form\":\"sca_equivalent\",\"app\":\"sca\"},{\"do\":\"new\"},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"set\",\"field\":\"costaccount\",\"value\":1002},"
                + "{\"do\":\"answer\",\"result\":\"No\"},"
                + "{\"do\":\"model\"},"
                + "{\"do\":\"set\",\"field\":\"costaccount\",\"value\":1002},"
                + "{\"do\":\"answer\",\"result\":\"Yes\"},"
                + "{\"do\":\"model\"},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"}]");
        assertTrue(out.contains("confirm [changeConfirmCallBacks]: 切换生产组织\\成本账簿，将清除单据信息，是否确认切换？"), out);
        // The period is 303 both before and after the switch, because both accounts share it here.
        assertTrue(out.contains("entryentity=[1 rows], costaccount=1001(CA1), period=303(2025-02)"), out);
        assertTrue(out.contains("entryentity=[0 rows], costaccount=1002(CA2), period=303(2025-02)"), out);
        assertTrue(out.contains("tip: 未填写综合约当系数和明细约当系数,请填写完整。\n  operation save cancelled"), out);
    }

    @Test
    void billOfAnEarlierPeriodIsViewOnly() {
        // Stored bill 6001 lies in period 301, which is before the list's current period 302. The
        // list therefore shows no rows, and opening the bill by id gives a read-only form.
        String out = play("\"sca_equivalent\":[{\"id\":6001,\"billno\":\"EQ-1\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
                + "\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1001},\"period\":{\"$ref\":\"bd_period\",\"id\":301},"
                + "\"entryentity\":[{\"costcenter\":{\"$ref\":\"bos_costcenter\",\"id\":401},\"costobject\":{\"$ref\":\"cad_costobject\",\"id\":951},\"totalvalen\":2,\"diffcalctotalvalen\":2}]}]",
                "[{\"do\":\"list\",\"form\":\"sca_equivalent\",\"app\":\"sca\"},{\"do\":\"open\",\"id\":6001},{\"do\":\"back\"},"
                + "{\"do\":\"click\",\"item\":\"importcropdata\"}]");
        // the list shows the current period's bills (2025-01)
        assertTrue(out.contains("list sca_equivalent filters [org.id in [100], costaccount.id in [1001], period.id in [302]]: 0 row(s)"), out);
        // In VIEW status the save, fill and row-edit items are all hidden together.
        assertTrue(out.contains("status: VIEW\n  visible false: bar_save,advconbaritemap,advconbaritemap1,batchfillentry,addrow,deleterow,batchfill"), out);
        // not a group book: the import is refused before the item click, which then imports nothing
        assertTrue(out.contains("tip: 非集团成本核算“剔除加价”模式，不需要执行“引用法人核算数据”。") && !out.contains("引用法人核算数据完成"), out);
    }
    @Test
    void detailRowsSitUnderTheirSummaryRow() {
        // Detail rows are added under the summary row that is current. Row 0 gets two detail rows.
        // The sub-element of the second is not a material, so its typed difference base of 2 is
        // refused. Batch fill then copies 3 down. Adding summary row 1 moves the next detail row
        // under it, until row 0 is focused again.
        String out = play(null, "[{\"do\":\"list\",\"form\":\"sca_equivalent\",\"app\":\"sca\"},{\"do\":\"new\"},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"set\",\"field\":\"costcenter\",\"value\":401,\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"costobject\",\"value\":951,\"row\":0},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentitydetail\"},"
                + "{\"do\":\"set\",\"field\":\"subelement\",\"value\":651,\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"detailvalen\",\"value\":3,\"row\":0},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentitydetail\"},"
                + "{\"do\":\"set\",\"field\":\"subelement\",\"value\":652,\"row\":1},"
                + "{\"do\":\"set\",\"field\":\"diffcalcdetailvalen\",\"value\":2,\"row\":1},"
                + "{\"do\":\"focus\",\"entry\":\"entryentitydetail\",\"row\":0,\"field\":\"detailvalen\"},"
                + "{\"do\":\"click\",\"item\":\"batchfill\"},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"set\",\"field\":\"costobject\",\"value\":952,\"row\":1},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentitydetail\"},"
                + "{\"do\":\"focus\",\"entry\":\"entryentity\",\"row\":0},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentitydetail\"},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"}]");
        // a sub-element brings its element; the difference base is for material sub-elements only
        assertTrue(out.contains("成本子要素明细第2行成本子要素，属性不为物料，差异分摊明细分配标准只支持物料类型的子要素。"), out);
        assertTrue(out.contains("operation save: success"), out);
        // Both collections are read from the first stored bill after the save.
        DynamicObjectCollection rows = Store.rows("sca_equivalent").get(0).getDynamicObjectCollection("entryentity");
        DynamicObjectCollection details = rows.get(0).getDynamicObjectCollection("entryentitydetail");
        // the first summary row holds its three detail rows (the third added once it was focused again); batch fill
        // copied 3 down, and only the material sub-element's difference base follows it
        assertEquals(3, details.size());
        // Sub-element 652 filled in element 602 on its own.
        assertEquals(602L, details.get(1).getLong("element.id"));
        // Row 0's material sub-element takes its difference base from the filled 3.
        assertEquals(3, details.get(0).getBigDecimal("diffcalcdetailvalen").intValue());
        assertEquals(3, details.get(1).getBigDecimal("detailvalen").intValue());
        // The refused 2 and the fill both leave 0, because sub-element 652 is not a material.
        assertEquals(0, details.get(1).getBigDecimal("diffcalcdetailvalen").intValue());
        // the second summary row (cost center taken from the row above) has its own detail row
        assertEquals(401L, rows.get(1).getLong("costcenter.id"));
        // The detail row added while summary row 1 was current stays with it.
        assertEquals(1, rows.get(1).getDynamicObjectCollection("entryentitydetail").size());
    }
    @Test
    void detailDifferenceBaseFollowsUnlessItsSummaryRowIsManual() {
        // Summary row 0 gets a hand-typed difference of 7. A detail row added while summary row 1
        // is current takes value 4. Summary row 0 is then focused again and two detail rows are
        // added under it. The second of these, index 1 within row 0's details, takes value 5.
        String out = play(null, "[{\"do\":\"list\",\"form\":\"sca_equivalent\",\"app\":\"sca\"},{\"do\":\"new\"},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"set\",\"field\":\"costcenter\",\"value\":401,\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"costobject\",\"value\":951,\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"diffcalctotalvalen\",\"value\":7,\"row\":0},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"set\",\"field\":\"costobject\",\"value\":952,\"row\":1},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentitydetail\"},"
                + "{\"do\":\"set\",\"field\":\"subelement\",\"value\":651,\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"detailvalen\",\"value\":4,\"row\":0},"
                + "{\"do\":\"focus\",\"entry\":\"entryentity\",\"row\":0},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentitydetail\"},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentitydetail\"},"
                + "{\"do\":\"set\",\"field\":\"subelement\",\"value\":651,\"row\":1},"
                + "{\"do\":\"set\",\"field\":\"detailvalen\",\"value\":5,\"row\":1},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"}]");
        assertTrue(out.contains("operation save: success"), out);
        DynamicObjectCollection rows = Store.rows("sca_equivalent").get(0).getDynamicObjectCollection("entryentity");
        // summary row 1 is not manual: its detail row 0 follows, though summary row 0 was typed by hand
        assertEquals(4, rows.get(1).getDynamicObjectCollection("entryentitydetail").get(0).getBigDecimal("diffcalcdetailvalen").intValue());
        // summary row 0 is manual: its detail row 1 does not follow
        DynamicObject detail = rows.get(0).getDynamicObjectCollection("entryentitydetail").get(1);
        assertEquals(5, detail.getBigDecimal("detailvalen").intValue());
        assertEquals(0, detail.getBigDecimal("diffcalcdetailvalen").intValue());
    }
    @Test
    void multiFactoryOrgNeedsAProductionOrgToSave() {
        // The app parameter row sets multifactoryaccount for org 100. That makes manuorg both
        // required and shown, and the first save is cancelled until it is filled.
        String out = play("\"bos_appparam\":[{\"id\":1,\"appid\":\"/KIUHEXROK3D\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},\"multifactoryaccount\":true}]",
                "[{\"do\":\"list\",\"form\":\"sca_equivalent\",\"app\":\"sca\"},{\"do\":\"new\"},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"set\",\"field\":\"costcenter\",\"value\":401,\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"costobject\",\"value\":951,\"row\":0},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"},"
                + "{\"do\":\"f7\",\"field\":\"manuorg\"},"
                + "{\"do\":\"set\",\"field\":\"manuorg\",\"value\":100},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"}]");
        assertTrue(out.contains("mustinput true: manuorg\n  visible true: manuorg"), out);
        assertTrue(out.contains("tip: 请选择生产组织。\n  operation save cancelled"), out);
        // The F7 offers org 100, the only org in the data.
        assertTrue(out.contains("F7 manuorg offers bos_org: [100(ORG1)]"), out);
        assertTrue(out.contains("operation save: success"), out);
        assertEquals(100L, Store.rows("sca_equivalent").get(0).getLong("manuorg.id"));
    }
    @Test
    void groupAccountImportsTheLegalEntityBillsUnderALock() {
        // Both bills are in period 303: EQ-1 on account 1001 and EQ-2 on account 1002.
        String data = InitTest.GROUP + ",\"sca_equivalent\":[{\"id\":6001,\"billno\":\"EQ-1\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
                + "\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1001},\"period\":{\"$ref\":\"bd_period\",\"id\":303}},"
                + "{\"id\":6002,\"billno\":\"EQ-2\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
                + "\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1002},\"period\":{\"$ref\":\"bd_period\",\"id\":303}}]";
        // The search narrows the list to account 1002 before the import is clicked.
        String steps = "[{\"do\":\"list\",\"form\":\"sca_equivalent\",\"app\":\"sca\"},{\"do\":\"search\",\"values\":{\"costaccount.id\":[1002]}},"
                + "{\"do\":\"click\",\"item\":\"importcropdata\"}]";
        // The key joins the entity, org 100 and account 1002. Holding it before play makes the
        // import find this book busy.
        DLock held = DLock.create("sca_equivalent@100@1002");
        held.tryLock();
        String out;
        try {
            out = play(data, steps);
        } finally {
            held.unlock();
        }
        assertTrue(out.contains("tip: 当前核算组织和成本账簿正在引用法人核算数据，请稍后执行。"), out);
        // While the lock was held, the group book's bill was left unchanged.
        assertEquals("EQ-2", Store.row("sca_equivalent", 6002L).getString("billno"));

        out = play(data, steps);
        assertTrue(out.contains("success: 引用法人核算数据完成。"), out);
        // the group book's bill of the current period (2025-02) is replaced by a copy of the legal-entity book's
        assertEquals(null, Store.row("sca_equivalent", 6002L));
        // The bill now on account 1002 carries EQ-1's number, so it is a copy of account 1001's
        // bill.
        DynamicObject copy = Store.rows("sca_equivalent").stream().filter(b -> b.getLong("costaccount.id") == 1002L).findFirst().get();
        assertEquals("EQ-1", copy.getString("billno"));
        // Once the import finishes, it holds no lock on this org and account.
        assertFalse(DLock.isHeld("sca_equivalent@100@1002"));
    }
}
