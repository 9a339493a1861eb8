/*
 * Drives the cost reduction forms through scripted UI steps and checks the text log and the stored
 * rows that result. play reads the JSON resource that sits beside this class and passes it,
 * together with a JSON array of steps, to InitTest.play. Each test then asserts on substrings of
 * the returned text. stored searches Store for a saved row by one field value, so it is only
 * meaningful after a play run has saved something. Steps run in array order, and each one acts on
 * the form that the earlier steps left open.
 */
package kd.macc.sca.costreduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.macc.sca.init.InitTest;

/** Cost reduction settings: material reduction parameters (sca_matreductset) and semi-finished product structure (sca_halfprdstructure). */
class CostReductionTest {

    /**
     * Reads the whole resource as UTF-8 on every call, so each test starts from the same data.
     * Try-with-resources closes the stream, and an IOException is rethrown unchecked so the test
     * methods need no throws clause.
     */
    static String play(String steps) {
        try (InputStream in = CostReductionTest.class.getResourceAsStream("costreduction-data.json")) {
            return InitTest.play(new String(in.readAllBytes(), StandardCharsets.UTF_8), steps);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Linear scan that returns the first row whose field string equals value, or null when none
     * matches. Calling equals on value means a row whose field is null simply does not match.
     * Callers chain straight onto the result, so a miss fails the test with a
     * NullPointerException.
     */
    static DynamicObject stored(String entity, String field, String value) {
        for (DynamicObject row : Store.rows(entity)) {
            if (value.equals(row.getString(field))) {
                return row;
            }
        }
        return null;
    }

    @Test
    void materialReductionSaveRules() {
        // Trace: a save with no rows is refused, and row 0 takes material 901. The F7 on row 1
        // then leaves out 901, and row 1 takes sort 7402. An empty third row is added. Submitting
        // as MR-1 is refused because that number already exists. As MR-2, the save fails on the
        // sort mismatch and succeeds once row 1 holds 7401.
        String out = play("[{\"do\":\"new\",\"form\":\"sca_matreductset\",\"app\":\"sca\",\"params\":{\"org\":100,\"costaccount\":1001}},"
                + "{\"do\":\"set\",\"field\":\"number\",\"value\":\"MR-1\"},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"set\",\"field\":\"material\",\"value\":901,\"row\":0},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"f7\",\"field\":\"material\",\"row\":1},"
                + "{\"do\":\"set\",\"field\":\"materialsort\",\"value\":7402,\"row\":1},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"click\",\"item\":\"bar_submit\"},"
                + "{\"do\":\"set\",\"field\":\"number\",\"value\":\"MR-2\"},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"},"
                + "{\"do\":\"set\",\"field\":\"materialsort\",\"value\":7401,\"row\":1},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"}]");
        // Org and cost account on the new form come from the new step's params, not from set
        // steps.
        assertTrue(out.contains("opened sca_matreductset (new): sca_matreductset {billstatus=A, enable=1, entryentity=[0 rows], org=100(ORG1), costaccount=1001(CA1)}"), out);
        assertTrue(out.contains("tip: 保存失败。参数设置不能为空。"), out);
        // material xor material sort per row; materials used on other rows are left out
        assertTrue(out.contains("enable false row 0: materialsort"), out);
        // The second filter keeps materials created by org 100, or with no creating org at all.
        assertTrue(out.contains("F7 material filters [id not in [901], (createorg = 100 OR (createorg is null))]"), out);
        assertTrue(out.contains("enable false row 1: material"), out);
        assertTrue(out.contains("tip: 提交失败。编码已存在。"), out);
        // The row number in this tip is 1-based, so "第2行" is entry index 1, the row given sort
        // 7402.
        assertTrue(out.contains("tip: 保存失败。第2行物料分类与物料分类标准不匹配。"), out);
        assertTrue(out.contains("operation save: success"), out);
        // the empty third row was dropped
        assertEquals(2, stored("sca_matreductset", "number", "MR-2").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void materialReductionSaveWithoutOrgOrAccountIsRefusedWithATip() {
        // No params are given, so org and cost account start empty; the first save asks for the
        // org, and after org 100 is set the submit asks for the cost account.
        String out = play("[{\"do\":\"new\",\"form\":\"sca_matreductset\",\"app\":\"sca\"},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"},"
                + "{\"do\":\"set\",\"field\":\"org\",\"value\":100},"
                + "{\"do\":\"click\",\"item\":\"bar_submit\"}]");
        assertTrue(out.contains("tip: 请先选择核算组织。"), out);
        assertTrue(out.contains("tip: 提交失败。请先选择成本账簿。"), out);
    }

    @Test
    void materialReductionPerAccountAndDefaults() {
        // Opens stored setting 5501 and runs an F7 on its first sort row. It then makes two new
        // settings: one for account 1002 under app sca, and one for account 1001 under app aca.
        // Each is saved once.
        String out = play("[{\"do\":\"open\",\"form\":\"sca_matreductset\",\"id\":5501},"
                + "{\"do\":\"f7\",\"field\":\"materialsort\",\"row\":0},"
                + "{\"do\":\"new\",\"form\":\"sca_matreductset\",\"app\":\"sca\",\"params\":{\"org\":100,\"costaccount\":1002}},"
                + "{\"do\":\"set\",\"field\":\"number\",\"value\":\"MR-3\"},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"set\",\"field\":\"material\",\"value\":902,\"row\":0},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"},"
                + "{\"do\":\"new\",\"form\":\"sca_matreductset\",\"app\":\"aca\",\"params\":{\"org\":100,\"costaccount\":1001}},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"}]");
        // an old setting without a group standard gets the default one; sorts are limited to that standard
        assertTrue(out.contains("materialgroupstandard=730148448254487552(BASE)"), out);
        // Both filters apply together, so with [7401] and [7401, 7402] only sort 7401 is offered.
        assertTrue(out.contains("F7 materialsort filters [id in [7401], id in [7401, 7402]]"), out);
        // the account's restore dimension is the org only: no production org
        assertTrue(out.contains("visible false: prdorg"), out);
        // Each of the two new settings is refused once, one for a book that already holds a
        // setting and one for a book with no restore dimension, so neither is stored.
        assertTrue(out.contains("tip: 保存失败。当前成本账簿已经设置了物料还原参数。"), out);
        assertTrue(out.contains("tip: 保存失败。当前成本账簿没有维护实际成本还原计算维度，请先在成本参数-成本核算参数进行维护。"), out);
    }

    @Test
    void halfProductStructureSaveRules() {
        // Trace: this form takes org and account through values rather than params. The first save
        // is refused three times over: HP-1 already exists, product M2 lacks an auxiliary
        // property, and row 1 has a material-type element but no sub-material. Setting product
        // auxprop 921 and sub-material 902 on row 0 leaves only the sub-material's auxiliary
        // property missing. Filling that in lets the save succeed.
        String out = play("[{\"do\":\"new\",\"form\":\"sca_halfprdstructure\",\"app\":\"sca\",\"values\":{\"org\":100,\"costaccount\":1001}},"
                + "{\"do\":\"f7\",\"field\":\"period\"},"
                + "{\"do\":\"set\",\"field\":\"billno\",\"value\":\"HP-1\"},"
                + "{\"do\":\"set\",\"field\":\"material\",\"value\":902},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"f7\",\"field\":\"subelement\",\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"subelement\",\"value\":651,\"row\":0},"
                + "{\"do\":\"set\",\"field\":\"amount\",\"value\":12.5,\"row\":0},"
                + "{\"do\":\"addrow\",\"entry\":\"entryentity\"},"
                + "{\"do\":\"set\",\"field\":\"element\",\"value\":602,\"row\":1},"
                + "{\"do\":\"set\",\"field\":\"amount\",\"value\":7.5,\"row\":1},"
                + "{\"do\":\"set\",\"field\":\"wbs\",\"value\":941},"
                + "{\"do\":\"model\"},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"},"
                + "{\"do\":\"set\",\"field\":\"billno\",\"value\":\"HP-2\"},"
                + "{\"do\":\"set\",\"field\":\"auxprop\",\"value\":921},"
                + "{\"do\":\"set\",\"field\":\"submaterial\",\"value\":902,\"row\":0},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"},"
                + "{\"do\":\"set\",\"field\":\"submaterialauxprop\",\"value\":921,\"row\":0},"
                + "{\"do\":\"click\",\"item\":\"bar_save\"}]");
        // currency of the account's policy and its current period on a new bill
        assertTrue(out.contains("costaccount=1001(CA1), currency=1(CNY), ismodify=true, period=302(2025-01)"), out);
        // The period F7 drops adjustment periods and offers only the account's current period 302.
        assertTrue(out.contains("F7 period filters [isadjustperiod = false, id in [302]]"), out);
        // sub-element brings its element, total amount, WBS brings its project
        assertTrue(out.contains("totalamount=20, wbs=941(W1), project=931(PJ1)"), out);
        assertTrue(out.contains("entryentity {seq=1, subelement=651(S1), element=601(E1), amount=12.5}"), out);
        // One save prints all three tips, each on its own indented line, so the order checked here
        // is the order the checks run.
        assertTrue(out.contains("tip: 单据编号已存在。\n  tip: 请录入产品“M2”的辅助属性。\n  tip: 保存失败，存在成本要素为物料或物料费用，子项物料却为空的分录行。"), out);
        assertTrue(out.contains("tip: 请录入物料“M2”的辅助属性。"), out);
        assertTrue(out.contains("operation save: success"), out);
        // the sub-material is the product itself: the row is marked unabsorbed
        assertEquals("B", stored("sca_halfprdstructure", "billno", "HP-2").getDynamicObjectCollection("entryentity").get(0).getString("isunabsorb"));
    }
}
