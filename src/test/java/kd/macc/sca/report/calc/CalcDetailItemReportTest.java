/*
 * Plays the sca_calcdetailitemprt report on calcresult.json and checks the log's filters, rows,
 * columns and model values. The tests cover prefilling from the cost-confirmation and calc-result
 * jumps, the summed search with per-cost-centre subtotals, F7 filters and their order, and the
 * detail and group toggles. They also cover a query refused when required filters are empty.
 */
package kd.macc.sca.report.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.macc.sca.Scripts;

/** Calculation detail item report (sca_calcdetailitemprt): prefill from a jump, F7 filters, group / detail toggles. */
public class CalcDetailItemReportTest {

    /**
     * The id of the material group standard the report fills in by default, shown in the log as
     * JBFLBZ.
     */
    private static final String STD = "730148448254487552";

    /**
     * Prefix of each printed report row, so consecutive rows can be asserted as one block joined
     * by "\n".
     */
    private static final String ROW = "    sca_calcdetailitemprt {";

    private static String play(String steps) {
        return Scripts.play(CalcDetailItemReportTest.class, "calcresult.json", null, steps);
    }

    @Test
    public void prefilledFromCostConfirmAndSearched() {
        // "search": false leaves the search to the form, which runs it from the parameters of the
        // cost-confirmation jump.
        String out = play("[{\"do\":\"report\",\"form\":\"sca_calcdetailitemprt\",\"app\":\"sca\",\"search\":false,\"params\":{\"fromCostConfirm\":true,"
                + "\"org\":100,\"costaccount\":21,\"currency\":1,\"period\":202403,\"costcenter\":301,\"costobject\":61,\"bizstatus\":\"A\"}},{\"do\":\"model\"}]");
        // searched by the form itself on the passed filter (CO-01 and its centre's subtotal); the default material group standard is filled in
        assertTrue(out.contains("report sca_calcdetailitemprt: 2 row(s), columns [costcenter, costobject, diff, complete[totalqty, amount]]"), out);
        assertTrue(out.contains("bizstatus=A, materialgrpstd=" + STD + "(JBFLBZ)"), out);
        assertTrue(out.contains("costcenter: entry {pkid=0, fbasedataid=301(CC01)") && out.contains("period: entry {pkid=0, fbasedataid=202403(2024-03)"), out);
    }

    @Test
    public void bothJumpsTakeThePassedMaterialGroupStandard() {
        String other = "{\"bd_materialgroupstandard\":[{\"id\":731,\"number\":\"OTHER\",\"name\":\"Other\"}]}";
        // The confirm jump passes a single period and the calc-result jump an fperiod array. Both
        // must keep the passed standard 731 instead of the default.
        for (String from : new String[] {"\"fromCostConfirm\":true,\"period\":202403", "\"fromCalcResultRpt\":true,\"fperiod\":[202403]"}) {
            String out = Scripts.play(CalcDetailItemReportTest.class, "calcresult.json", other, "[{\"do\":\"report\",\"form\":\"sca_calcdetailitemprt\",\"app\":\"sca\","
                    + "\"search\":false,\"params\":{" + from + ",\"org\":100,\"costaccount\":21,\"currency\":1,\"materialgrpstd\":731}},{\"do\":\"model\"}]");
            assertTrue(out.contains("materialgrpstd=731(OTHER)"), out);
        }
    }

    @Test
    public void searchSumsTheDetailRowsPerCostObjectWithCostCentreSubtotals() {
        String out = play("[{\"do\":\"report\",\"form\":\"sca_calcdetailitemprt\",\"app\":\"sca\",\"filter\":{\"materialgrpstd\":" + STD + "}}]");
        // CO-01: its two rows summed (80 + 30, 5 + 2); each cost centre ends with its subtotal
        assertTrue(out.contains("report sca_calcdetailitemprt: 5 row(s)"), out);
        // The CC01 subtotal adds CO-01 and CO-03: amount 110 + 50 = 160, stdqty 8 + 5 = 13, diff 7
        // + 5 = 12. seqcol is 0 on object rows and 1 on subtotal rows. CC02 has a single object,
        // so its subtotal repeats it.
        assertTrue(out.contains(ROW + "costcenter=301(CC01), costobject=61(CO-01), stdqty=8, totalqty=8, amount=110, diff=7, seqcol=0}\n"
                + ROW + "costcenter=301(CC01), costobject=63(CO-03), stdqty=5, totalqty=5, amount=50, diff=5, seqcol=0}\n"
                + ROW + "costcenter=301(CC01), stdqty=13, totalqty=13, amount=160, diff=12, seqcol=1}\n"
                + ROW + "costcenter=302(CC02), costobject=62(CO-02), stdqty=4, totalqty=4, amount=40, seqcol=0}\n"
                + ROW + "costcenter=302(CC02), stdqty=4, totalqty=4, amount=40, seqcol=1}"), out);
    }

    @Test
    public void f7Filters() {
        // The material group F7 is opened once before and once after the standard is set. The
        // first time it is cancelled with a tip; the second time it offers G01.
        String out = play("[{\"do\":\"report\",\"form\":\"sca_calcdetailitemprt\",\"app\":\"sca\",\"search\":false,\"filter\":{\"costcenter\":[301]}},"
                + "{\"do\":\"f7\",\"field\":\"costcenter\"},{\"do\":\"f7\",\"field\":\"costobject\"},{\"do\":\"f7\",\"field\":\"mulmaterialgroup\"},"
                + "{\"do\":\"set\",\"field\":\"materialgrpstd\",\"value\":" + STD + "},{\"do\":\"f7\",\"field\":\"materialgrpstd\"},"
                + "{\"do\":\"f7\",\"field\":\"mulmaterialgroup\"},{\"do\":\"f7\",\"field\":\"mulgroupmaterial\"}]");
        assertTrue(out.contains("F7 costcenter filters [accountorg = 100, orgduty.number = '4']"), out);
        // The cost object F7 follows the cost centre filter (301) and the prefilled account 21, so
        // only CO-01 is offered.
        assertTrue(out.contains("F7 costobject filters [costcenter in [301], costaccount = 21]"), out);
        assertTrue(out.contains("F7 costobject offers cad_costobject: [61(CO-01)]"), out);
        assertTrue(out.contains("tip: 请先选择物料分类标准。") && out.contains("F7 mulmaterialgroup cancelled"), out);
        assertTrue(out.contains("F7 materialgrpstd offers bd_materialgroupstandard: [" + STD + "(JBFLBZ)]"), out);
        assertTrue(out.contains("F7 mulmaterialgroup offers bd_materialgroup: [81(G01)]"), out);
        assertTrue(out.contains("F7 mulgroupmaterial offers bd_material: [51(M01), 52(M02)]"), out);
    }

    @Test
    public void groupAndDetailTogglesChangeFiltersAndColumns() {
        // The first query shows details for all groups. The second adds group view and restricts
        // to group 81, and the model is then printed.
        String out = play("[{\"do\":\"report\",\"form\":\"sca_calcdetailitemprt\",\"app\":\"sca\",\"filter\":{\"materialgrpstd\":" + STD + ",\"isshowdetail\":true}},"
                + "{\"do\":\"report\",\"form\":\"sca_calcdetailitemprt\",\"app\":\"sca\",\"filter\":{\"materialgrpstd\":" + STD + ",\"isshowdetail\":true,\"showgroup\":true,\"mulmaterialgroup\":[81]}},{\"do\":\"model\"}]");
        // detail: material columns and the difference group shown (the difference entries make no rows), the quantity retitled, the diff column gone
        assertTrue(out.contains("visible true: mulgroupmaterial"), out);
        // In detail mode the quantity column is retitled and the diff column replaced by the
        // difference group.
        assertTrue(out.contains("6 row(s), columns [costcenter, costobject, materialgroup, materialgroupname, material, materialname, modelnum, unit, matversion, auxpty, "
                + "resource, resourcename, costlevel, complete[stdqty, totalqty=实际用量, amount], multdiff[matdiff, feediff]]"), out);
        // detail: a row per material, M02 in no group of the standard
        assertTrue(out.contains(ROW + "costcenter=301(CC01), costobject=61(CO-01), material=52(M02), unit=41(PCS), amount=30, diff=2, seqcol=0}\n"
                + ROW + "costcenter=301(CC01), costobject=61(CO-01), materialgroup=81(G01), materialgroupname=Steel, material=51(M01), unit=41(PCS), stdqty=8, totalqty=8, amount=80, diff=5, seqcol=0}"), out);
        // group G01 chosen: only its material's rows
        assertTrue(out.contains("report sca_calcdetailitemprt: 4 row(s)") && out.contains(ROW + "costcenter=301(CC01), stdqty=8, totalqty=8, amount=80, diff=5, seqcol=1}"), out);
        // group: detail switched off, material group columns only
        assertTrue(out.contains("columns [costcenter, costobject, materialgroup, materialgroupname, diff, complete[totalqty, amount]]"), out);
        // Choosing group view switched detail off in the filter model.
        assertTrue(out.contains("isshowdetail=false, showgroup=true"), out);
    }

    @Test
    public void missingMaterialGroupStandardRefusesTheQuery() {
        // With no materialgrpstd in the filter, the required-field tip appears and the query is
        // refused.
        String out = play("[{\"do\":\"report\",\"form\":\"sca_calcdetailitemprt\",\"app\":\"sca\"}]");
        assertTrue(out.contains("tip: 有必填内容未填写。") && out.contains("report query refused"), out);
        // a user whose login org is no accounting org: no org, account or currency filled in
        JSONObject script = Scripts.load(CalcDetailItemReportTest.class, "calcresult.json");
        // The login org is switched to 120, an org added below whose defaults fill no org, account
        // or currency, so the required-field check refuses again.
        script.put("org", 120);
        out = Scripts.play(Scripts.addRows(script, "{\"bos_org\":[{\"id\":120,\"number\":\"S01\",\"orgfunctions\":\"02\"}]}"),
                "[{\"do\":\"report\",\"form\":\"sca_calcdetailitemprt\",\"app\":\"sca\"}]");
        assertTrue(out.contains("tip: 有必填内容未填写。") && out.contains("report query refused"), out);
    }
}
