/*
 * Plays the difference allocation check report on diffcheck.json and checks its default filter,
 * columns and rows in the printed output. Each row sets the allocated amount against the
 * calculated one, and checkamount is allocamount minus calcamount. The filter options decide which
 * dimension columns appear, whether unallocated or zero-difference rows are kept, and whether rows
 * are split by difference type.
 */
package kd.macc.sca.report.restore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.Scripts;

/** Difference allocation check report (sca_diffalloccheckrpt), played through the runner. */
public class DiffCheckReportTest {

    /**
     * Common start of the rows for CC01's CO-01; the unallocated row has neither field.
     */
    private static final String ROW = "sca_diffalloccheckrpt {costcenter=301(CC01), product=61(CO-01), ";

    private static String play(String steps) {
        return Scripts.play(DiffCheckReportTest.class, "diffcheck.json", null, steps);
    }

    /**
     * Builds one report step with the given filter JSON; {} keeps the defaults.
     */
    private static String report(String filter) {
        return "{\"do\":\"report\",\"form\":\"sca_diffalloccheckrpt\",\"app\":\"sca\",\"filter\":" + filter + "}";
    }

    @Test
    public void defaultsAndQuery() {
        String out = play("[" + report("{}") + ",{\"do\":\"model\"}]");
        assertTrue(out.contains("muldisplaymodel=,material,") && out.contains("forg=100(Z01), costacc=21(CA01), currency=1(CNY), headperiod=202403(2024-03)"), out);
        assertTrue(out.contains("enable false: currency"), out);
        assertTrue(out.contains("report sca_diffalloccheckrpt: 3 row(s), columns [costcenter, product, material, difftype, allocamount, calcamount, checkamount]"), out);
        assertTrue(out.contains(ROW + "material=51(M01), allocamount=15, calcamount=15, checkamount=0}"), out);
        // checkamount is 15 - 15 = 0 for M01 and 7 - 6 = 1 for M02.
        assertTrue(out.contains(ROW + "material=52(M02), allocamount=7, calcamount=6, checkamount=1}"), out);
        // the unallocated difference and the other period's results stay out
        assertFalse(out.contains("M03") || out.contains("50"), out);
    }

    @Test
    public void dimensionColumnsFollowTheDisplayModelWhichKeepsMaterial() {
        String out = play("[" + report("{\"muldisplaymodel\":\",lot,\"}") + ",{\"do\":\"model\"}]");
        // material is appended to the chosen ",lot,", so material stays a column and comes before
        // lot.
        assertTrue(out.contains("muldisplaymodel=,lot,material,"), out);
        assertTrue(out.contains("columns [costcenter, product, material, lot, difftype, allocamount, calcamount, checkamount]"), out);
        // With lot as a dimension, M01 splits in two: the allocated 10 sits on lot L1 and the
        // calculated 15 on no lot, giving checks of 10 - 0 = 10 and 0 - 15 = -15.
        assertTrue(out.contains(ROW + "material=51(M01), lot=L1, allocamount=10, calcamount=0, checkamount=10}"), out);
        assertTrue(out.contains(ROW + "material=51(M01), allocamount=0, calcamount=15, checkamount=-15}"), out);
    }

    @Test
    public void unallocatedAndDifferencesOnly() {
        String out = play("[" + report("{\"displayunallocdiff\":true,\"showdiffonly\":true}") + "]");
        // M03's unallocated row is added, and M01 drops out because its check is 0.
        assertTrue(out.contains("report sca_diffalloccheckrpt: 2 row(s)"), out);
        assertTrue(out.contains("sca_diffalloccheckrpt {material=53(M03), allocamount=9, calcamount=0, checkamount=9}"), out);
        assertTrue(out.contains(ROW + "material=52(M02), allocamount=7"), out);
    }

    @Test
    public void differenceDetailByChosenTypes() {
        // Turning on showdiffdetail enables the difftypes field; ",2," keeps type 2 only, which
        // leaves M02's row.
        String out = play("[" + report("{\"showdiffdetail\":true,\"difftypes\":\",2,\"}") + "]");
        assertTrue(out.contains("enable true: difftypes"), out);
        assertTrue(out.contains("report sca_diffalloccheckrpt: 1 row(s)"), out);
        assertTrue(out.contains(ROW + "material=52(M02), difftype=2, allocamount=7, calcamount=6, checkamount=1}"), out);
    }

    @Test
    public void f7FiltersAndRequiredFilters() {
        String out = play("[" + report("{\"headperiod\":null}") + ",{\"do\":\"f7\",\"field\":\"costacc\"},{\"do\":\"f7\",\"field\":\"headperiod\"},"
                + "{\"do\":\"f7\",\"field\":\"costcenter\"},{\"do\":\"set\",\"field\":\"forg\",\"value\":null},{\"do\":\"f7\",\"field\":\"costacc\"}]");
        // headperiod is cleared, so the query is refused.
        assertTrue(out.contains("tip: 有必填内容未填写。") && out.contains("report query refused"), out);
        assertTrue(out.contains("F7 costacc offers cal_bd_costaccount: [21(CA01)]"), out);
        assertTrue(out.contains("F7 headperiod filters [periodtype = 1]"), out);
        // This report's cost centre list compares orgduty itself, unlike the detail item report,
        // which compares orgduty.number.
        assertTrue(out.contains("F7 costcenter filters [accountorg = 100, orgduty = 4]"), out);
        assertTrue(out.contains("tip: 请先选择核算组织。") && out.contains("F7 costacc cancelled"), out);
    }
}
