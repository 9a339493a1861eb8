/*
 * Scenario tests for the custom cost driver value bill. Each test plays UI steps through
 * DriverScripts.play against shared data, optionally adding fixtures such as MULTI_FACTORY,
 * EFFECT_CONTROL or inline entity rows. It then checks the runner's text output and the bills left
 * in Store. The output repeats each step in double-quoted form, which lets tests split or cut it
 * at a given step. Helper bill reads the stored bills after play, so assertions see the saved
 * state.
 */
package kd.macc.sca.allocstd;

import static kd.macc.sca.allocstd.DriverScripts.EFFECT_CONTROL;
import static kd.macc.sca.allocstd.DriverScripts.MULTI_FACTORY;
import static kd.macc.sca.allocstd.DriverScripts.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** Custom cost driver values (sca_diycostdriver): bill, list and operations. */
class DiyCostDriverTest {

    /**
     * LIST opens the list form and ends with a comma, so tests can append further steps to it.
     */
    private static final String LIST = "{'do':'list','form':'sca_diycostdriver','app':'sca'},";
    /** Bill 52 has the dimensions of the effective bill 50 (its first row clashes) and is not in effect. */
    private static final String TWIN = "'sca_diycostdriver':[{'id':52,'billno':'D52','org':{'$ref':'bos_org','id':100},"
            + "'costaccount':{'$ref':'cal_bd_costaccount','id':10},'costcenter':{'$ref':'bos_costcenter','id':300},"
            + "'costdriver':{'$ref':'cad_costdriver','id':700},'appnum':'sca','effectstatus':'A','sourceid':0,'qty':4,"
            + "'entryentity':[{'id':53,'benefcostcenter':{'$ref':'bos_costcenter','id':301},'entryqty':4},"
            + "{'id':54,'benefcostcenter':{'$ref':'bos_costcenter','id':300},'entryqty':1}]}]";

    /**
     * Returns the first stored bill with that number, or null when there is none. This is how the
     * tests check deletions and replacements.
     */
    private static DynamicObject bill(String billno) {
        return Store.rows("sca_diycostdriver").stream().filter(b -> billno.equals(b.getString("billno"))).findFirst().orElse(null);
    }

    @Test
    void newBillTakesTheListFiltersAndOpeningSetsTheFieldStates() {
        // The search narrows the list to cost centre 300. The new bill takes the list's org,
        // account and that centre. The steps then go back and open bill 50 under effect control.
        String out = play(LIST + "{'do':'search','values':{'costcenter.id':[300]}},{'do':'new'},{'do':'back'},{'do':'open','id':50}",
                MULTI_FACTORY, EFFECT_CONTROL);
        // A new bill starts with source 0, source type NEW, status A and no rows.
        assertTrue(out.contains("sca_diycostdriver {sourceid=0, sourcetype=NEW, "
                + "effectstatus=A, entryentity=[0 rows], org=100(ORG1), costaccount=10(CA1), costcenter=300(CC-A), appnum=sca}"), out);
        // With MULTI_FACTORY the production org is shown and must be filled.
        assertTrue(out.contains("mustinput true: manuorg"), out);
        assertTrue(out.contains("visible true: manuorg"), out);
        // Everything after the repeated open step belongs to the opened bill.
        String opened = out.substring(out.indexOf("{\"do\":\"open\""));
        // an effective bill under effect control is read-only and offers copy and effect
        assertTrue(opened.contains("enable false: billno,manuorg,remark,entryentity,bar_newentry,bar_deleteentry,bar_configure"), opened);
        assertTrue(opened.contains("visible true: bar_copy,bar_effect"), opened);
        // Column visibility follows the opened bill: the beneficiary centre is shown, and the cost
        // object and cbmanuorg columns are hidden.
        assertTrue(opened.contains("visible true: benefcostcenter"), opened);
        assertTrue(opened.contains("visible false: costobject,cbmanuorg"), opened);
    }

    @Test
    void f7FiltersNarrowTheChoices() {
        // Asks for F7 choices before and after choosing driver 701 and centre 301, then on two
        // entry rows. The second row is asked after the first row took cost object 800.
        String out = play(LIST + "{'do':'new'},{'do':'f7','field':'benefcostcenter'},{'do':'f7','field':'costdriver'},"
                + "{'do':'set','field':'costdriver','value':701},{'do':'set','field':'costcenter','value':301},"
                + "{'do':'f7','field':'manuorg'},{'do':'f7','field':'costcenter'},{'do':'addrow','entry':'entryentity'},"
                + "{'do':'f7','field':'benefcostcenter','row':0},{'do':'set','field':'costobject','value':800,'row':0},"
                + "{'do':'addrow','entry':'entryentity'},{'do':'f7','field':'costobject','row':1},{'do':'f7','field':'materialgroup'},"
                + "{'do':'f7','field':'oproperation'},{'do':'f7','field':'costcentergroup'}");
        // Without a driver, the beneficiary F7 is cancelled with a tip asking for the cost driver
        // first.
        assertTrue(out.contains("tip: 请先选择成本动因。\n  F7 benefcostcenter cancelled"), out);
        assertTrue(out.contains("F7 costdriver offers cad_costdriver: [700(CD1), 701(CD2)]"), out);
        // Multi-factory data offers both the accounting org and factory 110 as production orgs.
        assertTrue(out.contains("F7 manuorg offers bos_org: [100(ORG1), 110(FAC1)]"), out);
        // The cost centre F7 is limited to the accounting org 100 and duty 4.
        assertTrue(out.contains("F7 costcenter filters [accountorg = 100, orgduty = 4]"), out);
        // Only centre 301 is offered as beneficiary.
        assertTrue(out.contains("F7 benefcostcenter offers bos_costcenter: [301(CC-B)]"), out);
        // Cost object 800, already used in row 0, is excluded along with the org, status and
        // product type conditions, so row 1 is offered only 801.
        assertTrue(out.contains("F7 costobject filters [id not in [800], org = 100, billstatus = 'C', producttype = 'C'"), out);
        assertTrue(out.contains("F7 costobject offers cad_costobject: [801(CO2)]"), out);
        // The material group F7 is cancelled until a group standard is chosen.
        assertTrue(out.contains("tip: 请选择物料分类标准。\n  F7 materialgroup cancelled"), out);
        assertTrue(out.contains("F7 oproperation offers mpdm_workprocedure: [4600(OP10)]"), out);
        assertTrue(out.contains("F7 costcentergroup filters [org = 100, "), out);
    }

    @Test
    void fieldChangesFillDependentFieldsAndAskBeforeClearingRows() {
        // Sets org 130 and then 100 to see the production org cleared. Fills two rows of cost
        // object 800 with sequences 1 and 2, both with operation 10. Switches the driver to 702
        // twice, answering No and then Yes. The extra row adds org 130.
        String out = play("{'do':'new','form':'sca_diycostdriver','app':'sca'},{'do':'set','field':'costcenter','value':301},"
                + "{'do':'set','field':'manuorg','value':110},{'do':'set','field':'org','value':130},{'do':'set','field':'org','value':100},"
                + "{'do':'set','field':'costdriver','value':701},{'do':'set','field':'costcenter','value':301},"
                + "{'do':'addrow','entry':'entryentity'},{'do':'set','field':'costobject','value':800,'row':0},"
                + "{'do':'set','field':'processseq','value':'1','row':0},{'do':'set','field':'oprno','value':'10','row':0},"
                + "{'do':'set','field':'entryqty','value':1.5,'row':0},{'do':'addrow','entry':'entryentity'},"
                + "{'do':'set','field':'costobject','value':800,'row':1},{'do':'set','field':'processseq','value':'2','row':1},"
                + "{'do':'set','field':'oprno','value':'10','row':1},{'do':'set','field':'entryqty','value':2,'row':1},{'do':'model'},"
                + "{'do':'set','field':'costdriver','value':702},{'do':'answer','result':'No'},{'do':'model'},"
                + "{'do':'set','field':'costdriver','value':702},{'do':'answer','result':'Yes'},{'do':'model'}",
                "'bos_org':[{'id':130,'number':'ORG3','name':'Second org','orgfunctions':'10'}]");
        // Splitting at the repeated model step gives the state after each print: models[1] after
        // the rows, models[2] after No, models[3] after Yes.
        String[] models = out.split("> \\{\"do\":\"model\"\\}");
        // the cost centre brings its org; a new org clears the production org
        assertTrue(models[1].contains("org=100(ORG1)"), models[1]);
        // Production org 110, set earlier, is gone after the org changes.
        assertFalse(models[1].contains("manuorg=110"), models[1]);
        // the cost object brings material and beneficiary, the process lookup its entry; quantities sum up
        assertTrue(models[1].contains("entryentity {seq=1, benefcostcenter=301(CC-B), costobject=800(CO1), material=900(P1), "
                + "processseq=1, oprno=10, processentryid=4500, entryqty=1.5}"), models[1]);
        // Sequence 2 with operation 10 finds no process row, so a tip is shown.
        assertTrue(out.contains("tip: 未找到对应的工序行信息。"), out);
        // The second row keeps only its sequence and quantity, with no operation or process entry.
        assertTrue(models[1].contains("processseq=2, entryqty=2}"), models[1]);
        // The header qty is the sum of the entry quantities: 1.5 + 2 = 3.5.
        assertTrue(models[1].contains("qty=3.5"), models[1]);
        // Changing the driver on a bill with rows asks before clearing them.
        assertTrue(out.contains("confirm [costdriverconfirm]: 切换成本动因将清空明细信息，是否清空？"), out);
        // No restores the driver and keeps the rows; Yes keeps the new driver (with its unit) and clears them
        assertTrue(models[2].contains("costdriver=701(CD2)") && models[2].contains("entryentity=[2 rows]"), models[2]);
        // The accepted driver also brings its cost base unit.
        assertTrue(models[3].contains("costdriver=702(CD3), costbaseunit=10(h)") && models[3].contains("entryentity=[0 rows]"), models[3]);
    }

    @Test
    void copyAndEffectMakeAVersionChainUnderEffectControl() {
        // copy is a step template: copy the open bill, number it, save, put it into effect and
        // confirm.
        String copy = "{'do':'click','item':'bar_copy'},{'do':'set','field':'billno','value':'%s'},{'do':'click','item':'bar_save'},"
                + "{'do':'click','item':'bar_effect'},{'do':'answer','result':'Yes'},";
        // Bill 50 is copied to D61 and put into effect. D61 is then copied to D62 in the same way.
        // Finally effect is clicked again on D62, which is already effective.
        String out = play(LIST + "{'do':'open','id':50}," + String.format(copy, "D61") + String.format(copy, "D62")
                + "{'do':'click','item':'bar_effect'},{'do':'answer','result':'Yes'}", EFFECT_CONTROL);
        // The first effect asks a plain confirmation that names the current period. The second
        // adds that it will overwrite the earlier bill.
        assertTrue(out.contains("confirm [bar_effect]: 当前生效期间为“2026-12”，请确认是否生效。"), out);
        assertTrue(out.contains("confirm [bar_effect]: 当前生效期间为“2026-12”，生效后将覆盖原单，请确认是否生效。"), out);
        // the version of an earlier period expires; the one of the same period is replaced
        DynamicObject first = bill("D50");
        // Bill 50 ends as F with its expiry period set.
        assertEquals("F", first.getString("effectstatus"));
        assertEquals(202612L, first.getLong("expperiod.id"));
        // D61 is removed because D62 took effect in the same period.
        assertNull(bill("D61"));
        DynamicObject last = bill("D62");
        assertEquals("E", last.getString("effectstatus"));
        // sourceid points to the first bill of the chain, 50, not to D61 which D62 was copied
        // from.
        assertEquals(50L, last.getLong("sourceid"));
        assertEquals(202612L, last.getLong("effectperiod.id"));
        // an effective bill is not put into effect again
        assertTrue(out.contains("生效失败，单据状态不为未生效。"), out);
    }

    @Test
    void effectExpiresOnlyTheEffectiveBillsWithTheSameRows() {
        // Template arguments: id, the same id again in the bill number, status, entry id and
        // beneficiary centre. Both bills share one effect period.
        String bill = "{'id':%d,'billno':'D%1$d','org':{'$ref':'bos_org','id':100},'costaccount':{'$ref':'cal_bd_costaccount','id':10},"
                + "'costcenter':{'$ref':'bos_costcenter','id':300},'costdriver':{'$ref':'cad_costdriver','id':700},'appnum':'sca','effectstatus':'%s',"
                + "'sourceid':0,'effectperiod':{'$ref':'bd_period','id':202611},'entryentity':[{'id':%d,'benefcostcenter':{'$ref':'bos_costcenter','id':%d},'entryqty':1}]}";
        // bill 64 is in effect for the other beneficiary centre; bill 66 takes over from bill 50
        play("{'do':'open','form':'sca_diycostdriver','app':'sca','id':66},{'do':'click','item':'bar_effect'},{'do':'answer','result':'Yes'}", EFFECT_CONTROL,
                "'sca_diycostdriver':[" + String.format(bill, 64, "E", 65, 300) + "," + String.format(bill, 66, "A", 67, 301) + "]");
        // Only the effective bill with matching rows is expired. Bill 64's beneficiary row
        // differs, so it stays E.
        assertEquals("E", bill("D66").getString("effectstatus"));
        assertEquals("F", bill("D50").getString("effectstatus"));
        assertEquals("E", bill("D64").getString("effectstatus"));
    }

    @Test
    void uneffectExpiresAnEffectiveBillOnlyUnderEffectControl() {
        // The same steps are played twice, first without EFFECT_CONTROL and then with it.
        String steps = LIST + "{'do':'select','ids':[50]},{'do':'op','key':'uneffect'}";
        String out = play(steps);
        // Without effect control the uneffect operation fails and bill 50 stays E.
        assertTrue(out.contains("失效失败，当前单据未启用有效期控制。"), out);
        assertEquals("E", bill("D50").getString("effectstatus"));
        out = play(steps, EFFECT_CONTROL);
        assertTrue(out.contains("operation uneffect: success"), out);
        DynamicObject first = bill("D50");
        // Under control, bill 50 expires, with the expiry period and an expiry date on the
        // period's first day.
        assertEquals("F", first.getString("effectstatus"));
        assertEquals(202612L, first.getLong("expperiod.id"));
        assertEquals("2026-12-01", kd.bos.standin.Values.text(first.getDate("expdate")));
    }

    @Test
    void effectWithoutControlRefusesDuplicatesFromBillListAndOperation() {
        // TWIN bill 52 is tried from the list toolbar and then from its form. After that, bill 50
        // is selected and deleted.
        String out = play(LIST + "{'do':'select','ids':[52]},{'do':'click','item':'tbleffect'},{'do':'open','id':52},"
                + "{'do':'click','item':'bar_effect'},{'do':'model'},{'do':'back'},{'do':'select','ids':[50]},{'do':'click','item':'delete'}", TWIN);
        // One message box is expected for both paths. It lists the clashing combination of org,
        // account, centre, driver and beneficiary centre.
        String box = "message: 生效自定义成本动因数值：共1条错误。 | 自定义成本动因数值生效 | Error | 当前组合“Accounting org”、“Main account”、"
                + "“Assisting centre”、“Floor space”、“Basic centre”下，存在已生效的单据“D50”，不允许重复生效。";
        // Both refusals cancel their step: the list's effect operation and the form's click.
        assertTrue(out.contains(box + "\n  operation effect cancelled"), out);
        assertTrue(out.contains(box + "\n  click cancelled"), out);
        // the form keeps both rows of the refused bill
        assertTrue(out.substring(out.indexOf("{\"do\":\"model\"}")).contains("entryentity=[2 rows]"), out);
        // The refused bill stays not in effect.
        assertEquals("A", bill("D52").getString("effectstatus"));
        // without effect control an effective bill may be deleted
        assertTrue(out.contains("operation delete: success"), out);
        assertNull(bill("D50"));
    }

    @Test
    void effectOfAProcessDriverComparesTheRowsOperations() {
        // Driver 703 allocates by process with operation settings, so its rows carry oproperation
        // instead of beneficiary centres.
        String process = "'cad_costdriver':[{'id':703,'number':'CD4','name':'Operations','unit':{'$ref':'bd_measureunits','id':600},"
                + "'allocclass':'PROCESS','processsettings':'OPROPERATION','enable':true,'appnum':'sca'}]";
        String rows = "'entryentity':[{'id':%d,'oproperation':{'$ref':'mpdm_workprocedure','id':4600},'entryqty':1}]";
        // Effective bill 56 and new bill 58 hold the same operation 4600.
        String bills = "'sca_diycostdriver':[{'id':56,'billno':'D56','org':{'$ref':'bos_org','id':100},'costaccount':{'$ref':'cal_bd_costaccount','id':10},"
                + "'costdriver':{'$ref':'cad_costdriver','id':703},'appnum':'sca','effectstatus':'E','sourceid':0," + String.format(rows, 57) + "},"
                + "{'id':58,'billno':'D58','org':{'$ref':'bos_org','id':100},'costaccount':{'$ref':'cal_bd_costaccount','id':10},"
                + "'costdriver':{'$ref':'cad_costdriver','id':703},'appnum':'sca','effectstatus':'A','sourceid':0," + String.format(rows, 59) + "}]";
        String out = play("{'do':'open','form':'sca_diycostdriver','app':'sca','id':58},{'do':'click','item':'bar_effect'}", process, bills);
        // The clash must end in a message, not an exception.
        assertFalse(out.contains("exception"), out);
        assertTrue(out.contains("生效失败，已存在相同维度的自定因成本动因。"), out);
    }

    @Test
    void effectOfAnOperationNumberDriverWithRowsOfOneCostObjectIsRefused() {
        // Driver 705 uses operation numbers, so rows carry cost object, process sequence and
        // operation number.
        String oprNo = "'cad_costdriver':[{'id':705,'number':'CD6','name':'Operations','unit':{'$ref':'bd_measureunits','id':600},"
                + "'allocclass':'PROCESS','processsettings':'OPRNO','enable':true,'appnum':'sca'}]";
        // The rows template takes two entry ids. Both bills get cost object 800 with sequence 1 /
        // operation 10 and sequence 2 / operation 20.
        String rows = "'entryentity':[{'id':%d,'costobject':{'$ref':'cad_costobject','id':800},'processseq':'1','oprno':'10','entryqty':1},"
                + "{'id':%d,'costobject':{'$ref':'cad_costobject','id':800},'processseq':'2','oprno':'20','entryqty':1}]";
        String head = "{'id':%d,'billno':'D%1$d','org':{'$ref':'bos_org','id':100},'costaccount':{'$ref':'cal_bd_costaccount','id':10},"
                + "'costdriver':{'$ref':'cad_costdriver','id':705},'appnum':'sca','effectstatus':'%s','sourceid':0,";
        // the effective bill 56 has two rows of cost object 800; bill 58 has the same two rows
        String out = play("{'do':'open','form':'sca_diycostdriver','app':'sca','id':58},{'do':'click','item':'bar_effect'}", oprNo,
                "'sca_diycostdriver':[" + String.format(head, 56, "E") + String.format(rows, 57, 157) + "},"
                + String.format(head, 58, "A") + String.format(rows, 59, 159) + "}]");
        assertFalse(out.contains("exception"), out);
        // A second bill with matching rows is refused with the same-dimension message.
        assertTrue(out.contains("生效失败，已存在相同维度的自定因成本动因。"), out);
    }

    @Test
    void effectOfAMaterialDriverNamesTheAuxPropertyOfDuplicates() {
        // Material driver 704. Material 900 uses aux property Colour with flexfield f1, and flex
        // value 960 holds f1 = Red, which the message shows as Colour：Red.
        String material = "'cad_costdriver':[{'id':704,'number':'CD5','name':'Materials','allocclass':'MATERIAL','appnum':'sca'}],"
                + "'bd_auxproperty':[{'id':950,'name':'Colour','flexfield':'f1'}],'bd_flexauxprop':[{'id':960,'value':'{\\'f1\\':\\'Red\\'}'}],"
                + "'bd_material':[{'id':900,'number':'P1','name':'Product 1','isuseauxpty':true,'auxptyentry':[{'auxpty':{'$ref':'bd_auxproperty','id':950}}]}]";
        // Each bill has a row of material 900 with flex value 960 and a row of material 901
        // without one.
        String head = "{'id':%d,'billno':'D%1$d','org':{'$ref':'bos_org','id':100},'costaccount':{'$ref':'cal_bd_costaccount','id':10},"
                + "'costdriver':{'$ref':'cad_costdriver','id':704},'appnum':'sca','effectstatus':'%s','sourceid':0,'entryentity':["
                + "{'matnum':{'$ref':'bd_material','id':900},'matauxpty':{'$ref':'bd_flexauxprop','id':960}},{'matnum':{'$ref':'bd_material','id':901}}]}";
        // the effective bill 56 has a row without an aux property; list and form name the duplicate with its aux property
        String out = play(LIST + "{'do':'select','ids':[58]},{'do':'click','item':'tbleffect'},{'do':'open','id':58},{'do':'click','item':'bar_effect'}",
                material, "'sca_diycostdriver':[" + String.format(head, 56, "E") + "," + String.format(head, 58, "A") + "]");
        assertFalse(out.contains("exception"), out);
        String box = "message: 生效自定义成本动因数值：共2条错误。 | 自定义成本动因数值生效 | Error | 当前组合“Accounting org”、“Main account”、"
                + "“Materials”、“Product 1”、“Colour：Red”下，存在已生效的单据“D56”，不允许重复生效。";
        // Splitting with limit -1 and subtracting one counts occurrences: the box appears twice,
        // once from the list and once from the form.
        assertEquals(2, out.split(java.util.regex.Pattern.quote(box), -1).length - 1, out);
    }

    @Test
    void listNeedsOrgAndCostAccountAndForceDeleteLogs() {
        // With org 130 selected, new is refused. With org 100, deleting effective bill 50 is
        // refused, force delete is confirmed, and the bos_log rows are printed.
        String out = play(LIST + "{'do':'search','values':{'org.id':['130']}},{'do':'click','item':'tblnew'},"
                + "{'do':'search','values':{'org.id':['100']}},{'do':'select','ids':[50]},{'do':'click','item':'delete'},"
                + "{'do':'click','item':'forcedelete'},{'do':'answer','result':'Yes'},{'do':'print','entity':'bos_log'}",
                EFFECT_CONTROL, "'bos_org':[{'id':130,'number':'ORG3','name':'Second org','orgfunctions':'10'}]");
        assertTrue(out.contains("tip: 成本账簿不能为空。\n  click cancelled"), out);
        // The list sorts by effect period descending, then by bill number and centre number.
        assertTrue(out.contains("order by effectperiod desc,billno ASC,costcenter.number ASC"), out);
        assertTrue(out.contains("tip: 不允许删除生效/失效状态的单据。\n  click cancelled"), out);
        assertTrue(out.contains("confirm [forcedelete]: 此次删除可能会导致有效期间不连续，是否继续？"), out);
        assertNull(bill("D50"));
        // The force delete writes a log entry that names the deleted bill number.
        assertTrue(out.contains("opname=强制删除操作, opdescription=成功强制删除编码为“D50，”的自定义成本动因数据。, bizobj=sca_diycostdriver"), out);
    }

    @Test
    void listOfAUserWithoutAnAccountingOrgShowsNoRows() {
        // With permission only for org 110 and an empty org search, the list filters on org and
        // account id 0 and shows no rows, without an exception.
        String out = play(LIST + "{'do':'search','values':{'org.id':['']}}", "'perm_userorg':[{'id':1,'user':1,'org':{'$ref':'bos_org','id':110}}]");
        assertFalse(out.contains("exception"), out);
        assertTrue(out.contains("list sca_diycostdriver filters [appnum in [sca,  ], org.id in [0]]: 0 row(s)"), out);
        assertTrue(out.contains("list sca_diycostdriver filters [appnum in [sca,  ], costaccount.id in [0]]: 0 row(s)"), out);
    }

    @Test
    void aSingleFactoryOrgDropsThePlantFilterAndAnEmptiedFilterSearches() {
        // Searches by plant under MULTI_FACTORY, then switches to org 130, then searches with an
        // empty centre list.
        String out = play(LIST + "{'do':'search','values':{'manuorg.id':[110]}},{'do':'search','values':{'org.id':['130']}},"
                + "{'do':'search','values':{'costcenter.id':[]}}", MULTI_FACTORY, "'bos_org':[{'id':130,'number':'ORG3','name':'Second org','orgfunctions':'10'}]");
        assertFalse(out.contains("exception"), out);
        // Org 130 has no account, so account id 0 keeps the list empty.
        assertTrue(out.contains("filters [appnum in [sca,  ], org.id in [130], costaccount.id in [0]]: 0 row(s)"), out);
        // without effect control the effect periods are hidden; the single-factory org hides the plant too
        assertTrue(out.contains("columns [billno, manuorg.name, costcenter.name, costdriver.name, effectstatus], hidden [effectperiod.name, expperiod.name]"), out);
        // The second column line hides the plant column as well.
        assertTrue(out.contains("columns [billno, costcenter.name, costdriver.name, effectstatus], hidden [manuorg.name, effectperiod.name, expperiod.name]"), out);
    }

    @Test
    void systemImportBuildsBillsAndUpdateGivesOldBillsACostAccount() {
        // Old bill 54 has account 0 and open-ended effect and expiry dates.
        String old = "'sca_diycostdriver':[{'id':54,'billno':'D54','org':{'$ref':'bos_org','id':130},'costaccount':0,"
                + "'costdriver':{'$ref':'cad_costdriver','id':700},'appnum':'sca','sourceid':0,'effectdate':'1900-01-01','expdate':'2999-12-31'}]";
        // The extra rows give org 130 main account 11, enabled for standard costing and with a
        // start and a current period. This gives the update an account and a period to write.
        String out = play(LIST + "{'do':'click','item':'sysimport'},{'do':'close'},{'do':'click','item':'tblupdate'}", old,
                "'bos_org':[{'id':130,'number':'ORG3','name':'Second org','orgfunctions':'10'}]",
                "'cal_bd_costaccount':[{'id':11,'number':'CA3','name':'Second account','calorg':{'$ref':'bos_org','id':130},'ismainaccount':true,'enable':true,'status':'C'}]",
                "'sca_startstdcost':[{'id':21,'org':{'$ref':'bos_org','id':130},'appnum':'sca','entryentity':[{'costaccount':{'$ref':'cal_bd_costaccount','id':11},'isenabled':true}]}]",
                "'cal_sysctrlentity':[{'id':31,'org':{'$ref':'bos_org','id':130},'entry':[{'costaccount':{'$ref':'cal_bd_costaccount','id':11},'startperiod':{'$ref':'bd_period','id':202611},'currentperiod':{'$ref':'bd_period','id':202612}}]}]");
        assertTrue(out.contains("success: 导入成功1条。"), out);
        // The system import creates one bill, DCD-1400, with quantity 8 and not in effect.
        DynamicObject imported = bill("DCD-1400");
        assertEquals("8", imported.getBigDecimal("qty").toPlainString());
        assertEquals("A", imported.getString("effectstatus"));
        assertTrue(out.contains("success: 数据升级成功"), out);
        DynamicObject upgraded = bill("D54");
        // The update gives bill 54 account 11, makes it effective and sets its effect period to
        // the account's start period.
        assertEquals(11L, upgraded.getLong("costaccount"));
        assertEquals("E", upgraded.getString("effectstatus"));
        assertEquals(202611L, upgraded.getLong("effectperiod"));
    }

    @Test
    void updateLeavesBillsWithACostAccountOrOfAnotherApp() {
        // org 130 (not the list's org) starts account 10; bill 55 has account 12, bill 56 is of app aca
        String bill = "{'id':%d,'billno':'D%1$d','org':{'$ref':'bos_org','id':130},'costaccount':%s,"
                + "'costdriver':{'$ref':'cad_costdriver','id':700},'appnum':'%s','sourceid':0,'effectstatus':'A'}";
        // Bill 54 stores its account as a plain id, read by getLong("costaccount"). Bill 55 stores
        // a reference, read through costaccount.id.
        play(LIST + "{'do':'click','item':'tblupdate'}", "'bos_org':[{'id':130,'number':'ORG3','name':'Second org','orgfunctions':'10'}]",
                "'cal_bd_costaccount':[{'id':12,'number':'CA2','name':'Second account'}]",
                "'sca_startstdcost':[{'id':21,'org':{'$ref':'bos_org','id':130},'appnum':'sca','entryentity':[{'costaccount':{'$ref':'cal_bd_costaccount','id':10},'isenabled':true}]}]",
                "'sca_diycostdriver':[" + String.format(bill, 54, "0", "sca") + "," + String.format(bill, 55,
                "{'$ref':'cal_bd_costaccount','id':12}", "sca") + "," + String.format(bill, 56, "0", "aca") + "]");
        assertEquals(10L, bill("D54").getLong("costaccount"));
        assertEquals(12L, bill("D55").getLong("costaccount.id"));
        assertEquals(0L, bill("D56").getLong("costaccount"));
    }

    @Test
    void saveChecksTheRulesInFormAndValidator() {
        // One new bill is saved several times, and one rule is fixed after each refusal. Then a
        // bill is batch imported, with no form involved.
        String out = play(LIST + "{'do':'new'},{'do':'click','item':'bar_save'},{'do':'set','field':'costdriver','value':701},"
                + "{'do':'set','field':'billno','value':'D50'},{'do':'click','item':'bar_save'},{'do':'set','field':'manuorg','value':110},"
                + "{'do':'click','item':'bar_save'},{'do':'set','field':'billno','value':'D70'},"
                + "{'do':'click','item':'bar_save'},{'do':'set','field':'costcenter','value':301},{'do':'click','item':'bar_save'},"
                + "{'do':'batchimport','form':'sca_diycostdriver','bills':[{'billno':'D71','org':{'number':'ORG1'},'costaccount':{'number':'CA1'},"
                + "'costcenter':{'number':'CC-B'},'costdriver':{'number':'CD2'},'appnum':'sca','entryentity':[{'costobject':{'number':'CO1'},'entryqty':2}]}]}",
                MULTI_FACTORY);
        // A missing driver is refused by the form before the save operation runs.
        assertTrue(out.contains("tip: 成本动因不能为空。\n  operation save cancelled"), out);
        // D50 is already taken, so the number clash is reported.
        assertTrue(out.contains("- “单据编号”已存在，请修改。"), out);
        // Neither a cost centre nor a centre group is set.
        assertTrue(out.contains("- 请填写“成本中心”或“成本中心组”。"), out);
        // the form made the production org must-input: the platform refuses the save while it is empty
        assertTrue(out.contains("- 请填写“manuorg”。"), out);
        // an imported bill has no form: the save's own check refuses it
        assertTrue(out.contains("- 保存失败。不满足条件：核算组织开启多工厂核算时，生产组织为必录。"), out);
        // D70 never gets an entry row, so its last save is refused and the bill is never stored.
        assertTrue(out.contains("- 保存失败，请至少维护一条明细信息。"), out);
        assertNull(bill("D70"));
    }

    @Test
    void saveClearsTheProductionOrgAndWritesDerivedFields() {
        // Bill D60 has driver 700, production org 110, centre 301 and two beneficiary rows of 2.5
        // and 1.
        String out = play(LIST + "{'do':'new'},{'do':'set','field':'billno','value':'D60'},{'do':'set','field':'costdriver','value':700},"
                + "{'do':'set','field':'manuorg','value':110},{'do':'set','field':'costcenter','value':301},{'do':'addrow','entry':'entryentity'},{'do':'set','field':'benefcostcenter','value':301,'row':0},"
                + "{'do':'set','field':'entryqty','value':2.5,'row':0},{'do':'addrow','entry':'entryentity'},"
                + "{'do':'set','field':'benefcostcenter','value':300,'row':1},{'do':'set','field':'entryqty','value':1,'row':1},"
                + "{'do':'click','item':'bar_save'},{'do':'model'}");
        assertTrue(out.contains("operation save: success"), out);
        DynamicObject saved = bill("D60");
        // Without MULTI_FACTORY the saved bill has no production org, although 110 was set.
        assertNull(saved.get("manuorg"));
        // The save writes qty = 2.5 + 1 = 3.5 and fills costbaseunit.
        assertEquals("3.5", saved.getBigDecimal("qty").toPlainString());
        assertEquals(600L, saved.getLong("costbaseunit"));
        // The form model after the save shows the same total.
        assertTrue(out.substring(out.lastIndexOf("{\"do\":\"model\"}")).contains("qty=3.5"), out);
    }

    @Test
    void saveOfACostObjectDriverTakesTheMaterialOfTheCostObject() {
        // Row 0 gets cost object 800 but material 901 and no aux property. In the extra data, cost
        // object 800 has material 900 and aux property 950.
        String out = play(LIST + "{'do':'new'},{'do':'set','field':'billno','value':'D63'},{'do':'set','field':'costdriver','value':701},"
                + "{'do':'set','field':'costcenter','value':301},{'do':'addrow','entry':'entryentity'},"
                + "{'do':'set','field':'costobject','value':800,'row':0},{'do':'set','field':'material','value':901,'row':0},"
                + "{'do':'set','field':'auxpty','value':null,'row':0},{'do':'set','field':'entryqty','value':2,'row':0},{'do':'click','item':'bar_save'}",
                "'bd_auxproperty':[{'id':950,'number':'AX1'}],'cad_costobject':[{'id':800,'number':'CO1','org':{'$ref':'bos_org','id':100},"
                + "'costaccount':{'$ref':'cal_bd_costaccount','id':10},'costcenter':{'$ref':'bos_costcenter','id':301},'material':{'$ref':'bd_material','id':900},"
                + "'auxpty':{'$ref':'bd_auxproperty','id':950},'producttype':'C','billstatus':'C','bizstatus':'A','bookdate':'2026-12-02'}]");
        assertTrue(out.contains("operation save: success"), out);
        List<DynamicObject> rows = bill("D63").getDynamicObjectCollection("entryentity");
        // The save replaces the chosen material 901 with the cost object's material 900.
        assertEquals(900L, rows.get(0).getLong("material"));
        // the row's aux property is taken from the cost object
        assertEquals(950L, rows.get(0).getLong("auxpty.id"));
        // The single row's quantity of 2 becomes the header qty.
        assertEquals("2", bill("D63").getBigDecimal("qty").toPlainString());
    }
}
