/*
 * Checks the cost calculation result report and its fact-cost variant in two ways. Most tests play
 * step lists on calcresult.json through Scripts.play and read the printed output; the last one
 * builds rows by hand and calls CostCalcResultFormPlugin.processRowData directly. The played tests
 * cover the default filter, row order with cost centre and period subtotals, required filters, F7
 * filters, the jump to the detail item report, and the fact variant's scaling of differences by
 * completion rate. The rows helper picks the report's row lines out of the output so that their
 * order and count can be checked.
 */
package kd.macc.sca.report.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.report.ReportShowParameter;
import kd.bos.standin.View;
import kd.macc.sca.Scripts;

/** Cost calculation result report (sca_calcresultrpt) and its fact-cost variant, played through the runner. */
public class CostCalcResultReportTest {

    /**
     * Step that opens the base report with its default filter and lets it search.
     */
    private static final String OPEN = "{\"do\":\"report\",\"form\":\"sca_calcresultrpt\",\"app\":\"sca\"}";

    /** Difference entries: an order difference of CO-01, an invoice and a fee difference of CO-03. */
    private static final String DIFFS = "{'id':5,'org':{'$ref':'bos_org','id':100},'costaccount':{'$ref':'cal_bd_costaccount','id':21},'currency':{'$ref':'bd_currency','id':1},"
            + "'period':{'$ref':'bd_period','id':202403},'costcenter':{'$ref':'bos_costcenter','id':301},'bizstatus':'A','costobject':{'$ref':'cad_costobject','id':61},"
            + "'entryentity':[{'obj':{'$ref':'cad_costobject','id':61},'difftype':'1','pdcurramount':12,'totalamount':15}]},"
            + "{'id':6,'org':{'$ref':'bos_org','id':100},'costaccount':{'$ref':'cal_bd_costaccount','id':21},'currency':{'$ref':'bd_currency','id':1},"
            + "'period':{'$ref':'bd_period','id':202403},'costcenter':{'$ref':'bos_costcenter','id':301},'bizstatus':'B','costobject':{'$ref':'cad_costobject','id':63},"
            + "'entryentity':[{'obj':{'$ref':'cad_costobject','id':63},'difftype':'2','pdcurramount':4,'totalamount':4},"
            + "{'obj':{'$ref':'cad_costobject','id':63},'difftype':'4','pdcurramount':6,'totalamount':8}]}";

    /**
     * Runs the steps on calcresult.json with no extra rows.
     */
    private static String play(String steps) {
        return Scripts.play(CostCalcResultReportTest.class, "calcresult.json", null, steps);
    }

    /**
     * Keeps the lines that start with the four-space indent and sca_calcresultrpt, which also
     * matches sca_calcresultrpt_fact rows, and trims the indent. The list keeps the order of the
     * output.
     */
    private static List<String> rows(String out) {
        List<String> rows = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.startsWith("    sca_calcresultrpt")) {
                rows.add(line.trim());
            }
        }
        return rows;
    }

    @Test
    public void defaultsAndQueryWithSubtotals() {
        // The model step prints the filter after the search, so the defaults and the rows are
        // checked from one run.
        String out = play("[" + OPEN + ",{\"do\":\"model\"}]");
        assertTrue(out.contains("org=100(Z01), costaccount=21(CA01), currency=1(CNY)"), out);
        assertTrue(out.contains("fperiod: entry {pkid=0, fbasedataid=202403(2024-03)"), out);
        List<String> rows = rows(out);
        // cost centres descending, the centre's subtotal after its rows (seqcol before objnumber), the period subtotal last
        assertEquals(6, rows.size(), out);
        // CC02 sorts before CC01, so its single object CO-02 is row 0 and its subtotal is row 1.
        // Rows 2 to 4 are CO-01, CO-03 and CC01's subtotal, and row 5 is the period subtotal.
        assertTrue(rows.get(1).contains("costcenter=302(CC02), costcenternumber=小计") && rows.get(1).contains("seqcol=1"), out);
        assertTrue(rows.get(0).contains("objnumber=CO-02") && rows.get(0).contains("curupdatediff=-2"), out);
        // CO-01: its three entries summed, the type-3 entry's amount joined in as the current update difference
        assertTrue(rows.get(2).contains("objnumber=CO-01") && rows.get(2).contains("pdcurramount=136")
                && rows.get(2).contains("unit=41(PCS)") && rows.get(2).contains("curupdatediff=6"), out);
        // CO-03 has no type-3 entry, so the field is absent from its row instead of printed as 0.
        assertTrue(rows.get(3).contains("objnumber=CO-03") && !rows.get(3).contains("curupdatediff"), out);
        // The period subtotal has seqcol 2, and its curupdatediff is 6 + (-2) = 4, taken from
        // CO-01 and CO-02.
        assertTrue(rows.get(5).contains("periodname=小计") && rows.get(5).contains("pdcurramount=224")
                && rows.get(5).contains("curupdatediff=4") && rows.get(5).contains("seqcol=2"), out);
        // the other period's result stays out
        assertFalse(out.contains("999"), out);
    }

    @Test
    public void requiredFilterMissingRefusesTheQuery() {
        // Clearing the currency default alone is enough to have the query refused with the
        // required-content tip.
        String out = play("[{\"do\":\"report\",\"form\":\"sca_calcresultrpt\",\"app\":\"sca\",\"filter\":{\"currency\":null}}]");
        assertTrue(out.contains("tip: 有必填内容未填写。") && out.contains("report query refused"), out);
    }

    @Test
    public void chosenCostObjectNarrowsTheQuery() {
        String out = play("[{\"do\":\"report\",\"form\":\"sca_calcresultrpt\",\"app\":\"sca\",\"filter\":{\"fcostobject\":[61]}}]");
        List<String> rows = rows(out);
        // Only CO-01 is left: its row, CC01's subtotal, and the period subtotal, which repeats
        // CO-01's 136.
        assertEquals(3, rows.size(), out);
        assertTrue(rows.get(2).contains("periodname=小计") && rows.get(2).contains("pdcurramount=136"), out);
    }

    @Test
    public void f7Filters() {
        // The org is cleared before the last F7, so the cost account list is refused.
        String out = play("[" + OPEN + ",{\"do\":\"f7\",\"field\":\"fcostobject\"},{\"do\":\"f7\",\"field\":\"fperiod\"},"
                + "{\"do\":\"f7\",\"field\":\"fcostcenter\"},{\"do\":\"set\",\"field\":\"org\",\"value\":null},{\"do\":\"f7\",\"field\":\"costaccount\"}]");
        // Cost objects with cost account 0 pass alongside those of account 21.
        assertTrue(out.contains("F7 fcostobject filters [org = 100, (costaccount = 21 OR (costaccount = 0))]"), out);
        assertTrue(out.contains("F7 fcostobject offers cad_costobject: [61(CO-01), 62(CO-02), 63(CO-03)]"), out);
        assertTrue(out.contains("F7 fperiod filters [periodtype = 1]"), out);
        assertTrue(out.contains("F7 fcostcenter offers bos_costcenter: [301(CC01), 302(CC02)]"), out);
        assertTrue(out.contains("tip: 请先选择核算组织。") && out.contains("F7 costaccount cancelled"), out);
    }

    @Test
    public void jumpButtonsCheckPermissionThenOpenTheDetailReportWithTheFilter() {
        // The first skiptopart, with nothing selected, gives the tip asking for a detail cost
        // object. Rows 0 and 1 (CO-02 and CC02's subtotal) are then selected before skiptoitem and
        // skiptopart are clicked, and the shown report is played.
        String out = play("[" + OPEN + ",{\"do\":\"click\",\"item\":\"skiptopart\"},{\"do\":\"select\",\"rows\":[0,1]},"
                + "{\"do\":\"click\",\"item\":\"skiptoitem\"},{\"do\":\"click\",\"item\":\"skiptopart\"},{\"do\":\"report\",\"shown\":true},{\"do\":\"model\"}]");
        assertTrue(out.contains("tip: 请选择明细成本核算对象。"), out);
        // sca_calcresultrpt_detail is denied to the user
        assertTrue(out.contains("tip: 没有权限。"), out);
        // Only 62, the cost object of the selected detail row, and its business status B are
        // carried into the filter.
        assertTrue(out.contains("form shown: sca_calcdetailitemprt") && out.contains("fcostobject=[62]") && out.contains("fbizstatus=B"), out);
        // the detail report takes the filter and searches: CO-02 and its cost centre's subtotal
        assertTrue(out.contains("report sca_calcdetailitemprt: 2 row(s)")
                && out.contains("sca_calcdetailitemprt {costcenter=302(CC02), costobject=62(CO-02), stdqty=4, totalqty=4, amount=40, seqcol=0}"), out);
        // The model step prints the detail report's filter with CO-02 as an entry and status B.
        assertTrue(out.contains("costobject: entry {pkid=0, fbasedataid=62(CO-02)") && out.contains("bizstatus=B"), out);
    }

    @Test
    public void factVariantAddsFactCostAndSubtotalDifferences() {
        // The third argument adds the DIFFS rows to the sca_calcresult data before the fact
        // variant opens. CO-01's 8.04 is 12 × 0.67 and its 10.05 is 15 × 0.67; each is added to
        // its 110 to give the fact costs.
        String out = Scripts.play(CostCalcResultReportTest.class, "calcresult.json", "{'sca_calcresult':[" + DIFFS + "]}",
                "[{\"do\":\"report\",\"form\":\"sca_calcresultrpt_fact\",\"app\":\"sca\"}]");
        // CO-01 (8 of 12 finished, rate 0.67): order difference 12 and 15 scaled; its update difference (status A) zeroed
        assertTrue(out.contains("objnumber=CO-01") && out.contains("currper_orderdiff=8.04, currper_invoicediff=0, currper_feediff=0, currper_costupdatediff=0, "
                + "totalfinish_orderdiff=10.05, totalfinish_invoicediff=0, totalfinish_feediff=0, totalfinish_costupdatedif=0, currper_factcost=118.04, totalfinish_factcost=120.05"), out);
        // CO-03 all finished: 50 + 4 + 6 and 45 + 4 + 8; CO-02: 40 - 2
        assertTrue(out.contains("currper_invoicediff=4, currper_feediff=6, currper_costupdatediff=0, totalfinish_orderdiff=0, totalfinish_invoicediff=4, "
                + "totalfinish_feediff=8, totalfinish_costupdatedif=0, currper_factcost=60, totalfinish_factcost=57"), out);
        // CO-02's current fact cost is 40 + (-2) = 38, while its totalfinish fact cost stays 40,
        // as the period total below shows.
        assertTrue(out.contains("objnumber=CO-02") && out.contains("currper_costupdatediff=-2, totalfinish_orderdiff=0, totalfinish_invoicediff=0, totalfinish_feediff=0, currper_factcost=38"), out);
        // the subtotal rows sum the detail rows
        assertTrue(out.contains("costcenternumber=小计") && out.contains("currper_orderdiff=8.04, currper_invoicediff=4, currper_feediff=6, currper_costupdatediff=0, "
                + "totalfinish_orderdiff=10.05, totalfinish_invoicediff=4, totalfinish_feediff=8, totalfinish_costupdatedif=0, currper_factcost=178.04, totalfinish_factcost=177.05"), out);
        // The period subtotal is 178.04 + 38 = 216.04 and 177.05 + 40 = 217.05.
        assertTrue(out.contains("periodname=小计") && out.contains("currper_factcost=216.04, totalfinish_factcost=217.05"), out);
    }

    @Test
    public void factVariantTakesTheManufacturingOrgsPermittedForItself() {
        // multifactoryaccount is set for org 100 in the app's parameters, and the user is denied a
        // permission item on sca_calcresultrpt itself.
        String rows = "{'bos_appparam':[{'id':1,'appid':'/KIUHEXROK3D','org':100,'multifactoryaccount':true}],"
                + "'perm_deny':[{'id':2,'user':1,'entity':'sca_calcresultrpt','permitem':'47150e89000000ac'}]}";
        String out = Scripts.play(CostCalcResultReportTest.class, "calcresult.json", rows,
                "[" + OPEN + ",{\"do\":\"report\",\"form\":\"sca_calcresultrpt_fact\",\"app\":\"sca\"}]");
        // The base report then yields no rows, while the fact variant, opened in the same run,
        // still lists CO-01. So the fact variant does not take its permitted orgs from the base
        // report's entity.
        assertTrue(out.contains("report sca_calcresultrpt: 0 row(s)") && out.contains("sca_calcresultrpt_fact {") && out.contains("objnumber=CO-01"), out);
    }

    @Test
    public void factRowProcessingScalesDifferencesAndZeroesUpdateDifferenceOfStatusA() {
        // Builds the view and the plugin by hand so that processRowData can run outside the played
        // steps.
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("sca_calcresultrpt_fact");
        View view = new View("sca_calcresultrpt_fact", parameter, false, new ArrayList<>());
        CostCalcResultFormPlugin plugin = new CostCalcResultFormPlugin();
        plugin.setView(view);
        // All rows share one dynamic type, and their fields are set by name.
        DynamicObjectType type = new DynamicObjectType("row");
        DynamicObject unit = obj(type, 41L);
        unit.set("precision", 2);
        DynamicObject costcenter = obj(type, 301L);
        DynamicObject period = obj(type, 202403L);
        DynamicObject detail = obj(type, 1L);
        DynamicObject costobject = obj(type, 61L);
        // Status A on the cost object is what makes the update difference 7 become 0 below.
        costobject.set("bizstatus", "A");
        detail.set("costobject", costobject);
        detail.set("unit", unit);
        detail.set("costcenter", costcenter);
        detail.set("period", period);
        detail.set("pdcompqty", new BigDecimal("30"));
        detail.set("pdendqty", new BigDecimal("10"));
        detail.set("totalqty", new BigDecimal("30"));
        // Both base amounts are 300, so 330 on either fact cost is 300 plus the scaled order
        // difference of 30.
        detail.set("pdcompanount", new BigDecimal("300"));
        detail.set("stdamount", new BigDecimal("300"));
        detail.set("currper_orderdiff", new BigDecimal("40"));
        detail.set("totalfinish_orderdiff", new BigDecimal("40"));
        detail.set("currper_costupdatediff", new BigDecimal("7"));
        detail.set("totalfinish_costupdatedif", new BigDecimal("7"));
        // A second object, with status B and a negative end quantity. Its rate is 5 / (5 + 0) = 1,
        // and its update difference of 2 is kept, so its fact cost is 50 + 8 + 2 = 60.
        DynamicObject negative = obj(type, 2L);
        DynamicObject other = obj(type, 63L);
        other.set("bizstatus", "B");
        negative.set("costobject", other);
        negative.set("unit", unit);
        negative.set("costcenter", costcenter);
        negative.set("period", period);
        negative.set("pdcompqty", new BigDecimal("5"));
        negative.set("pdendqty", new BigDecimal("-5"));
        negative.set("pdcompanount", new BigDecimal("50"));
        negative.set("currper_feediff", new BigDecimal("8"));
        negative.set("currper_costupdatediff", new BigDecimal("2"));
        // A row with a cost centre and period but no cost object is handled as the centre's
        // subtotal: 330 + 60 = 390, and the update differences give 0 + 2 = 2.
        DynamicObject subtotal = obj(type, 3L);
        subtotal.set("costcenter", costcenter);
        subtotal.set("period", period);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(detail);
        rows.add(negative);
        rows.add(subtotal);

        // The rows are passed under the report list's key, and the last argument is left null.
        plugin.processRowData("reportlistap", rows, null);

        // rate 30/40 = 0.75 scales the order difference; status A zeroes the update difference
        assertEquals(0, new BigDecimal("30").compareTo(detail.getBigDecimal("currper_orderdiff")));
        assertEquals(0, BigDecimal.ZERO.compareTo(detail.getBigDecimal("currper_costupdatediff")));
        assertEquals(0, new BigDecimal("330").compareTo(detail.getBigDecimal("currper_factcost")));
        assertEquals(0, new BigDecimal("330").compareTo(detail.getBigDecimal("totalfinish_factcost")));
        // a negative end quantity counts as 0: rate 1, the fee difference stays whole
        assertEquals(0, new BigDecimal("8").compareTo(negative.getBigDecimal("currper_feediff")));
        assertEquals(0, new BigDecimal("60").compareTo(negative.getBigDecimal("currper_factcost")));
        // the cost centre subtotal row takes the sums of its detail rows
        assertEquals(0, new BigDecimal("390").compareTo(subtotal.getBigDecimal("currper_factcost")));
        assertEquals(0, new BigDecimal("2").compareTo(subtotal.getBigDecimal("currper_costupdatediff")));
    }

    /**
     * Creates a new object of the shared type with only its id set.
     */
    private static DynamicObject obj(DynamicObjectType type, long id) {
        DynamicObject o = new DynamicObject(type);
        o.set("id", id);
        return o;
    }
}
