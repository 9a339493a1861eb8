/*
 * Plays the enable and initialisation flows of sca_startstdcost for the sca, aca and pct apps,
 * plus the bill list and account refresh, on init-data.json with per-test rows. Each test checks
 * log lines and stored rows. The bill opens with org 100 as its "org" parameter. Closing
 * initialisation writes opening calculation results into the period before the start period, and
 * reopening or disabling is refused or removes them, depending on the data.
 */
package kd.macc.sca.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Store;
import kd.macc.sca.Scripts;

/** Start of standard costing (sca_startstdcost) and WIP opening costs (sca_wipcostinit), played through the runner. */
public class InitTest {

    /**
     * The org parameter is itself JSON text holding a one-element string array, so after
     * unescaping its value is ["100"].
     */
    static final String ORG = "{\"org\":\"[\\\"100\\\"]\"}";
    /**
     * An existing sca bill for org 100 with account 1001 enabled from period 302. %s takes the
     * isinit flag as a bare JSON literal, for example "false".
     */
    public static final String SCA_START = "{\"sca_startstdcost\":[{\"id\":7002,\"billno\":\"SCA-1\",\"appnum\":\"sca\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
            + "\"entryentity\":[{\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1001},\"startperiod\":{\"$ref\":\"bd_period\",\"id\":302},"
            + "\"isenabled\":true,\"isinit\":%s}]}]}";

    /** A group cost account 1002 across legal entities with markups eliminated; org 100's own book in it is 1001. */
    public static final String GROUP = "\"cad_grpcostsetting\":[{\"id\":3001,\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1002},\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
            + "\"grpcostmode\":\"crop\",\"grpcostscen\":\"eliminPrice\",\"entryentity\":[{\"org\":{\"$ref\":\"bos_org\",\"id\":100},\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1001}}]}]";

    /** The shared data with extra rows (entity to rows) and the steps. */
    public static String play(String extra, String steps) {
        // Extra rows come before the steps here, which is the reverse of the argument order in
        // PeriodEndTest.play.
        return Scripts.play(InitTest.class, "init-data.json", extra, steps);
    }

    /**
     * app selects the costing kind and thereby the caption: sca for standard, aca for actual, pct
     * for project costing.
     */
    static String newStart(String app) {
        return "{\"do\":\"new\",\"form\":\"sca_startstdcost\",\"app\":\"" + app + "\",\"params\":" + ORG + "}";
    }

    static List<DynamicObject> results() {
        return Store.rows("sca_calcresult");
    }

    @Test
    void startStdCostEnablesClosesAndReopens() {
        // The clicks are ordered on purpose. Closing before enabling must fail; after enabling it
        // succeeds and writes results, and then the steps undo in reverse order, reopening first
        // and disabling last.
        String out = play(null, "[" + newStart("sca") + ","
                + "{\"do\":\"f7\",\"field\":\"startperiod\",\"row\":0},"
                + "{\"do\":\"focus\",\"entry\":\"entryentity\",\"row\":0},"
                + "{\"do\":\"click\",\"item\":\"bar_closeinit\"},"
                + "{\"do\":\"click\",\"item\":\"bar_enableuse\"},"
                + "{\"do\":\"click\",\"item\":\"bar_closeinit\"},"
                + "{\"do\":\"print\",\"entity\":\"sca_calcresult\"},"
                + "{\"do\":\"click\",\"item\":\"bar_anticloseinit\"},"
                + "{\"do\":\"click\",\"item\":\"bar_antienableuse\"},"
                + "{\"do\":\"print\",\"entity\":\"sca_startstdcost\"}]");
        // caption per app; rows built from the system parameters, without the account aca uses; saved at once
        assertTrue(out.contains("opened sca_startstdcost (new) \"启用标准成本核算\""), out);
        // The new bill is built with two account rows taken from the system parameters and is
        // stored at once.
        assertTrue(out.contains("entryentity=[2 rows], appnum=sca, org=100(ORG1)"), out);
        assertTrue(out.contains("F7 startperiod filters [isadjustperiod = false, periodtype = 1]"), out);
        assertTrue(out.contains("不允许结束初始化，第1行成本账簿未启用。"), out);
        assertTrue(out.contains("success: 启用成功。"), out);
        // closing wrote the opening WIP bill into the period before the start period; reopening removed it
        assertTrue(out.contains("period=301(2024-12), entryentity=[2 rows]"), out);
        // The result row's diff is the period-end amount less the standard amount for the same 10
        // units: 78 - 60 = 18.
        assertTrue(out.contains("pdendqty=10, pdendamount=78, stdqty=10, stdamount=60, diff=18"), out);
        assertTrue(out.contains("success: 反初始化成功。"), out);
        assertEquals(0, results().size());
        assertTrue(out.contains("success: 反启用成功。"), out);
        assertTrue(out.contains("startperiod=302(2025-01), currentperiod=302(2025-01), isenabled=false, isinit=false"), out);
    }

    @Test
    void reopeningIsBlockedByCalculatedResults() {
        // A result already in start period 302 for account 1001 marks the account as calculated,
        // so reopening after closing must be refused.
        String out = play("{\"sca_calcresult\":[{\"id\":9901,\"org\":{\"$ref\":\"bos_org\",\"id\":100},"
                + "\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1001},\"period\":{\"$ref\":\"bd_period\",\"id\":302}}]}",
                "[" + newStart("sca") + ","
                + "{\"do\":\"focus\",\"entry\":\"entryentity\",\"row\":0},"
                + "{\"do\":\"click\",\"item\":\"bar_enableuse\"},"
                + "{\"do\":\"click\",\"item\":\"bar_closeinit\"},"
                + "{\"do\":\"click\",\"item\":\"bar_anticloseinit\"}]");
        assertTrue(out.contains("反初始化失败，第1行成本账簿已经进行了完工产品结算或期末在产品成本计算。"), out);
        // The refused reopening leaves the results in place, including the extra row 9901.
        assertEquals(2, results().size());
    }

    @Test
    void actualCostingNeedsAuditedOpeningBills() {
        // An opening WIP bill for the actual-cost account 1003 with 5 units and 50 in amount, one
        // element and one material line. %s is its billstatus.
        String bill = "{\"id\":9902,\"billno\":\"AWIP-1\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1003},"
                + "\"costcenter\":{\"$ref\":\"bos_costcenter\",\"id\":401},\"costobject\":{\"$ref\":\"cad_costobject\",\"id\":951},\"currency\":{\"$ref\":\"bd_currency\",\"id\":1},"
                + "\"billstatus\":\"%s\",\"initqty\":5,\"initamt\":50,\"yearinputqty\":0,\"yearfinishqty\":0,\"processcostcenter\":0,\"processentryid\":0,"
                + "\"entryentity\":[{\"element\":{\"$ref\":\"cad_element\",\"id\":601},\"subelement\":{\"$ref\":\"cad_subelement\",\"id\":651},\"amount\":50,"
                + "\"yearinputamt\":0,\"yearfinishamt\":0,\"outsourcetype\":\"\",\"subentryentity\":[{\"submateriel\":{\"$ref\":\"bd_material\",\"id\":901},"
                + "\"submatversion\":0,\"subauxpty\":0,\"calckeycol\":0,\"subqty\":5,\"subamount\":50,\"matyearinputqty\":0,\"matyearinputamt\":0,"
                + "\"matyearfinishqty\":0,\"matyearfinishamt\":0}]}]}";
        String steps = "[" + newStart("aca") + ",{\"do\":\"focus\",\"entry\":\"entryentity\",\"row\":0},{\"do\":\"click\",\"item\":\"bar_closeinit\"}]";
        // Status A blocks closing initialisation for actual costing, with a message naming bill
        // AWIP-1.
        String out = play("{\"aca_wipcostinit\":[" + String.format(bill, "A") + "]}", steps);
        assertTrue(out.contains("opened sca_startstdcost (new) \"启用实际成本核算\": sca_startstdcost {id=7001"), out);
        assertTrue(out.contains("不能结束初始化，单据编号AWIP-1在产品成本初始化单据未审核。"), out);

        // The same bill at status C passes. Its amount becomes the opening result in period 301,
        // the period before start period 302.
        out = play("{\"aca_wipcostinit\":[" + String.format(bill, "C") + "]}", steps);
        assertTrue(out.contains("success: 结束初始化成功。"), out);
        DynamicObject result = Store.rows("aca_calcresult").get(0);
        assertEquals(301L, result.getLong("period.id"));
        // compareTo is used because BigDecimal.equals also compares scale, so 50 and 50.00 would
        // not be equal.
        assertEquals(0, new BigDecimal("50").compareTo(result.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("pdendamount")));
    }

    @Test
    void projectCostingEnablesOneAccountAndRecordsItsPeriod() {
        // Project costing allows one enabled account per org. Enabling row 0 records its period,
        // enabling row 1 is refused, and disabling row 0 removes the record.
        String out = play(null, "[" + newStart("pct") + ","
                + "{\"do\":\"focus\",\"entry\":\"entryentity\",\"row\":0},"
                + "{\"do\":\"click\",\"item\":\"bar_enableuse\"},"
                + "{\"do\":\"print\",\"entity\":\"pct_costaccountperiod\"},"
                + "{\"do\":\"focus\",\"entry\":\"entryentity\",\"row\":1},"
                + "{\"do\":\"click\",\"item\":\"bar_enableuse\"},"
                + "{\"do\":\"focus\",\"entry\":\"entryentity\",\"row\":0},"
                + "{\"do\":\"click\",\"item\":\"bar_antienableuse\"}]");
        assertTrue(out.contains("opened sca_startstdcost (new) \"启用项目成本核算\""), out);
        assertTrue(out.contains("pct_costaccountperiod: 1 row(s)"), out);
        assertTrue(out.contains("costaccount=1001, period=302"), out);
        // The second account of the same org is refused once row 0 is enabled under project
        // costing.
        assertTrue(out.contains("启用失败，第2行成本账簿不允许启用，项目成本下同一组织仅允许启用一个成本账簿。"), out);
        assertTrue(out.contains("success: 反启用成功。"), out);
        // enabling recorded the account's period for project costing, disabling removed it
        assertEquals(0, Store.rows("pct_costaccountperiod").size());
        // After disabling, the log shows the start period field of row 0 enabled again.
        assertTrue(out.contains("enable true row 0: startperiod"), out);
    }

    @Test
    void enablingWithAnEnabledRowSelectedKeepsThatRowsPeriods() {
        // Row 0 (account 1001) is not yet enabled. Row 1 (account 1002) is already enabled from
        // period 302, with 302 as its current period.
        String bill = "{\"sca_startstdcost\":[{\"id\":7002,\"billno\":\"SCA-1\",\"appnum\":\"sca\",\"org\":{\"$ref\":\"bos_org\",\"id\":100},\"entryentity\":["
                + "{\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1001},\"isenabled\":false,\"isinit\":false},"
                + "{\"costaccount\":{\"$ref\":\"cal_bd_costaccount\",\"id\":1002},\"startperiod\":{\"$ref\":\"bd_period\",\"id\":302},"
                + "\"currentperiod\":{\"$ref\":\"bd_period\",\"id\":302},\"isenabled\":true,\"isinit\":false}]}]}";
        // Both rows are selected, so one enable click succeeds for row 0 and is refused for row 1.
        String out = play(bill, "[" + newStart("sca") + ",{\"do\":\"focus\",\"entry\":\"entryentity\",\"row\":0,\"rows\":[0,1]},"
                + "{\"do\":\"click\",\"item\":\"bar_enableuse\"}]");
        assertTrue(out.contains("success: 启用成功。") && out.contains("启用失败，第2行成本账簿已启用标准成本核算。"), out);
        // the enabled row keeps its start period though its account's current period (303) has moved on
        DynamicObjectCollection rows = Store.row("sca_startstdcost", 7002L).getDynamicObjectCollection("entryentity");
        assertEquals(302L, rows.get(0).getLong("startperiod.id"));
        assertEquals(302L, rows.get(1).getLong("startperiod.id"));
    }

    @Test
    void startListHidesNewAndShowsCurrentPeriods() {
        // The list is opened first, then a new bill and back, then a new bill again with a refresh
        // of the account rows.
        String out = play(String.format(SCA_START, "false"), "[{\"do\":\"list\",\"form\":\"sca_startstdcost\",\"app\":\"sca\"},"
                + "{\"do\":\"new\",\"form\":\"sca_startstdcost\",\"app\":\"sca\",\"params\":" + ORG + "},{\"do\":\"back\"},"
                + "{\"do\":\"new\",\"form\":\"sca_startstdcost\",\"app\":\"sca\",\"params\":" + ORG + "},"
                + "{\"do\":\"click\",\"item\":\"refreshcostaccount\"}]");
        // the other app's account is left out of the list; the org has its bill, so "new" is hidden
        assertTrue(out.contains("list sca_startstdcost filters [appnum in [sca,  ], entryentity.costaccount.id not in [1003], org.id in [100]]: 1 row(s)"), out);
        // The log's "visible false: tblnew" shows the new button hidden, because org 100 already
        // has bill 7002.
        assertTrue(out.contains("visible false: tblnew"), out);
        assertTrue(out.contains("entryentity.costaccount=1001(CA1), entryentity.startperiod=302(2025-01), currentperiod.name=2025 period 1"), out);
        // a new bill for the org opens the existing one; refreshing adds the missing account and saves
        assertTrue(out.contains("opened sca_startstdcost (new) \"启用标准成本核算\": sca_startstdcost {id=7002"), out);
        assertTrue(out.contains("success: 刷新成本账簿成功。"), out);
        // The refresh added the missing account, so the stored bill now has two entry rows instead
        // of one.
        assertEquals(2, Store.row("sca_startstdcost", 7002L).getDynamicObjectCollection("entryentity").size());
    }
}
