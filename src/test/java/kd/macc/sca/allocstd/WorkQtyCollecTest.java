/*
 * Drives the work quantity collection bill (sca_workqtycollec) through the script runner and
 * checks the text transcript it returns. Each test builds steps as single-quoted JSON objects,
 * usually by extending the NEW_BILL or FILLED prefixes. play loads the example script, lets an
 * optional callback edit its data rows, wraps the steps in brackets and plays them. Assertions
 * then look for fragments of the transcript, or read the rows left in Store after the run. add is
 * the helper that callbacks use to append a row to any entity's array.
 */
package kd.macc.sca.allocstd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.macc.sca.Scripts;

/** Work quantity collection (sca_workqtycollec) on the data of the runner's example. */
class WorkQtyCollecTest {

    /**
     * Opens the list in the sca app and clicks the new button. The trailing comma lets further
     * steps be appended directly. Every later step string leaves its last step without a comma, so
     * the bracketed result is a valid array.
     */
    private static final String NEW_BILL = "{'do':'list','form':'sca_workqtycollec','app':'sca'},{'do':'click','item':'tblnew'},";
    /**
     * Builds on NEW_BILL and fills a bill that can be saved: cost centre 300, work activity 500,
     * and one entry row with beneficiary centre 301, cost object 800 and quantity 4. The header
     * quantity should therefore sum to 4 unless a test changes it.
     */
    private static final String FILLED = NEW_BILL + "{'do':'set','field':'costcenter','value':300},{'do':'set','field':'workactivity','value':500},"
            + "{'do':'addrow','entry':'entryentity'},{'do':'set','field':'benefcostcenter','value':301,'row':0},"
            + "{'do':'set','field':'costobject','value':800,'row':0},{'do':'set','field':'entryqty','value':4,'row':0},";
    /** An Excel row of a bill of work activity WA1 without a cost driver. */
    private static final String IMPORTED = "{'billno':'WX1','org':{'number':'ORG1'},'costaccount':{'number':'CA1'},'costcenter':{'number':'CC-A'},"
            + "'workactivity':{'number':'WA1'},'appnum':'sca','qty':3,'entryentity':[{'benefcostcenter':{'number':'CC-B'},'entryqty':3}]}";

    /** Plays the steps on the example's data, after an optional change to the data. */
    static String play(String steps, Consumer<JSONObject> change) {
        // The callback receives only the data object of the script, so it can add or alter rows
        // but cannot change the steps or the user.
        JSONObject script = Scripts.load(null, "stubs/example.json");
        // A null callback plays the example data as loaded.
        if (change != null) {
            change.accept(script.getJSONObject("data"));
        }
        // The steps arrive as a comma-separated sequence of objects; the brackets turn them into
        // the JSON array the runner plays.
        return Scripts.play(script, "[" + steps + "]");
    }

    /**
     * computeIfAbsent creates an empty array the first time an entity gets a row, so callbacks may
     * add to entities the example lacks. Every single quote in the row text becomes a double quote
     * before parsing, so a value must not itself contain an apostrophe. OrderedField keeps the
     * keys in the order written.
     */
    private static void add(JSONObject data, String entity, String row) {
        data.computeIfAbsent(entity, k -> new JSONArray());
        data.getJSONArray(entity).add(JSON.parseObject(row.replace('\'', '"'), Feature.OrderedField));
    }

    /**
     * Tests defaults and F7 filtering on a new bill opened from the list.
     */
    @Test
    void newBillTakesTheListFiltersAndNarrowsItsF7s() {
        // Opens the F7 of each header field, then adds a row and sets its beneficiary centre to
        // 301 before opening the two row F7s. The cost object filter can then refer to that
        // centre.
        String out = play(NEW_BILL + "{'do':'f7','field':'costcenter'},{'do':'f7','field':'workactivity'},"
                + "{'do':'addrow','entry':'entryentity'},{'do':'set','field':'benefcostcenter','value':301,'row':0},"
                + "{'do':'f7','field':'benefcostcenter','row':0},{'do':'f7','field':'costobject','row':0}", null);
        // The new bill takes org 100 and cost account 10 from the list's context, status A and app
        // sca, and starts with no entry rows.
        assertTrue(out.contains("opened sca_workqtycollec (new): sca_workqtycollec {billstatus=A, entryentity=[0 rows], org=100(ORG1), costaccount=10(CA1), appnum=sca}"), out);
        assertTrue(out.contains("F7 costcenter offers bos_costcenter: [300(CC-A)]"), out);
        assertTrue(out.contains("F7 workactivity offers cad_workactivity: [500(WA1)]"), out);
        // The expected filter text excludes 301 from the beneficiary centre F7 after the row
        // already holds 301.
        assertTrue(out.contains("not in [301]"), out);
        // Only cost objects in status C and biz status A belonging to the row's beneficiary centre
        // 301 are offered.
        assertTrue(out.contains("F7 costobject filters [billstatus = 'C', bizstatus = 'A', costcenter = 301]"), out);
    }

    @Test
    void workActivitySetsItsDriverAndUnitOrIsClearedWithATip() {
        // Work activity 501 has no cost driver in the example data, so setting it shows the tip
        // and leaves the field cleared. Activity 500 then fills driver 700 and unit 600 (h).
        String out = play(NEW_BILL + "{'do':'set','field':'workactivity','value':501},{'do':'model'},"
                + "{'do':'set','field':'workactivity','value':500},{'do':'model'}", null);
        assertTrue(out.contains("tip: 请先维护作业活动对应的成本动因。"), out);
        // Locates the second model dump, so the text before it covers the first dump, which must
        // not show 501.
        int second = out.lastIndexOf("> {\"do\":\"model\"}");
        assertFalse(out.substring(0, second).contains("workactivity=501"), out);
        assertTrue(out.substring(second).contains("workactivity=500(WA1), costdriver=700(CD1), baseunit=600(h)"), out);
    }

    @Test
    void entryQuantitiesSumIntoTheHeader() {
        // Row 0 holds 4 and row 1 gets 2.5, so the header becomes 4 + 2.5 = 6.5. Selecting row 1
        // and deleting it leaves one row and the header back at 4.
        String out = play(FILLED + "{'do':'addrow','entry':'entryentity'},{'do':'set','field':'entryqty','value':2.5,'row':1},{'do':'model'},"
                + "{'do':'row','entry':'entryentity','row':1},{'do':'click','item':'deleteentry'},{'do':'model'}", null);
        assertTrue(out.contains("qty=6.5"), out);
        // deleting the second row counts the header again
        assertTrue(out.substring(out.lastIndexOf("{\"do\":\"model\"}")).contains("entryentity=[1 rows]") && out.contains(", qty=4}"), out);
    }

    @Test
    void saveChecksQuantitiesAndTheDriverAndRoundsThem() {
        // The first save uses header 5 against an entry sum of 4 and is refused. The second sets
        // the row to 4.26 and clears the work activity, which also clears the required driver. The
        // third restores activity 500 and succeeds. A batch import of IMPORTED follows, with no
        // cost driver.
        String out = play(FILLED + "{'do':'set','field':'qty','value':5},{'do':'click','item':'bar_save'},"
                + "{'do':'set','field':'entryqty','value':4.26,'row':0},{'do':'set','field':'workactivity','value':null},{'do':'click','item':'bar_save'},"
                + "{'do':'set','field':'workactivity','value':500},{'do':'click','item':'bar_save'},{'do':'batchimport','form':'sca_workqtycollec','bills':[" + IMPORTED + "]}", null);
        // Header 5 against the entry sum 4 gives the mismatch error.
        assertTrue(out.contains("保存失败。单据头数量 ≠ 明细信息数量合计。"), out);
        // a cleared work activity clears the driver, which the form made must-input
        assertTrue(out.contains("operation save: failed\n    - 请填写“costdriver”。"), out);
        assertTrue(out.contains("operation save: success"), out);
        // The form-saved bill is expected to be the first sca_workqtycollec row and the imported
        // one the second.
        DynamicObject bill = Store.rows("sca_workqtycollec").get(0);
        // The saved 4.26 is stored rounded to one decimal, 4.3, in both the header and the row.
        assertEquals("4.3", bill.getBigDecimal("qty").toPlainString());
        assertEquals("4.3", bill.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("entryqty").toPlainString());
        assertEquals(700L, bill.getLong("costdriver.id"));
        // an imported bill without a driver takes the driver of its work activity on save
        assertEquals(700L, Store.rows("sca_workqtycollec").get(1).getLong("costdriver.id"));
    }

    @Test
    void multiFactoryOrgsNeedAManuorgAndCostObjectDriversACostObject() {
        // Clears row 0's cost object before saving. The imported bill gets a costdriver CD1 key
        // inserted just before its appnum key, so its driver's allocation class applies.
        String out = play(FILLED + "{'do':'set','field':'costobject','value':null,'row':0},{'do':'click','item':'bar_save'},"
                + "{'do':'batchimport','form':'sca_workqtycollec','bills':[" + IMPORTED.replace("'appnum'", "'costdriver':{'number':'CD1'},'appnum'") + "]}", data -> {
            // Turns on multi-factory accounting for org 100, which shows manuorg and makes it
            // required. Giving the first cost driver allocation class COSTOBJECT makes the row's
            // cost object required too.
            add(data, "bos_appparam", "{'id':1,'appid':'/KIUHEXROK3D','org':100,'multifactoryaccount':true}");
            data.getJSONArray("cad_costdriver").getJSONObject(0).put("allocclass", "COSTOBJECT");
        });
        // manuorg is shown once the org accounts by factory.
        assertTrue(out.contains("visible true: manuorg"), out);
        // the form made both must-input: the platform refuses the save while they are empty
        assertTrue(out.contains("- 请填写“manuorg”。\n    - 请填写“costobject”。"), out);
        // an imported bill has no form: the save's own checks refuse it
        assertTrue(out.contains("- 保存失败。保存失败。不满足条件：生产组织为必录。\n    - 保存失败。不满足条件：分配层级为成本核算对象时，成本核算对象为必录。"), out);
    }

    @Test
    void auditOfSeveralBillsChecksTheCostCentreMappingOfEach() {
        // Template for an already submitted (B) bill in org 100 with beneficiary centre 301. The
        // first %d is the bill id and W%1$d reuses that same argument for billno. The second %d
        // takes the next argument as the entry id, so format(bill, 40, 42) gives id 40, billno W40
        // and entry id 42.
        String bill = "{'id':%d,'billno':'W%1$d','billstatus':'B','org':{'$ref':'bos_org','id':100},'manuorg':{'$ref':'bos_org','id':100},"
                + "'costaccount':{'$ref':'cal_bd_costaccount','id':10},'workactivity':{'$ref':'cad_workactivity','id':500},'appnum':'sca','qty':1,"
                + "'entryentity':[{'id':%d,'benefcostcenter':{'$ref':'bos_costcenter','id':301},'entryqty':1}]}";
        // Selects both bills on the list and audits them together.
        String out = play("{'do':'list','form':'sca_workqtycollec','app':'sca'},{'do':'select','ids':[40,44]},{'do':'op','key':'audit'}", data -> {
            // Multi-factory accounting is what makes audit check the cost centre to production org
            // mapping.
            add(data, "bos_appparam", "{'id':1,'appid':'/KIUHEXROK3D','org':100,'multifactoryaccount':true}");
            add(data, "sca_workqtycollec", String.format(bill, 40, 42));
            add(data, "sca_workqtycollec", String.format(bill, 44, 46));
        });
        // neither bill's cost centre CC-B is mapped to a production org
        assertEquals(2, out.split("审核失败。成本中心【CC-B/Basic centre】未维护成本中心与生产组织对应表", -1).length - 1, out);
        // Bill 44 stays in status B, since its audit failed as well as that of bill 40.
        assertEquals("B", Store.row("sca_workqtycollec", 44L).getString("billstatus"));
    }

    @Test
    void unauditFromTheListCarriesItsCostAccount() {
        // Bill 40 is audited (C) and carries no cost account. The unaudit run from the list is
        // expected to leave it with account 10.
        String out = play("{'do':'list','form':'sca_workqtycollec','app':'sca'},{'do':'select','ids':[40]},{'do':'op','key':'unaudit'}",
                data -> add(data, "sca_workqtycollec", "{'id':40,'billno':'W40','billstatus':'C','org':{'$ref':'bos_org','id':100},'qty':1}"));
        assertTrue(out.contains("operation unaudit: success"), out);
        // Account 10 is the list's cost account.
        assertEquals(10L, Store.row("sca_workqtycollec", 40L).getLong("costaccount.id"));
    }

    @Test
    void systemImportBuildsBillsFromTheSourceRowsAndRoundsTheListQuantities() {
        // Clicks system import, closes the opened dialog, then selects the imported bill 100000004
        // and opens its collection scheme.
        String out = play("{'do':'list','form':'sca_workqtycollec','app':'sca'},{'do':'click','item':'sysimport'},{'do':'close'},"
                + "{'do':'select','ids':[100000004]},{'do':'click','item':'searchconfig'}", data -> {
            add(data, "sca_workqtycollec", "{'id':41,'billno':'W41','billstatus':'A','org':{'$ref':'bos_org','id':100},'costaccount':{'$ref':'cal_bd_costaccount','id':10},"
                    + "'baseunit':{'$ref':'bd_measureunits','id':600},'entryentity':[{'id':42,'entryqty':0.04},{'id':43,'entryqty':2.46}]}");
        });
        // The list cell for row 1 shows 2.46 rounded to one decimal, 2.5.
        assertTrue(out.contains("cell entryqty[1]=2.5"), out);
        assertTrue(out.contains("success: 导入成功1条。"), out);
        assertTrue(out.contains("billno=WQ-1300"), out);
        // the imported bill opens the collection scheme it was imported by
        assertTrue(out.contains("form shown: cad_collconfig id=1200"), out);
        // The imported bill is the second sca_workqtycollec row, after bill 41 added by the
        // callback.
        assertEquals("7.5", Store.rows("sca_workqtycollec").get(1).getBigDecimal("qty").toPlainString());
    }

    @Test
    void systemImportNeedsPermissionAndACollectionScheme() {
        // Denies a permission item on sca_workqtycollec to user 1, and clicking system import is
        // then refused with the add-permission error.
        String denied = play("{'do':'list','form':'sca_workqtycollec','app':'sca'},{'do':'click','item':'sysimport'}",
                data -> add(data, "perm_deny", "{'id':1,'user':1,'entity':'sca_workqtycollec','permitem':'47156aff000000ac'}"));
        assertTrue(denied.contains("error: 无“作业数量归集”的“新增”权限，请联系管理员。"), denied);
        // Removing every collection scheme makes the click end with the tip and be cancelled.
        String noScheme = play("{'do':'list','form':'sca_workqtycollec','app':'sca'},{'do':'click','item':'sysimport'}", data -> data.remove("cad_collconfig"));
        assertTrue(noScheme.contains("tip: 没有可用的作业数量归集方案。"), noScheme);
        assertTrue(noScheme.contains("click cancelled"), noScheme);
    }

    @Test
    void listFiltersCascadeFromTheOrgAndListOperationsNeedPermission() {
        // Searches the list for org 101, selects bill 40 and audits it.
        String out = play("{'do':'list','form':'sca_workqtycollec','app':'sca'},{'do':'search','values':{'org.id':[101]}},"
                + "{'do':'select','ids':[40]},{'do':'op','key':'audit'}", data -> {
            // Org 101, its account 11 and an enabled, initialised start entry for that account let
            // the account filter follow the org.
            add(data, "bos_org", "{'id':101,'number':'ORG2','name':'Second org','orgfunctions':'10'}");
            add(data, "cal_bd_costaccount", "{'id':11,'number':'CA2','name':'Second account','calorg':{'$ref':'bos_org','id':101},'enable':true,'status':'C'}");
            // Appends directly to sca_startstdcost rather than through add, so the example data
            // must already hold that array.
            data.getJSONArray("sca_startstdcost").add(JSON.parseObject("{'id':21,'org':{'$ref':'bos_org','id':101},'appnum':'sca','entryentity':[{'costaccount':{'$ref':'cal_bd_costaccount','id':11},'isenabled':true,'isinit':true}]}".replace('\'', '"')));
            add(data, "sca_workqtycollec", "{'id':40,'billno':'W40','billstatus':'B','org':{'$ref':'bos_org','id':101},'costaccount':{'$ref':'cal_bd_costaccount','id':11},'qty':1}");
            // Denies the audit permission item on this entity to user 1.
            add(data, "perm_deny", "{'id':1,'user':1,'entity':'sca_workqtycollec','permitem':'audit'}");
        });
        // Filtering on org 101 adds costaccount 11 to the filter, and one bill matches.
        assertTrue(out.contains("list sca_workqtycollec filters [org.id in [101], costaccount.id in [11]]: 1 row(s)"), out);
        // The audit fails on the permission check for the bill's org and is cancelled.
        assertTrue(out.contains("error: 该核算组织无“作业数量归集”的“审核”权限。"), out);
        assertTrue(out.contains("operation audit cancelled"), out);
    }
}
