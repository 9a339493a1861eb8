/*
 * Exercises the WIP opening cost bill (sca_wipcostinit) by seeding start bill 7002 from
 * InitTest.SCA_START and playing form and list steps. Where the transcript is not enough, the
 * stored bill rows are checked directly. The tests rely on each bill holding saved rows (datatype
 * 1) and display copies (datatype 2) in one entry, next to an editable show entry. The covered
 * paths are default values and amount spreading, summing of repeated sub-elements, element and
 * sub-element linkage, blocking after initialisation, restoring rows after a failed save, and a
 * locked group-account import.
 */
package kd.macc.sca.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.standin.Store;

/** WIP opening costs (sca_wipcostinit): bill and list, played through the runner. */
class WipCostInitTest {

    static String play(boolean initClosed, String steps) {
        // initClosed fills SCA_START's isinit, so true runs with account 1001's initialisation
        // already closed.
        return InitTest.play(String.format(InitTest.SCA_START, initClosed), steps);
    }

    @Test
    void costObjectFillsRowsAndAmountsSpread() {
        // The cost-object F7 is opened once before and once after a cost centre is set. Cost
        // object 952 is then chosen with quantity 1 and amount 10, and the bill is saved.
        String out = play(false, "[{\"do\":\"list\",\"form\":\"sca_wipcostinit\",\"app\":\"sca\"},{\"do\":\"new\"},"
                + "{\"do\":\"f7\",\"field\":\"costobject\"},"
                + "{\"do\":\"set\",\"field\":\"costcenter\",\"value\":401},"
                + "{\"do\":\"f7\",\"field\":\"costobject\"},"
                + "{\"do\":\"set\",\"field\":\"costobject\",\"value\":952},"
                + "{\"do\":\"set\",\"field\":\"initqty\",\"value\":1},"
                + "{\"do\":\"set\",\"field\":\"initamt\",\"value\":10},"
                + "{\"do\":\"model\"},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"}]");
        // org, cost account and its cost type come from the list; manuorg hidden without several factories
        assertTrue(out.contains("visible false: manuorg"), out);
        assertTrue(out.contains("costtype=801(STD), org=100(ORG1), costaccount=1001(CA1), currency=1(CNY)"), out);
        // The first F7 fails because no cost centre has been set yet.
        assertTrue(out.contains("tip: 请填写成本中心。"), out);
        // cost objects already initialised in the account are left out
        assertTrue(out.contains("F7 costobject offers cad_costobject: [952(CO2)]"), out);
        // The material and base unit are filled from cost object 952.
        assertTrue(out.contains("material=901(M1), baseunit=11(PCS)"), out);
        // 10 over three rows of standard cost 1: the rounding remainder goes to the first row
        assertTrue(out.contains("showstdcost=1, showstdamt=1, showdiffamt=2.34, showrealamt=3.34"), out);
        // The total difference is 10 minus the standard total of 3. That is 7, matching 2.34 +
        // 2.33 + 2.33 over the three rows.
        assertTrue(out.contains("totaldiffamt=7"), out);
        // The saved bill is found by its cost object among all stored bills. If none matches, bill
        // stays null and the loop below throws.
        DynamicObject bill = null;
        for (DynamicObject row : Store.rows("sca_wipcostinit")) {
            if (row.getLong("costobject.id") == 952L) {
                bill = row;
            }
        }
        BigDecimal saved = BigDecimal.ZERO;
        BigDecimal copies = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            // Rows of datatype 1 are the saved rows; every other row is counted as a display copy.
            if ("1".equals(row.getString("datatype"))) {
                saved = saved.add(row.getBigDecimal("realamt"));
            } else {
                copies = copies.add(row.getBigDecimal("realamt"));
            }
        }
        // the saved rows hold the whole opening cost; the display rows were copied in as datatype 2
        assertEquals(0, new BigDecimal("10").compareTo(saved));
        assertEquals(0, new BigDecimal("10").compareTo(copies));
        // Three saved rows plus three copies make six entry rows.
        assertEquals(6, bill.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void repeatedSubElementRowsAreSummedOnce() {
        // The closing brace of the start data is cut off so another entity can be appended.
        String start = String.format(InitTest.SCA_START, false);
        // The standard-cost result 981 holds two identical rows for element 601 and sub-element
        // 651, each at standard price 1.
        String out = InitTest.play(start.substring(0, start.length() - 1) + ",\"cad_calceffectiveresult\":[{\"id\":981,\"matcostid\":971,\"entryentity\":["
                + "{\"element\":{\"$ref\":\"cad_element\",\"id\":601},\"subelement\":{\"$ref\":\"cad_subelement\",\"id\":651},\"datatype\":\"2\",\"stdprice\":1},"
                + "{\"element\":{\"$ref\":\"cad_element\",\"id\":601},\"subelement\":{\"$ref\":\"cad_subelement\",\"id\":651},\"datatype\":\"2\",\"stdprice\":1}]}]}",
                "[{\"do\":\"list\",\"form\":\"sca_wipcostinit\",\"app\":\"sca\"},{\"do\":\"new\"},"
                + "{\"do\":\"set\",\"field\":\"costcenter\",\"value\":401},"
                + "{\"do\":\"set\",\"field\":\"costobject\",\"value\":952},{\"do\":\"model\"}]");
        // two rows of S1 at 1 each give one saved row and one display row of 2
        assertTrue(out.contains("entryentity {seq=1, element=601(E1), subelement=651(S1), stdcost=2, datatype=1}"), out);
        assertTrue(out.contains("showsubelement=651(S1), showstdcost=2,"), out);
    }

    @Test
    void subElementBringsItsElement() {
        // Bill 8001 gets a third show row. Sub-element 653 is set through the F7, then element
        // 601, and finally the element is cleared.
        String out = play(false, "[{\"do\":\"open\",\"form\":\"sca_wipcostinit\",\"id\":8001},"
                + "{\"do\":\"addrow\",\"entry\":\"showentryentity\"},"
                + "{\"do\":\"f7\",\"field\":\"showsubelement\",\"row\":2},"
                + "{\"do\":\"set\",\"field\":\"showsubelement\",\"value\":653,\"row\":2},"
                + "{\"do\":\"model\"},"
                + "{\"do\":\"set\",\"field\":\"showelement\",\"value\":601,\"row\":2},"
                + "{\"do\":\"model\"},"
                + "{\"do\":\"set\",\"field\":\"showelement\",\"value\":null,\"row\":2}]");
        // The F7 leaves out the sub-elements already used on rows 651 and 652.
        assertTrue(out.contains("F7 showsubelement filters [id not in [651, 652]]"), out);
        // S3 belongs to E2; E1 does not match it, so the sub-element is cleared
        assertTrue(out.contains("showentryentity {seq=3, showsubelement=653(S3), showelement=602(E2)}"), out);
        // After E1 is set, only the element remains on the row.
        assertTrue(out.contains("showentryentity {seq=3, showelement=601(E1)}"), out);
        // a cleared element leaves the row's resource fields locked
        assertTrue(out.contains("\"field\":\"showelement\",\"row\":2}\n  enable false row 2: showresource"), out);
    }

    @Test
    void listBlocksAfterInitialisationAndExportDropsInternalRows() {
        // With initialisation closed, the steps list and export, then try delete, new and open on
        // bill 8001.
        String out = play(true, "[{\"do\":\"list\",\"form\":\"sca_wipcostinit\",\"app\":\"sca\"},"
                + "{\"do\":\"export\"},"
                + "{\"do\":\"select\",\"ids\":[8001]},"
                + "{\"do\":\"click\",\"item\":\"tbldel\"},"
                + "{\"do\":\"click\",\"item\":\"tblnew\"},"
                + "{\"do\":\"open\",\"id\":8001}]");
        // The list filter keeps only display rows (datatype 2) of org 100 and account 1001.
        assertTrue(out.contains("list sca_wipcostinit filters [entryentity.datatype = '2', org.id in [100], costaccount.id in [1001]]: 1 row(s)"), out);
        assertTrue(out.contains("exported 1 row(s)"), out);
        // The exported row's difference 18 is its real amount 78 minus the standard amount 60.
        assertTrue(out.contains("entryentity=[2 rows]}\n      entryentity: entryentity {seq=1, element=601(E1), subelement=651(S1), stdcost=6, stdamt=60, realamt=78, diffamt=18, datatype=2}"), out);
        assertTrue(out.contains("tip: 新增失败。当前成本账簿已经结束初始化。"), out);
        assertTrue(out.contains("tip: 删除失败。当前成本账簿已经结束初始化。"), out);
        // once initialised, an opening bill opens read-only
        assertTrue(out.contains("status: VIEW\n  visible false: bar_new"), out);
        // The refused delete left the single bill in the Store.
        assertEquals(1, Store.rows("sca_wipcostinit").size());
    }
    @Test
    void failedSaveRestoresTheDisplayRows() {
        // Real amount 90 is entered on show row 0 and the cost centre cleared, so the first save
        // fails. The centre is then restored and the bill saved again.
        String out = play(false, "[{\"do\":\"open\",\"form\":\"sca_wipcostinit\",\"id\":8001},"
                + "{\"do\":\"set\",\"field\":\"showrealamt\",\"value\":90,\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"costcenter\",\"value\":null},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"},{\"do\":\"model\"},"
                + "{\"do\":\"set\",\"field\":\"costcenter\",\"value\":401},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"}]");
        // the failed save rebuilt the display rows from the copy taken before it, with the edit kept
        assertTrue(out.contains("operation save: failed\n    - 请填写“costcenter”。\n  enable false row 0: showresource"), out);
        // The rebuilt row keeps the edit: difference 30 is 90 minus standard amount 60.
        assertTrue(out.contains("showentryentity: showentryentity {seq=1, showelement=601(E1), showsubelement=651(S1), showstdcost=6, showstdamt=60, showdiffamt=30, showrealamt=90}"), out);
        assertTrue(out.contains("operation save: success"), out);
        // Entry index 2 is the display copy of show row 0 written by the second save.
        DynamicObject copy = Store.row("sca_wipcostinit", 8001L).getDynamicObjectCollection("entryentity").get(2);
        assertEquals("2", copy.getString("datatype"));
        assertEquals(90, copy.getBigDecimal("realamt").intValue());
    }

    @Test
    void groupAccountImportsTheLegalEntityBillsUnderALock() {
        String start = String.format(InitTest.SCA_START, false);
        // The group setting is appended to the start data, making 1002 a group account that
        // includes org 100's book 1001.
        String data = start.substring(0, start.length() - 1) + "," + InitTest.GROUP + "}";
        // The list is searched for the group account 1002 before the import button is clicked.
        String steps = "[{\"do\":\"list\",\"form\":\"sca_wipcostinit\",\"app\":\"sca\"},{\"do\":\"search\",\"values\":{\"costaccount.id\":[1002]}},"
                + "{\"do\":\"click\",\"item\":\"importcropdata\"}]";
        // The lock key combines the form, org 100 and account 1002. Taking it before the run makes
        // the import find it held and stop.
        DLock held = DLock.create("sca_wipcostinit@100@1002");
        held.tryLock();
        String out;
        // The finally block releases the lock even if play throws, so the second run and later
        // tests are not blocked.
        try {
            out = InitTest.play(data, steps);
        } finally {
            held.unlock();
        }
        assertTrue(out.contains("tip: 当前核算组织和成本账簿正在引用法人核算数据，请稍后执行。"), out);
        // Nothing was imported, so only the seeded bill exists.
        assertEquals(1, Store.rows("sca_wipcostinit").size());

        // This second run happens after the lock is released, so the import goes ahead.
        out = InitTest.play(data, steps);
        // the legal-entity book's opening bill is copied into the group book
        assertTrue(out.contains("success: 成功引用1条数据。"), out);
        // The copy is found by its group account; get throws if no bill was copied.
        DynamicObject copy = Store.rows("sca_wipcostinit").stream().filter(b -> b.getLong("costaccount.id") == 1002L).findFirst().get();
        assertEquals(951L, copy.getLong("costobject.id"));
        // The copy holds four entry rows, taken from the legal-entity bill.
        assertEquals(4, copy.getDynamicObjectCollection("entryentity").size());
        // The import released its lock when it finished.
        assertFalse(DLock.isHeld("sca_wipcostinit@100@1002"));
    }
}
