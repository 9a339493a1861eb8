/*
 * Plays the material allocation features of the sca and aca apps through Scripts.play and checks
 * the results. Each test loads matalloc-data.json, may add rows per entity, and plays a list of UI
 * steps such as 'new', 'set', 'op', 'click', 'list' and 'report', then gets back the runner's text
 * output. Assertions look for exact lines in that output (messages, printed models, F7 offers,
 * list filters) and read stored rows through Store. alloc finds the allocation made from a given
 * usage-collection entry. Within a test the order of steps matters, because each step acts on the
 * form or list the previous one left open.
 */
package kd.macc.sca.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.macc.sca.Scripts;

/** Material allocation: standards, usage collection, allocation and its report, played through the runner. */
class MatAllocTest {

    /** The shared data with extra rows (entity to rows) and the steps. */
    static String play(String extra, String steps) {
        // Several tests pass null for extra, so only the shared resource's rows are loaded. The
        // returned text is what every assertion searches, and each assertion also uses it as its
        // failure message.
        return Scripts.play(MatAllocTest.class, "matalloc-data.json", extra, steps);
    }

    /**
     * Scans every stored sca_matalloc row and returns the first whose matcollect equals the given
     * usage-collection entry id, or null when none matches. Callers read from the result directly,
     * so a missing allocation makes the next call throw and the test fails there.
     */
    static DynamicObject alloc(long matCollectEntry) {
        for (DynamicObject row : Store.rows("sca_matalloc")) {
            if (row.getLong("matcollect") == matCollectEntry) {
                return row;
            }
        }
        return null;
    }

    /**
     * Rejects each invalid row in turn, then saves a valid one. Account 12 is offered by no F7.
     * The first save has both material 501 and material class 701, so it is refused as the two may
     * not both be entered. With the class cleared and account 10, the row collides with the
     * standard in STD-1. Material 502 then needs an auxiliary property. Once auxpty is set, the
     * last save goes through.
     */
    @Test
    void standardFormAndSaveRules() {
        // CA12 is a started group account with elimination price, CA13 is not started
        String out = play(("{'cal_bd_costaccount': [{'id': 12, 'number': 'CA12', 'calorg': {'$ref': 'bos_org', 'id': 100}}, {'id': 13, 'number': 'CA13', 'calorg': {'$ref': 'bos_org', 'id': 100}}],"
                + " 'sca_startstdcost': [{'id': 3, 'org': {'$ref': 'bos_org', 'id': 100}, 'appnum': 'sca', 'entryentity': [{'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 12}, 'isenabled': true}]}],"
                + " 'cad_grpcostsetting': [{'id': 1, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 12}, 'grpcostmode': 'group', 'grpcostscen': 'eliminPrice'}]}").replace('\'', '"'), "["
                + "{'do':'new','form':'sca_matallocstd','app':'sca','params':{'orgId':'100'}},"
                + "{'do':'f7','field':'costcenter'},{'do':'f7','field':'costaccount'},"
                + "{'do':'set','field':'costaccount','value':11},"
                + "{'do':'addrow','entry':'allocentry'},{'do':'op','key':'newentry'},"
                + "{'do':'set','field':'costcenter','value':301,'row':0},"
                + "{'do':'set','field':'bmaterial','value':501,'row':0},"
                + "{'do':'set','field':'materialgroup','value':701,'row':0},"
                + "{'do':'set','field':'costdriver','value':901,'row':0},"
                + "{'do':'op','key':'save'},"
                + "{'do':'set','field':'materialgroup','value':null,'row':0},"
                + "{'do':'set','field':'costaccount','value':10},"
                + "{'do':'op','key':'save'},"
                + "{'do':'set','field':'bmaterial','value':502,'row':0},"
                + "{'do':'op','key':'save'},"
                + "{'do':'set','field':'auxpty','value':1,'row':0},"
                + "{'do':'op','key':'save'}]".replace('\'', '"'));
        // Accepts appnum sca printed either as JSON or as a map entry, whichever form the runner
        // prints.
        assertTrue(out.contains("\"appnum\":\"sca\"") || out.contains("appnum=sca"), out);
        // Only the two accounts 10 and 11 are offered; the added accounts 12 and 13 are not in the
        // list.
        assertTrue(out.contains("F7 costaccount offers cal_bd_costaccount: [10(CA1), 11(CA2)]"), out);
        assertTrue(out.contains("物料和物料分类不能同时录入"), out);
        assertTrue(out.contains("已经在STD-1单据中设置分配标准"), out);
        assertTrue(out.contains("需输入物料辅助属性"), out);
        // No step sets effectdate, so the 1900-01-01 read from the second stored standard was
        // filled in by the save.
        DynamicObject saved = Store.rows("sca_matallocstd").get(1);
        assertEquals("1900-01-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(saved.getDate("effectdate")));
    }

    /**
     * The standard row for M3 names one product, P3, in its product sub-entry. Its cost object CO3
     * carries a driver value of 20 and the collection entry 6201 issues 7. After save, submit,
     * audit and an import from the allocation list, the allocation for entry 6201 has a single
     * line on CO3 with qty 7. The whole quantity goes to that line rather than being scaled by the
     * driver value.
     */
    @Test
    void standardProductsOfARowTakeItsWholeQuantity() {
        String out = play("{'bd_material': [{'id': 503, 'number': 'M3'}, {'id': 603, 'number': 'P3'}],"
                + " 'cad_costobject': [{'id': 1003, 'number': 'CO3', 'org': {'$ref': 'bos_org', 'id': 100}, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 10},"
                + " 'costcenter': {'$ref': 'bos_costcenter', 'id': 301}, 'material': {'$ref': 'bd_material', 'id': 603}, 'bizstatus': 'A', 'producttype': 'C'}],"
                + " 'sca_diycostdriver': [{'id': 2, 'org': {'$ref': 'bos_org', 'id': 100}, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 10},"
                + " 'costcenter': {'$ref': 'bos_costcenter', 'id': 301}, 'costdriver': {'$ref': 'cad_costdriver', 'id': 901}, 'effectstatus': 'E',"
                + " 'entryentity': [{'costobject': {'$ref': 'cad_costobject', 'id': 1003}, 'entryqty': 20}]}],"
                + " 'sca_matusecollect': [{'id': 62, 'billno': 'MUC-3', 'org': {'$ref': 'bos_org', 'id': 100}, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 10},"
                + " 'costcenter': {'$ref': 'bos_costcenter', 'id': 301}, 'bookdate': '2024-01-15', 'appnum': 'sca', 'billstatus': 'C',"
                + " 'entryentity': [{'id': 6201, 'seq': 1, 'material': {'$ref': 'bd_material', 'id': 503}, 'qty': 7}]}]}".replace('\'', '"'), "["
                + "{'do':'new','form':'sca_matallocstd','app':'sca','params':{'orgId':'100'}},{'do':'set','field':'costaccount','value':10},"
                + "{'do':'addrow','entry':'allocentry'},{'do':'set','field':'costcenter','value':301,'row':0},{'do':'set','field':'bmaterial','value':503,'row':0},"
                + "{'do':'set','field':'costdriver','value':901,'row':0},{'do':'addrow','entry':'productsubentry'},{'do':'set','field':'material','value':603,'row':0},"
                + "{'do':'op','key':'save'},{'do':'op','key':'submit'},{'do':'op','key':'audit'},"
                + "{'do':'list','form':'sca_matalloc','app':'sca'},{'do':'click','item':'importcollc'},{'do':'close'}]".replace('\'', '"'));
        DynamicObject m3 = alloc(6201L);
        assertEquals(1, m3.getDynamicObjectCollection("entryentity").size(), out);
        // The field name costobejctentry is used exactly as the entity spells it.
        assertEquals(1003L, m3.getDynamicObjectCollection("entryentity").get(0).getLong("costobejctentry.id"));
        assertEquals(0, new java.math.BigDecimal("7").compareTo(m3.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty")));
    }

    /**
     * Turns on effect control for sca_matallocstd through cad_sysparam, then unaudits bill 50. The
     * first print shows 2 stored standards, the bill and its history copy. Auditing again with no
     * change prints 1 row. Delete is refused with the message that the bill may not be deleted.
     * The bill is then unaudited, given a process row of 502 and driver 902, saved and audited;
     * the copy is kept and bill 50 ends in status C.
     */
    @Test
    void effectControlKeepsHistory() {
        String out = play("{'cad_sysparam': [{'id': 1, 'actorg': 100, 'tab': 'settingtabpage', 'appnum': 'sca', 'effectcontrol': 'sca_matallocstd'}]}"
                .replace('\'', '"'), "["
                + "{'do':'open','form':'sca_matallocstd','app':'sca','id':50},"
                + "{'do':'click','item':'bar_unaudit'},"
                + "{'do':'print','entity':'sca_matallocstd'},"
                + "{'do':'click','item':'bar_audit'},"
                + "{'do':'print','entity':'sca_matallocstd'},"
                + "{'do':'click','item':'bar_delete'},"
                + "{'do':'click','item':'bar_unaudit'},{'do':'addrow','entry':'allocpentry'},"
                + "{'do':'set','field':'pmaterial','value':502,'row':0},{'do':'set','field':'processcostdriver','value':902,'row':0},"
                + "{'do':'click','item':'bar_save'},{'do':'click','item':'bar_audit'}]".replace('\'', '"'));
        assertTrue(out.contains("sca_matallocstd: 2 row(s)"), out);
        // re-audited unchanged: the history copy is dropped
        assertTrue(out.contains("sca_matallocstd: 1 row(s)"), out);
        assertTrue(out.contains("单据不允许删除"), out);
        // re-audited with only its process entry changed: the history copy stays
        assertEquals(2, Store.rows("sca_matallocstd").size(), out);
        assertEquals("C", Store.row("sca_matallocstd", 50L).getString("billstatus"));
    }

    /**
     * The first import makes 3 allocation bills and allocates 2. The second import adds none, so
     * it reports 0 and 0. Confirming the same selection twice makes the second attempt fail with
     * the not-allocated-or-already-confirmed message naming MUC-1-1. After the link and the
     * unconfirm, the allocation of entry 6001 is back in status B.
     */
    @Test
    void importAndAllocate() {
        String out = play(null, "["
                + "{'do':'list','form':'sca_matalloc','app':'sca'},"
                + "{'do':'click','item':'importcollc'},"
                + "{'do':'close'},"
                + "{'do':'print','entity':'sca_matalloc'},"
                + "{'do':'click','item':'importcollc'},"
                + "{'do':'close'},"
                + "{'do':'click','item':'bar_allocate'},"
                + "{'do':'select','ids':[100000011]},"
                + "{'do':'click','item':'bar_confirm'},"
                + "{'do':'select','ids':[100000011]},"
                + "{'do':'click','item':'bar_confirm'},"
                + "{'do':'link','field':'billno','id':100000012},"
                + "{'do':'select','ids':[100000011]},"
                + "{'do':'click','item':'bar_unconfirm'}]".replace('\'', '"'));
        // Reads as: 3 material allocation bills imported, 2 allocated successfully.
        assertTrue(out.contains("引入材料耗用分配单3张，分配成功2张"), out);
        assertTrue(out.contains("引入材料耗用分配单0张，分配成功0张"), out);
        // the list reloads after the import, so the allocate with nothing selected takes its 3 rows
        assertTrue(out.contains("costaccount.id in [10], period.id in [202401]]: 3 row(s)"), out);
        assertTrue(out.contains("MUC-1-1未分配或已确认，不能确认"), out);
        DynamicObject m1 = alloc(6001L);
        assertEquals("B", m1.getString("allocstatus"));
        assertEquals(1, m1.getDynamicObjectCollection("entryentity").size(), out);
        // Entry 6001's allocation holds one line carrying the whole 8. Entry 6002's first line
        // holds 3, and entry 6003's allocation has alloctype 2.
        assertEquals(0, new java.math.BigDecimal("8").compareTo(m1.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty")));
        DynamicObject m2 = alloc(6002L);
        assertEquals(0, new java.math.BigDecimal("3").compareTo(m2.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty")));
        assertEquals("2", alloc(6003L).getString("alloctype"));
    }

    /**
     * The system import brings in one collection bill with one row left out and, after the Yes
     * answer, the output names cad_colreport. On bill 60, setting showqty to 6 makes the printed
     * model show qty 6 as well. The location F7 asks for a warehouse first. Saving with a zero
     * quantity on row 1 is refused with the quantity-not-zero message.
     */
    @Test
    void useCollectionImportAndForm() {
        String out = play(null, "["
                + "{'do':'list','form':'sca_matusecollect','app':'sca'},"
                + "{'do':'click','item':'sysimport'},"
                + "{'do':'close'},"
                + "{'do':'answer','result':'Yes'},"
                + "{'do':'open','form':'sca_matusecollect','app':'sca','id':60},"
                + "{'do':'set','field':'showqty','value':6,'row':0},{'do':'model'},"
                + "{'do':'f7','field':'costobject'},"
                + "{'do':'f7','field':'location','row':0},"
                + "{'do':'set','field':'qty','value':0,'row':1},"
                + "{'do':'op','key':'save'}]".replace('\'', '"'));
        assertTrue(out.contains("引入材料耗用归集单1张。1行未引入"), out);
        assertTrue(out.contains("cad_colreport"), out);
        assertTrue(out.contains("material=501(M1), qty=6, showqty=6"), out);
        // Two usage-collection bills are stored afterwards, since the refused save adds none.
        assertEquals(2, Store.rows("sca_matusecollect").size(), out);
        assertTrue(out.contains("请先选择仓库"), out);
        assertTrue(out.contains("数量≠0"), out);
    }

    /**
     * Unauditing collection bill 60 after its allocations exist first warns that the allocation
     * results will be deleted. Answering Yes removes every stored allocation and returns the bill
     * to status A.
     */
    @Test
    void unauditAsksAndDeletesAllocation() {
        String out = play(null, "["
                + "{'do':'list','form':'sca_matalloc','app':'sca'},"
                + "{'do':'click','item':'importcollc'},"
                + "{'do':'close'},"
                + "{'do':'open','form':'sca_matusecollect','app':'sca','id':60},"
                + "{'do':'op','key':'unaudit'},"
                + "{'do':'answer','result':'Yes'}]".replace('\'', '"'));
        assertTrue(out.contains("已经进行分配，反审核会删除分配结果"), out);
        assertEquals(0, Store.rows("sca_matalloc").size(), out);
        assertEquals("A", Store.row("sca_matusecollect", 60L).getString("billstatus"));
    }

    /**
     * A cost account of 0 is refused with a request to confirm the book first, and an unknown bill
     * number returns 0 rows. The four unfiltered report rows include the MUC-1-2 line whose fields
     * are checked. The bill number link opens collection bill 60 view-only. After the bill-number
     * dialog closes with two numbers, reset clears the filters back to the org's defaults that the
     * printed model shows.
     */
    @Test
    void report() {
        String out = play(null, "["
                + "{'do':'list','form':'sca_matalloc','app':'sca'},"
                + "{'do':'click','item':'importcollc'},"
                + "{'do':'close'},"
                + "{'do':'report','form':'sca_matallocrpt','app':'sca','filter':{'costaccount':0}},"
                + "{'do':'report','form':'sca_matallocrpt','app':'sca','filter':{'matcollectbillnos':'OTHER'}},"
                + "{'do':'report','form':'sca_matallocrpt','app':'sca','filter':{'mulcostcenter':[301],'mulsubmat':[602]}},{'do':'f7','field':'mulcostcenter'},"
                + "{'do':'report','form':'sca_matallocrpt','app':'sca'},"
                + "{'do':'reportlink','field':'matcollectbillno','row':0},"
                + "{'do':'f7','field':'mulcostobejctentry'},"
                + "{'do':'click','item':'matcollectbillnos'},"
                + "{'do':'close','data':{'content':'A1\\nA2','operateType':'btnok'}},"
                + "{'do':'op','key':'reset'},"
                + "{'do':'model'}]".replace('\'', '"'));
        assertTrue(out.contains("请确认成本账簿后再查询"), out);
        assertTrue(out.contains("sca_matallocrpt: 0 row(s)"), out);
        assertTrue(out.contains("sca_matallocrpt: 4 row(s)"), out);
        // the cost centre and sub-material filters: the two bills with a cost object of P2
        assertTrue(out.contains("sca_matallocrpt: 2 row(s)"), out);
        assertTrue(out.contains("F7 mulcostcenter filters [accountorg = 100]"), out);
        // One report line in full. useqty 4 is the quantity this allocation line took for CO2,
        // with status B.
        assertTrue(out.contains("orgnum=100(O1), allocbillno=MUC-1-2, matcollectbillno=MUC-1, period=2024-01, costcenter=CC1, submaterial=M2, useqty=4, allocstatus=B, costobject=CO2"), out);
        assertTrue(out.contains("form shown: sca_matusecollect {viewOnly=view} id=60"), out);
        assertTrue(out.contains("sca_matallocrpt {org=100(O1), manuorg=[0 rows], costaccount=10(CA1), appnum=sca, mulcostcenter=[0 rows]"), out);
    }

    /**
     * Marks org 100 as multi-factory through the app parameter, which allows a production org
     * (manuorg) on bills.
     */
    static final String MULTI_FACTORY = "'bos_appparam': [{'id': 1, 'appid': '/KIUHEXROK3D', 'org': {'$ref': 'bos_org', 'id': 100}, 'multifactoryaccount': true}]";
    /**
     * A third cost centre of org 100. Tests use it where the shared data gives it no allocation
     * standard of the sca app.
     */
    static final String CC3 = "'bos_costcenter': [{'id': 303, 'number': 'CC3', 'accountorg': {'$ref': 'bos_org', 'id': 100}, 'orgduty': 4, 'enable': '1'}]";
    /**
     * Background parameter allocAfterMatCollect set to 1. Tests that add it see allocation run
     * right after a system import.
     */
    static final String ALLOC_AFTER = "'cad_bgparam': [{'id': 1, 'key': 'allocAfterMatCollect', 'value': '1'}]";

    /**
     * Without MULTI_FACTORY, manuorg is refused twice. The import is cancelled because the org has
     * no multi-factory, and the save fails for the same reason.
     */
    @Test
    void standardImportAndSaveRefuseManuorgWithoutMultiFactory() {
        String out = play(null, "["
                + "{'do':'new','form':'sca_matallocstd','app':'sca','params':{'orgId':'100'}},"
                + "{'do':'import','data':{'org':{'number':'O1'},'manuorg':{'number':'O1'}}},"
                + "{'do':'set','field':'costaccount','value':10},{'do':'set','field':'manuorg','value':100},"
                + "{'do':'addrow','entry':'allocentry'},{'do':'set','field':'costcenter','value':302,'row':0},"
                + "{'do':'set','field':'costdriver','value':901,'row':0},{'do':'op','key':'save'}]".replace('\'', '"'));
        assertTrue(out.contains("import cancelled: 当前核算组织未启用多工厂，生产组织不可录。"), out);
        assertTrue(out.contains("保存失败。未开启多工厂，生产组织不可录。"), out);
    }

    /**
     * STD-2 on account 11 already holds a process row of material 501 and driver 902 with no
     * manuorg. The new bill's first save passes while its manuorg is set. Once manuorg is cleared,
     * the same row matches STD-2 and the save is refused naming STD-2. Two rows of 502 with the
     * same auxiliary property are then refused inside the bill, and that message names no bill.
     */
    @Test
    void standardProcessEntryKeysUniqueAcrossAndInsideBills() {
        String out = play(("{" + MULTI_FACTORY + ", 'sca_matallocstd': [{'id': 51, 'billno': 'STD-2', 'org': {'$ref': 'bos_org', 'id': 100},"
                + " 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 11}, 'appnum': 'sca', 'billstatus': 'C', 'expdate': '2999-12-31',"
                + " 'allocpentry': [{'pmaterial': {'$ref': 'bd_material', 'id': 501}, 'processcostdriver': {'$ref': 'cad_costdriver', 'id': 902}}]}]}")
                .replace('\'', '"'), "["
                + "{'do':'new','form':'sca_matallocstd','app':'sca','params':{'orgId':'100'}},"
                + "{'do':'import','data':{'org':{'number':'O1'},'manuorg':{'number':'O1'}}},"
                + "{'do':'set','field':'costaccount','value':11},{'do':'set','field':'manuorg','value':100},"
                + "{'do':'addrow','entry':'allocpentry'},{'do':'set','field':'pmaterial','value':501,'row':0},"
                + "{'do':'set','field':'processcostdriver','value':902,'row':0},{'do':'op','key':'save'},"
                + "{'do':'set','field':'manuorg','value':null},{'do':'op','key':'save'},"
                + "{'do':'set','field':'pmaterial','value':502,'row':0},{'do':'set','field':'pauxpty','value':1,'row':0},"
                + "{'do':'addrow','entry':'allocpentry'},{'do':'set','field':'pmaterial','value':502,'row':1},"
                + "{'do':'set','field':'pauxpty','value':1,'row':1},{'do':'op','key':'save'}]".replace('\'', '"'));
        assertTrue(out.contains("imported: {org={\"number\":\"O1\"}, manuorg={\"number\":\"O1\"}, appnum=sca}"), out);
        assertTrue(out.contains("operation save: success"), out);
        assertTrue(out.contains("保存失败。工序分配标准第1行已经在STD-2单据中设置分配标准，不允许重复设置。"), out);
        assertTrue(out.contains("保存失败。工序分配标准第2行已经在单据中设置分配标准，不允许重复设置。"), out);
    }

    /**
     * Bill 60 was not imported from an internal system, so trace-up only shows a tip. Bill 61,
     * with source SYSIMPORT_OUT, opens its source issue bill 70. Importing bizdate into a new bill
     * opened in app sca copies it to bookdate and sets appnum. A new bill opened without an app
     * gets a tip that no app identifier was found.
     */
    @Test
    void useCollectTraceUpAndImportDefaults() {
        String out = play(("{'bos_entityobject': [{'id': 'im_materialreqoutbill', 'number': 'im_materialreqoutbill'}],"
                + " 'sca_matusecollect': [{'id': 61, 'billno': 'MUC-2', 'org': {'$ref': 'bos_org', 'id': 100}, 'appnum': 'sca', 'source': 'SYSIMPORT_OUT',"
                + " 'srcbilltype': {'$ref': 'bos_entityobject', 'id': 'im_materialreqoutbill'}, 'sourcebillid': 70}]}").replace('\'', '"'), "["
                + "{'do':'open','form':'sca_matusecollect','app':'sca','id':60},{'do':'click','item':'bar_traceup'},"
                + "{'do':'open','form':'sca_matusecollect','app':'sca','id':61},{'do':'click','item':'bar_traceup'},"
                + "{'do':'new','form':'sca_matusecollect','app':'sca'},{'do':'import','data':{'bizdate':'2024-01-20'}},"
                + "{'do':'new','form':'sca_matusecollect'},{'do':'import','data':{'bizdate':'2024-01-20'}}]".replace('\'', '"'));
        assertTrue(out.contains("tip: 该单据不是从内部系统导入，不能上查。"), out);
        assertTrue(out.contains("form shown: im_materialreqoutbill id=70"), out);
        assertTrue(out.contains("imported: {bizdate=Sat Jan 20 00:00:00 UTC 2024, bookdate=Sat Jan 20 00:00:00 UTC 2024, appnum=sca}"), out);
        assertTrue(out.contains("tip: 未获取到应用标识，请重新导入。"), out);
    }

    /**
     * Org 100 passed at creation still drives the manuorg F7 after the org field is cleared.
     */
    @Test
    void useCollectManuorgF7UsesTheOrgCachedAtCreation() {
        String out = play(null, "[{'do':'new','form':'sca_matusecollect','app':'sca','params':{'orgId':'100'}},"
                + "{'do':'set','field':'org','value':null},{'do':'f7','field':'manuorg'}]".replace('\'', '"'));
        assertTrue(out.contains("F7 manuorg filters [id in [100]]"), out);
    }

    /**
     * Cost centre CC1 is set to manual entry and CC3 to template import. The batch yields the
     * manual-entry refusal and the refusal for a production org (O2) not delegated by the
     * accounting org. Only T-2 is stored. Its biztype PRODUCTMATFALLBACK turns the imported qty of
     * 5 into -5.
     */
    @Test
    void useCollectTemplateImportRulesAndFallbackNegated() {
        String out = play(("{" + CC3 + ", 'bos_org': [{'id': 200, 'number': 'O2', 'orgfunctions': '04'}], 'cad_sysparam': ["
                + "{'id': 5, 'accountorg': {'$ref': 'bos_org', 'id': 100}, 'costcenter': {'$ref': 'bos_costcenter', 'id': 301}, 'matcollectway': 'MANUALENTER'},"
                + "{'id': 6, 'accountorg': {'$ref': 'bos_org', 'id': 100}, 'costcenter': {'$ref': 'bos_costcenter', 'id': 303}, 'matcollectway': 'TPLIMPORT'}]}")
                .replace('\'', '"'), "[{'do':'batchimport','form':'sca_matusecollect','bills':["
                + "{'billno':'T-1','org':{'number':'O1'},'costcenter':{'number':'CC1'},'manuorg':{'number':'O2'},'source':'TPLIMPORT',"
                + "'entryentity':[{'material':{'number':'M1'},'qty':5}]},"
                + "{'billno':'T-2','org':{'number':'O1'},'costcenter':{'number':'CC3'},'source':'TPLIMPORT','biztype':'PRODUCTMATFALLBACK',"
                + "'entryentity':[{'material':{'number':'M1'},'qty':5}]}]}]".replace('\'', '"'));
        assertTrue(out.contains("导入失败，成本参数设置的材料归集新增方式为“手工录入”。"), out);
        assertTrue(out.contains("导入失败。生产组织与核算组织没有委托关系，不能导入。"), out);
        assertEquals(2, Store.rows("sca_matusecollect").size(), out);
        DynamicObject t2 = Store.rows("sca_matusecollect").get(1);
        assertEquals(0, new java.math.BigDecimal("-5").compareTo(t2.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty")));
    }

    /**
     * Allocation 90 for entry 6001 already has voucher V-1. Unauditing collection bill 60 is
     * refused with a message naming book Book1 and material M1. Neither the bill's status C nor
     * the allocation changes, even after the Yes answer.
     */
    @Test
    void unauditBlockedByAllocationWithVoucher() {
        String out = play(("{'sca_matalloc': [{'id': 90, 'billno': 'A-1', 'org': {'$ref': 'bos_org', 'id': 100}, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 10},"
                + " 'material': {'$ref': 'bd_material', 'id': 501}, 'matcollect': 6001, 'vouchernum': 'V-1', 'allocstatus': 'C'}]}").replace('\'', '"'), "["
                + "{'do':'open','form':'sca_matusecollect','app':'sca','id':60},{'do':'op','key':'unaudit'},{'do':'answer','result':'Yes'}]".replace('\'', '"'));
        assertTrue(out.contains("不能反审核，成本账簿“Book1”下，物料“M1”对应材料耗用分配单已生成凭证。"), out);
        assertEquals("C", Store.row("sca_matusecollect", 60L).getString("billstatus"));
        assertEquals(1, Store.rows("sca_matalloc").size(), out);
    }

    /**
     * An issue of 6 of M1 in CC3 is imported from the list filtered to CC3. That gives one
     * collection bill, and allocation then runs because allocAfterMatCollect is 1. It reports 4
     * allocations imported and 2 allocated. The allocation whose bill number is OUT-2-CC3 (issue
     * bill number plus cost centre number) carries the full 6.
     */
    @Test
    void systemImportThenAllocates() {
        // with collection schemes in use, the imported bill opens the scheme it was imported by
        String out = play(("{" + CC3 + ", 'cad_bgparam': [{'id': 1, 'key': 'allocAfterMatCollect', 'value': '1'}, {'id': 2, 'key': 'isStartCollConfigScheme', 'value': '1'}],"
                + " 'cad_collconfig': [{'id': 9, 'org': {'$ref': 'bos_org', 'id': 100}, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 10}, 'entity': 'sca_matusecollect', 'enable': true}],"
                + " 'im_materialreqoutbill': [{'id': 71, 'billno': 'OUT-2', 'org': {'$ref': 'bos_org', 'id': 100},"
                + " 'bizdate': '2024-01-12', 'billstatus': 'C', 'billentry': [{'id': 7101, 'costcenter': {'$ref': 'bos_costcenter', 'id': 303},"
                + " 'material': {'$ref': 'bd_material', 'id': 501}, 'qty': 6, 'costobject': {'$ref': 'cad_costobject', 'id': 1001}}]}]}").replace('\'', '"'), "["
                + "{'do':'list','form':'sca_matusecollect','app':'sca'},{'do':'search','values':{'costcenter.id':[303]}},"
                + "{'do':'click','item':'sysimport'},{'do':'close'},{'do':'select','ids':[100000011]},{'do':'click','item':'searchconfig'}]".replace('\'', '"'));
        assertTrue(out.contains("success: 引入材料耗用归集单1张。"), out);
        assertTrue(out.contains("form shown: cad_collconfig id=9"), out);
        assertTrue(out.contains("success: 引入材料耗用分配单4张，分配成功2张。"), out);
        assertEquals(0, new java.math.BigDecimal("6").compareTo(Store.rows("sca_matalloc").stream()
                .filter(r -> "OUT-2-CC3".equals(r.getString("matcollectbillno"))).findFirst().get().getBigDecimal("qty")));
    }

    /**
     * With allocAfterMatCollect on and no standard for CC3, the failed allocation ends in a
     * confirm that offers the allocation report. Answering Yes opens cad_allocreport for org 100
     * and account 10.
     */
    @Test
    void systemImportOffersTheReportWhenAnAllocationFails() {
        // CC3 has no allocation standard
        String out = play(("{" + CC3 + ", " + ALLOC_AFTER + ", 'im_materialreqoutbill': [{'id': 71, 'billno': 'OUT-2', 'org': {'$ref': 'bos_org', 'id': 100},"
                + " 'bizdate': '2024-01-12', 'billstatus': 'C', 'billentry': [{'id': 7101, 'costcenter': {'$ref': 'bos_costcenter', 'id': 303},"
                + " 'material': {'$ref': 'bd_material', 'id': 501}, 'qty': 6}]}]}").replace('\'', '"'), "["
                + "{'do':'list','form':'sca_matusecollect','app':'sca'},{'do':'search','values':{'costcenter.id':[303]}},"
                + "{'do':'click','item':'sysimport'},{'do':'close'},{'do':'answer','result':'Yes'}]".replace('\'', '"'));
        assertTrue(out.contains("confirm [showAllocReport]: 分配失败，请查看分配报告。"), out);
        assertTrue(out.contains("form shown: cad_allocreport {taskname=8, orgId=100, accountId=10}"), out);
    }

    /**
     * No cost centre is left to import into, so the import stops at the tip and the store keeps
     * its single collection bill.
     */
    @Test
    void systemImportTakesNoCentreOutsideTheDataRules() {
        // the user may work in org 200 only; an elimination-price group account skips the rule check
        String out = play(("{'bos_org': [{'id': 200, 'number': 'O2', 'orgfunctions': '10'}], 'perm_userorg': [{'id': 1, 'user': 1, 'org': {'$ref': 'bos_org', 'id': 200}}],"
                + " 'cad_grpcostsetting': [{'id': 1, 'org': {'$ref': 'bos_org', 'id': 100}, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 10},"
                + " 'grpcostmode': 'group', 'grpcostscen': 'eliminPrice'}]}").replace('\'', '"'), "["
                + "{'do':'list','form':'sca_matusecollect','app':'sca'},{'do':'search','values':{'org.id':['100']}},{'do':'click','item':'sysimport'}]".replace('\'', '"'));
        assertTrue(out.contains("tip: 没有有权限的成本中心。"), out);
        assertEquals(1, Store.rows("sca_matusecollect").size(), out);
    }

    /**
     * The plain list opens on org 100, account 10 and period 202401 and finds nothing, as both
     * added bills are on account 11. Opened with GardHomePlugin parameters, the list takes org,
     * account and status from them. It then shows only A-1, the bill with status C.
     */
    @Test
    void allocListHomePageDefaults() {
        String out = play(("{'sca_matalloc': [{'id': 91, 'billno': 'A-1', 'org': {'$ref': 'bos_org', 'id': 100}, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 11}, 'appnum': 'sca', 'allocstatus': 'C'},"
                + "{'id': 92, 'billno': 'A-2', 'org': {'$ref': 'bos_org', 'id': 100}, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 11}, 'appnum': 'sca', 'allocstatus': 'B'}]}")
                .replace('\'', '"'), "[{'do':'list','form':'sca_matalloc','app':'sca'},"
                + "{'do':'list','form':'sca_matalloc','app':'sca','params':{'source':'GardHomePlugin','org':100,'costaccount':11,'allocstatus':'[\\'C\\']'}}]"
                .replace('\'', '"'));
        assertTrue(out.contains("list sca_matalloc filters [org.id in [100], costaccount.id in [10], period.id in [202401]]: 0 row(s)"), out);
        assertTrue(out.contains("filter costaccount.name=[11] of [10=Book1, 11=Book2]"), out);
        assertTrue(out.contains("list sca_matalloc filters [org.id in [100], costaccount.id in [11], allocstatus in [C]]: 1 row(s)"), out);
    }

    /** Org 100's aca app on CA1: an issue of 8 of M1 in CC3, the aca standard by driver D1 and its values 1:3 for CO1 and CO2. */
    static final String ACA_USE = CC3 + ", " + ALLOC_AFTER + ", 'sca_startstdcost': [{'id': 2, 'org': {'$ref': 'bos_org', 'id': 100}, 'appnum': 'aca',"
            + " 'entryentity': [{'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 10}, 'isenabled': true, 'isinit': true}]}],"
            + " 'im_materialreqoutbill': [{'id': 71, 'billno': 'OUT-2', 'org': {'$ref': 'bos_org', 'id': 100}, 'bizdate': '2024-01-12', 'billstatus': 'C',"
            + " 'billentry': [{'id': 7101, 'costcenter': {'$ref': 'bos_costcenter', 'id': 303}, 'material': {'$ref': 'bd_material', 'id': 501}, 'qty': 8}]}],"
            + " 'sca_matallocstd': [{'id': 52, 'billno': 'STD-A', 'org': {'$ref': 'bos_org', 'id': 100}, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 10},"
            + " 'appnum': 'aca', 'billstatus': 'C', 'allocentry': [{'costcenter': {'$ref': 'bos_costcenter', 'id': 303}, 'bmaterial': {'$ref': 'bd_material', 'id': 501},"
            + " 'costdriver': {'$ref': 'cad_costdriver', 'id': 901}}]}],"
            + " 'sca_diycostdriver': [{'id': 2, 'billno': 'DRV-2', 'org': {'$ref': 'bos_org', 'id': 100}, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 10},"
            + " 'costcenter': {'$ref': 'bos_costcenter', 'id': 303}, 'costdriver': {'$ref': 'cad_costdriver', 'id': 901}, 'effectstatus': 'E', 'entryentity': ["
            + "{'costobject': {'$ref': 'cad_costobject', 'id': 1001}, 'entryqty': 1}, {'costobject': {'$ref': 'cad_costobject', 'id': 1002}, 'entryqty': 3}]}]";
    /**
     * Steps that list usage collection in the aca app filtered to CC3, run the aca system import,
     * close its dialog and print the stored aca_matalloc rows.
     */
    static final String ACA_IMPORT = "[{'do':'list','form':'sca_matusecollect','app':'aca'},{'do':'search','values':{'costcenter.id':[303]}},"
            + "{'do':'click','item':'sysimport_aca'},{'do':'close'},{'do':'print','entity':'aca_matalloc'}]";

    /**
     * With account 10 set as a group elimination-price account, the 8 issued are split by driver
     * values 1 and 3. CO2 gets 8 × 3 / (1 + 3) = 6 at rate 3/4 = 0.75, on its product P2.
     */
    @Test
    void groupEliminationAccountAllocatesThroughCadHelper() {
        String out = play(("{" + ACA_USE + ", 'cad_grpcostsetting': [{'id': 1, 'org': {'$ref': 'bos_org', 'id': 100}, 'costaccount': {'$ref': 'cal_bd_costaccount', 'id': 10},"
                + " 'grpcostmode': 'group', 'grpcostscen': 'eliminPrice'}]}").replace('\'', '"'), ACA_IMPORT.replace('\'', '"'));
        assertTrue(out.contains("success: 引入材料耗用分配1条，分配成功1条。"), out);
        assertTrue(out.contains("costobejctentry=1002(CO2), material=602(P2), qty=6, rate=0.75"), out);
    }

    /**
     * Without the group setting, the aca route gives the same single allocation and the same 6 at
     * 0.75 for CO2.
     */
    @Test
    void acaAccountAllocatesThroughTheAcaHelper() {
        String out = play(("{" + ACA_USE + "}").replace('\'', '"'), ACA_IMPORT.replace('\'', '"'));
        assertTrue(out.contains("success: 引入材料耗用分配1条，分配成功1条。"), out);
        assertTrue(out.contains("costobejctentry=1002(CO2), material=602(P2), qty=6, rate=0.75"), out);
    }
}
