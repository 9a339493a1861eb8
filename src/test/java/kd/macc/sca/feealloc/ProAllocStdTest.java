/*
 * Exercises the production allocation standard form (sca_proallocstd) by playing steps against
 * proallocstd.json through MfgFeeAllocStdTest.play and matching expected lines in the transcript.
 * The tests cover the cost-account choice, cost-driver rules on the cost-centre and sub-element
 * entries, creating a bill from the list under org permissions, and force delete with its
 * confirmation and log. A null step argument runs the data file without its own step list.
 */
package kd.macc.sca.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** sca_proallocstd through the runner, on proallocstd.json. */
class ProAllocStdTest {

    @Test
    void costAccountCheckConfirmAndAssemblyRule() throws IOException {
        // The default run both fails and succeeds at saving, so the assertions below check for
        // messages from different points in that run.
        String out = MfgFeeAllocStdTest.play("proallocstd.json", null);
        // the cost account used by effective bill PA-001 is not offered and blocks the save (number quoted once)
        assertTrue(out.contains("F7 costaccount offers cal_bd_costaccount: [10(CA01)]"), out);
        // The message quotes the bill number once, which this check pins by matching the whole
        // sentence.
        assertTrue(out.contains("tip: 该成本账簿已经被单据编号为“PA-001”使用，无法新增。"), out);
        // Changing the cost account asks for confirmation first, because unsaved standards are
        // cleared.
        assertTrue(out.contains("confirm [costaccount]: 切换成本账簿，会清空当前未保存的分配标准"), out);
        // value 3 on one material sub-element only fails; on all of them it saves, element and diff driver filled
        assertTrue(out.contains("成本子要素“原材料”已设置了“按组件清单计算”，则其它物料属性的成本子要素需要使用同一规则。"), out);
        assertTrue(out.contains("operation save: success"), out);
        // Setting cost driver 1 on the row also fills the difference-calculation driver with the
        // same value.
        assertTrue(out.contains("costcenter=202(CC-WO), costdriver=1, diffcalccostdriver=1"), out);
        // The element 901 is filled from sub-element 501, and the detail value 3 is copied to the
        // difference detail.
        assertTrue(out.contains("subelement=501(SE01), element=901(E01), diffcalccdriverdetail=3, costdriverdetail=3"), out);
    }

    @Test
    void assemblyNeedsWorkOrderCentreAndMaterialCountNeedsMaterial() throws IOException {
        // The bill is opened with org 100 and cost account 10 as parameters. Row 0 gets centre 205
        // with driver 1. Sub-element 503 gets detail 3 and then 4, to hit both rules. A second
        // allocation row repeats centre 205 before saving.
        String out = MfgFeeAllocStdTest.play("proallocstd.json", "["
                + "{'do':'new','form':'sca_proallocstd','app':'sca','params':{'orgId':100,'costaccount':10}},"
                + "{'do':'addrow','entry':'allocentry'},{'do':'set','field':'costcenter','value':205,'row':0},"
                + "{'do':'set','field':'costdriver','value':'1','row':0},"
                + "{'do':'addrow','entry':'productsubentry'},{'do':'set','field':'subelement','value':503,'row':0},"
                + "{'do':'set','field':'costdriverdetail','value':'3','row':0},"
                + "{'do':'set','field':'costdriverdetail','value':'4','row':0},"
                + "{'do':'addrow','entry':'allocentry'},{'do':'set','field':'costcenter','value':205,'row':1},"
                + "{'do':'click','item':'bar_save'}]");
        // Detail 3 is refused because centre 205's calculation method is not work-order costing.
        assertTrue(out.contains("error: 成本中心“品种车间”成本计算方法不为“工单成本”，不能选择“按组件清单计算”。"), out);
        // Detail 4 is refused because sub-element 503's attribute is not material.
        assertTrue(out.contains("error: 成本子要素明细第1行成本子要素,属性不为物料,不能选择在产成本按材料盘点计算。"), out);
        // The duplicate check reports the row number of the second occurrence, row 2.
        assertTrue(out.contains("保存失败。第2行不能设置重复的成本中心。"), out);
    }

    @Test
    void newFromTheListNeedsAPermittedOrg() throws IOException {
        // The same steps run twice, once with the default permissions and once with a restricting
        // row added.
        String steps = "[{'do':'list','form':'sca_proallocstd','app':'sca'},{'do':'click','item':'tblnew'}]";
        String out = MfgFeeAllocStdTest.play("proallocstd.json", steps);
        // The new bill starts unaudited (A), with an empty allocation entry and org 100 as its
        // default.
        assertTrue(out.contains("opened sca_proallocstd (new): sca_proallocstd {billstatus=A, allocentry=[0 rows], org=100(ORG1)"), out);
        // The extra perm_userorg row gives user 1 only org 999. Because that org is not org 100,
        // no permitted accounting org is left.
        out = MfgFeeAllocStdTest.play("proallocstd.json", "'perm_userorg':[{'id':1,'user':1,'org':999}]", steps);
        // The error must be directly followed by the cancelled click, proving the new form was
        // never opened.
        assertTrue(out.contains("error: 核算组织为空不能执行新增操作。\n  click cancelled"), out);
    }

    @Test
    void forceDeleteConfirmsLogsAndDeletes() throws IOException {
        // Bill 851 is selected and force delete is clicked twice: the first is answered Cancel and
        // the store printed, the second answered Yes and the store and bos_log printed.
        String out = MfgFeeAllocStdTest.play("proallocstd.json", "["
                + "{'do':'list','form':'sca_proallocstd','app':'sca'},{'do':'select','ids':[851]},"
                + "{'do':'click','item':'forcedel'},{'do':'answer','result':'Cancel'},{'do':'print','entity':'sca_proallocstd'},"
                + "{'do':'click','item':'forcedel'},{'do':'answer','result':'Yes'},"
                + "{'do':'print','entity':'sca_proallocstd'},{'do':'print','entity':'bos_log'}]");
        // The confirmation warns that force deletion can break continuity of effective periods.
        assertTrue(out.contains("confirm [forcedel]: 强制删除可能会导致有效期间不连续，是否继续？"), out);
        // cancelled: the audited bill stays; confirmed: it is gone, logged, and the list refreshed
        assertTrue(out.contains("sca_proallocstd: 1 row(s)") && out.contains("sca_proallocstd: 0 row(s)"), out);
        // The log row records the bill number and the app and object it was deleted from.
        assertTrue(out.contains("bos_log {opname=强制删除, opdescription=单据编号PA-001强制删除成功。, bizobj=sca_proallocstd, bizapp=sca"), out);
        // The list refresh after deletion uses the org and effective-status filters and finds no
        // rows left.
        assertTrue(out.contains("filters [org.id in [100], effectstatus in [1]]: 0 row(s)"), out);
    }
}
