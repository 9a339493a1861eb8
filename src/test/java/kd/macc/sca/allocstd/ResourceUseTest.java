/*
 * Drives the resource usage bill through DriverScripts.play and checks two things: substrings of
 * the printed output and the rows found in Store afterwards. Each test passes its own row
 * fragments on top of the shared data file to set up its case. LIST and NEW are step prefixes that
 * end in a comma, so further steps can be appended directly. bill finds a stored bill by its
 * number.
 */
package kd.macc.sca.allocstd;

import static kd.macc.sca.allocstd.DriverScripts.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** Resource usage collection (sca_resourceuse): bill, list, save, import and audit. */
class ResourceUseTest {

    /**
     * The trailing comma lets further steps follow directly in the concatenated step string.
     */
    private static final String LIST = "{'do':'list','form':'sca_resourceuse','app':'sca'},";
    /**
     * Searching the list for cost centre 301 before new is what gives the new bill costcenter=301
     * and, through it, org 100 (see the first test).
     */
    private static final String NEW = LIST + "{'do':'search','values':{'costcenter.id':[301]}},{'do':'new'},";

    /**
     * Returns the first bill with that number, or null. Tests therefore use assertNull to show
     * that a bill was not saved.
     */
    private static DynamicObject bill(String billno) {
        return Store.rows("sca_resourceuse").stream().filter(b -> billno.equals(b.getString("billno"))).findFirst().orElse(null);
    }

    @Test
    void newBillFromTheListLocksOrgAndCostCentreAndTakesTheDefaultWorkCentre() {
        // Back and open add the opened bill 60 to the same output, so a single run shows both the
        // new bill and the form's visibility settings.
        String out = play(NEW + "{'do':'back'},{'do':'open','id':60}");
        // Output lines are indented by two spaces, so this checks that org and cost centre are
        // disabled on consecutive lines.
        assertTrue(out.contains("enable false: org\n  enable false: costcenter"), out);
        assertTrue(out.contains("sca_resourceuse {billstatus=A, entryentity=[0 rows], org=100(ORG1), costcenter=301(CC-B), workcenter=1900(WC1), "
                + "costaccount=10(CA1), appnum=sca}"), out);
        // opening hides the process fields and the new button of the sca app
        assertTrue(out.contains("visible false: processseq,operationno,processentryid"), out);
        assertTrue(out.contains("visible false: bar_new"), out);
        // the list freezes its key columns and hides the cost account and, for a single-factory org, the plant
        assertTrue(out.contains("columns [billno (frozen), costcenter.number (frozen), costcenter.name (frozen), resource.name (frozen), "
                + "bizdate, pricedate], hidden [manuorg.number, manuorg.name, costaccount.name]"), out);
    }

    @Test
    void f7FiltersNarrowTheChoices() {
        // The first new is opened without the list, so no cost centre or org is set and the F7s
        // are refused or filtered. The second new comes through NEW with cost centre 301, and
        // manuorg is then set to 110 before the work centre F7 is opened again.
        String out = play("{'do':'new','form':'sca_resourceuse','app':'sca'},{'do':'f7','field':'costobject'},{'do':'f7','field':'costcenter'},"
                + "{'do':'back'}," + NEW + "{'do':'f7','field':'costobject'},{'do':'f7','field':'workcenter'},{'do':'f7','field':'route'},"
                + "{'do':'set','field':'manuorg','value':110},{'do':'f7','field':'workcenter'},{'do':'back'},{'do':'f7','field':'manuorg.id'}",
                // the work centre of factory 110 is assigned to the accounting org
                "'mpdm_workcentre':[{'id':1900,'number':'WC1','name':'Turning','createorg':{'$ref':'bos_org','id':110}}]",
                "'basedata_assign':[{'id':1,'entity':'mpdm_workcentre','data':1900,'org':{'$ref':'bos_org','id':100}}]");
        assertTrue(out.contains("tip: 先确认成本中心后再选择成本核算对象。\n  F7 costobject cancelled"), out);
        assertTrue(out.contains("tip: 请先选择核算组织。\n  F7 costcenter filters [orgduty = 4]"), out);
        // CO2 is booked after the current period
        assertTrue(out.contains("F7 costobject offers cad_costobject: [800(CO1)]"), out);
        assertTrue(out.contains("F7 workcenter offers mpdm_workcentre: [1900(WC1)]"), out);
        // After manuorg becomes 110, the work centre filter ends with createorg = 110 and still
        // offers 1900, because 1900 belongs to 110.
        assertTrue(out.contains("createorg = 110]\n  F7 workcenter offers mpdm_workcentre: [1900(WC1)]"), out);
        // The route filter accepts routes created by either the accounting org or its factory, or
        // with no creator.
        assertTrue(out.contains("F7 route filters [(createorg in [100, 110] OR (createorg is null)), status = 'C', enable = true"), out);
        // the list's production orgs: those of the cached accounting org
        assertTrue(out.contains("filter F7 manuorg.id filters [id in [100, 110], id in [100, 110]]"), out);
        // Any exception raised during the steps shows up in the output, so this guards all the F7
        // steps above.
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void fieldChangesFillTheOrgTheRowsAndTheWorkHourUnit() {
        // The row added before costcenter is set is cleared by that change. The cost object then
        // goes on the new row 0, and row 1 is added afterwards.
        String out = play("{'do':'new','form':'sca_resourceuse','app':'sca'},{'do':'addrow','entry':'entryentity'},"
                + "{'do':'set','field':'costcenter','value':301},{'do':'set','field':'costobject','value':800,'row':0},"
                + "{'do':'addrow','entry':'entryentity'},{'do':'set','field':'facthour','value':2,'row':1},{'do':'model'}");
        // The output echoes each step with double quotes, so cutting at the last model step keeps
        // earlier output from matching.
        String model = out.substring(out.lastIndexOf("{\"do\":\"model\"}"));
        assertTrue(model.contains("org=100(ORG1)") && model.contains("workcenter=1900(WC1)"), model);
        // the cost centre cleared the rows and began a new one
        assertTrue(model.contains("entryentity=[2 rows]"), model);
        // Material 900 was never set; it is filled in from cost object 800.
        assertTrue(model.contains("entryentity {seq=1, costobject=800(CO1), material=900(P1)"), model);
        assertTrue(model.contains("workhour=10(h)}"), model);
        // Row 1 received only facthour 2, yet it still carries the default work hour unit 10(h).
        assertTrue(model.contains("facthour=2, workhour=10(h)}"), model);
    }

    @Test
    void theSourceBillOpensFromTheBill() {
        // Bill 60 has process report 1800 as its source, so search-up opens it. The unsaved new
        // bill has no source, so it only shows a tip.
        String out = play("{'do':'open','form':'sca_resourceuse','app':'sca','id':60},{'do':'click','item':'bar_searchup'},"
                + "{'do':'new','form':'sca_resourceuse','app':'sca'},{'do':'click','item':'bar_searchup'}");
        assertTrue(out.contains("form shown: sfc_processreportbill id=1800"), out);
        assertTrue(out.contains("tip: 该单据不是从内部系统导入，不能上查。"), out);
    }

    @Test
    void importStampsTheAppAndTheBookDate() {
        // The second new gives no app, so its import is refused with the tip checked below. The
        // first import copies bizdate 2026-12-12 into bookdate.
        String out = play("{'do':'new','form':'sca_resourceuse','app':'sca'},{'do':'import','data':{'billno':'X3','bizdate':'2026-12-12'}},"
                + "{'do':'model'},{'do':'new','form':'sca_resourceuse'},{'do':'import','data':{'billno':'X4'}}");
        // Picks the printed model line of bill X3. orElse("") turns a missing line into a failed
        // assertion that shows the full output, not a NullPointerException.
        String model = java.util.Arrays.stream(out.split("\n")).filter(l -> l.startsWith("  sca_resourceuse {") && l.contains("billno=X3"))
                .findFirst().orElse("");
        assertTrue(model.contains("appnum=sca") && model.contains("bookdate=2026-12-12"), out);
        assertTrue(out.contains("tip: 未获取到应用标识，请重新导入。"), out);
    }

    @Test
    void systemImportBuildsBillsFromProcessReportsAndOffersTheCollectionReport() {
        // Close ends the import, Yes answers the confirm that asks about the report, and colreport
        // opens the report from the list.
        String out = play(LIST + "{'do':'click','item':'sysimport'},{'do':'close'},{'do':'answer','result':'Yes'},{'do':'click','item':'colreport'}");
        // report 1800 is in bill 60 already
        assertTrue(out.contains("confirm [showReport]: 导入成功1条，跳过1条，是否查看归集报告？"), out);
        // The collection report is shown twice, once by id and once by app, org and object, and
        // both forms are checked.
        assertTrue(out.contains("form shown: cad_colreport {id="), out);
        assertTrue(out.contains("form shown: cad_colreport {appnum=sca, org=100, colobj=resourceuse}"), out);
        DynamicObject imported = bill("RU-1801");
        assertEquals(1801L, imported.getLong("srcbillid"));
        // The 1.5 hours on the new bill come from process report 1801.
        assertEquals("1.5", imported.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("facthour").toPlainString());
        // Both ways of showing the report use the same stored report; only one is saved.
        assertEquals(1, Store.rows("cad_colreport").size());
    }

    @Test
    void importWithCoverNeedsTheAddPermissionAndRebuildsUnauditedBills() {
        // The perm_deny row takes one permission item away from user 1 on this form. The import
        // stops with an error and saves nothing.
        String out = play(LIST + "{'do':'click','item':'sysimportcover'},{'do':'close'}",
                "'perm_deny':[{'id':1,'user':1,'entity':'sca_resourceuse','permitem':'47156aff000000ac'}]");
        assertTrue(out.contains("error: 无“资源耗用量归集”的“新增”权限，请联系管理员。"), out);
        assertNull(bill("RU-1801"));
        // Run again without the deny row, the cover import rebuilds both reports.
        out = play(LIST + "{'do':'click','item':'sysimportcover'},{'do':'close'}");
        // the submitted bill 60 of report 1800 is built again, where the plain import skips it
        assertTrue(out.contains("导入成功2条，跳过0条"), out);
        assertEquals(1800L, bill("RU-1800").getLong("srcbillid"));
    }

    @Test
    void saveChecksSequenceBookDateAndWorkHourUnitOfEveryRow() {
        // Row 0 gets cost object 801 and row 1 gets facthour 1 with no work hour unit. Each row
        // breaks one save check.
        String rows = "{'do':'set','field':'resource','value':1600},{'do':'set','field':'bizdate','value':'2026-12-10'},"
                + "{'do':'addrow','entry':'entryentity'},{'do':'set','field':'costobject','value':801,'row':0},"
                + "{'do':'set','field':'facthour','value':2,'row':0},{'do':'addrow','entry':'entryentity'},"
                + "{'do':'set','field':'facthour','value':1,'row':1},{'do':'set','field':'workhour','value':null,'row':1},";
        // The first save fails with process sequence 00000 and operation number 12345. The steps
        // then put in valid values, cost object 800 and unit 10 before saving again as RU70.
        String out = play(NEW + rows + "{'do':'set','field':'processseq','value':'00000'},{'do':'set','field':'operationno','value':'12345'},"
                + "{'do':'click','item':'bar_save'},{'do':'set','field':'processseq','value':'10'},{'do':'set','field':'operationno','value':'0020'},"
                + "{'do':'set','field':'costobject','value':800,'row':0},{'do':'set','field':'workhour','value':10,'row':1},"
                + "{'do':'set','field':'billno','value':'RU70'},{'do':'click','item':'bar_save'}");
        assertTrue(out.contains("- 序列号【00000】不合法，请输入4位或4位以内的正整数。"), out);
        assertTrue(out.contains("- 工序号“12345”不合法，请输入4位或4位以内的正整数。"), out);
        assertTrue(out.contains("- 导入失败，成本核算对象记账日期大于当前期间结束日期。"), out);
        // a row without a cost object is checked too
        assertTrue(out.contains("- 保存失败，明细信息第2行，录入了实际工时，工时单位不能为空。"), out);
        // Only the second save succeeds; the first one printed the four errors above.
        assertTrue(out.contains("operation save: success"), out);
        // The price date of the saved bill is taken from its bizdate 2026-12-10.
        assertEquals("2026-12-10", kd.bos.standin.Values.text(bill("RU70").getDate("pricedate")));
    }

    @Test
    void excelRowsAreCheckedAgainstPermittedProductionOrgsAndFilledFromTheCostObject() {
        // %s is filled with the bill number and the production org number, so the two bills differ
        // only in those two values.
        String row = "{'billno':'%s','org':{'number':'ORG1'},'costaccount':{'number':'CA1'},'manuorg':{'number':'%s'},'costcenter':{'number':'CC-B'},"
                + "'resource':{'number':'RS1'},'bizdate':'2026-12-11','bookdate':'2026-12-11','appnum':'sca',"
                + "'entryentity':[{'costobject':{'number':'CO1'},'material':{'number':'P2'},'facthour':1,'workhour':{'number':'h'}}]}";
        // X1 uses factory FAC1. X2 uses ORG9, a factory org (id 120) added only for this test,
        // which the checks reject.
        String out = play("{'do':'batchimport','form':'sca_resourceuse','bills':[" + String.format(row, "X1", "FAC1") + ","
                + String.format(row, "X2", "ORG9") + "]}", "'bos_org':[{'id':120,'number':'ORG9','name':'Other factory','orgfunctions':'04'}]");
        assertTrue(out.contains("source=EXCEL"), out);
        assertTrue(out.contains("- 导入失败，生产组织与核算组织没有委托关系，不能导入。"), out);
        assertNull(bill("X2"));
        List<DynamicObject> rows = bill("X1").getDynamicObjectCollection("entryentity");
        // The file gives material P2, but the row keeps 900, the material of cost object CO1.
        assertEquals(900L, rows.get(0).getLong("material.id"));
    }

    @Test
    void auditBooksResourceAbsorbBillsPricedByThePriceRules() {
        // The print step lists the resource absorb bills that the audit created.
        String out = play("{'do':'open','form':'sca_resourceuse','app':'sca','id':60},{'do':'click','item':'bar_audit'},"
                + "{'do':'print','entity':'sca_resourceabsorb'}");
        assertTrue(out.contains("operation audit: success"), out);
        DynamicObject absorb = Store.rows("sca_resourceabsorb").get(0);
        // The absorb bill takes the usage bill number RU60 with "-1" appended.
        assertEquals("RU60-1", absorb.getString("billno"));
        assertEquals("C", absorb.getString("billstatus"));
        DynamicObject cost = absorb.getDynamicObjectCollection("entryentity").get(0);
        // 2 hours are 120 minutes at 0.5
        assertEquals("120", cost.getBigDecimal("qty").stripTrailingZeros().toPlainString());
        assertEquals("60", cost.getBigDecimal("amount").stripTrailingZeros().toPlainString());
    }

    @Test
    void auditOfAGroupBookWhoseOrgHasNoCostTypeBooksTheMainBookOnly() {
        // bill 60 with a group book of factory 110, whose org has no cost account
        String out = play("{'do':'open','form':'sca_resourceuse','app':'sca','id':60},{'do':'click','item':'bar_audit'}",
                "'sca_resourceuse':[{'id':60,'billno':'RU60','org':{'$ref':'bos_org','id':100},'costaccount':{'$ref':'cal_bd_costaccount','id':10},"
                + "'grporg':{'$ref':'bos_org','id':110},'grpcostacccount':{'$ref':'cal_bd_costaccount','id':10},'costcenter':{'$ref':'bos_costcenter','id':301},"
                + "'resource':{'$ref':'cad_resource','id':1600},'bookdate':'2026-12-05','appnum':'sca','billstatus':'B','entryentity':[{'id':61,"
                + "'costobject':{'$ref':'cad_costobject','id':800},'facthour':2,'workhour':{'$ref':'bd_measureunits','id':10}}]}]");
        // Bill 60 is replaced as submitted (billstatus B) with a group book of org 110. The audit
        // still succeeds and creates exactly one absorb bill.
        assertFalse(out.contains("exception"), out);
        assertTrue(out.contains("operation audit: success"), out);
        assertEquals(1, Store.rows("sca_resourceabsorb").size());
    }

    @Test
    void auditWithoutAPriceFails() {
        // Price 1740 is replaced by a row with billstatus A, so resource 1600 has no usable price
        // for cost type 1700.
        String out = play("{'do':'open','form':'sca_resourceuse','app':'sca','id':60},{'do':'click','item':'bar_audit'}",
                "'cad_resourceprice':[{'id':1740,'costtype':{'$ref':'cad_costtype','id':1700},'resource':{'$ref':'cad_resource','id':1600},'billstatus':'A'}]");
        assertTrue(out.contains("- 当前单据对应的资源未维护资源标准费用价目表，审核失败。"), out);
        // A failed audit creates no absorb bill.
        assertTrue(Store.rows("sca_resourceabsorb").isEmpty());
    }
}
