/*
 * Plays sca_mfgfeeallocstdnew, the manufacturing-fee allocation standard, through Scripts.play on
 * mfgfeeallocstd.json. Each test may add entity rows and steps of its own. The two play overloads
 * wrap the extra rows in braces and pass them, with the steps, to the runner. The returned text is
 * searched for messages, printed bills and F7 offers. MULTI_FACTORY is spliced into the rows where
 * a test needs the multi-factory parameter of org 100.
 */
package kd.macc.sca.feealloc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.macc.sca.Scripts;

/** sca_mfgfeeallocstdnew through the runner, on mfgfeeallocstd.json. */
public class MfgFeeAllocStdTest {

    /** The org 100 accounts per production org (multi-factory parameter of the cost app). */
    public static final String MULTI_FACTORY = "'bos_appparam':[{'id':1,'appid':'/KIUHEXROK3D','org':{'$ref':'bos_org','id':100},'multifactoryaccount':true}]";

    /**
     * Plays the resource with no extra rows.
     */
    public static String play(String resource, String steps) throws IOException {
        return play(resource, null, steps);
    }

    /** Plays the resource's script with more rows (entity: [rows], as JSON without braces) and other steps. */
    public static String play(String resource, String data, String steps) throws IOException {
        // A null data stays null rather than becoming an empty object, so the runner adds no rows.
        return Scripts.play(MfgFeeAllocStdTest.class, resource, data == null ? null : "{" + data + "}", steps);
    }

    /**
     * Steps are null, so only the resource's own script runs, here on added expense items 400 and
     * 401. The new bill starts with allocation mould B on CC-AUX and org disabled. Its first save
     * is refused until an expense item and a standard are kept. The next save stores a second bill
     * whose row shows item 400.
     */
    @Test
    void newAssistBillChecksFirstRowThenSaves() throws IOException {
        // item 401 is a version of item 400: the bill stores the master
        String out = play("mfgfeeallocstd.json", "'er_expenseitemedit':[{'id':400,'masterid':400,'number':'EX00'},{'id':401,'masterid':400,'number':'EX01'}]", null);
        assertTrue(out.contains("(new): sca_mfgfeeallocstdnew {allocmold=B") && out.contains("costcenter=201(CC-AUX), appnum=sca, org=100(ORG1)}"), out);
        assertTrue(out.contains("enable false: org"), out);
        assertTrue(out.contains("tip: 保存失败，请维护费用项目和分配标准。"), out);
        assertTrue(out.contains("operation save: success"), out);
        assertTrue(out.contains("sca_mfgfeeallocstdnew: 2 row(s)"), out);
        assertTrue(out.contains("{seq=1, expenseitem=400(EX00), costdriver=301(CD01)"), out);
    }

    /**
     * Product groups 701 and 702 are product classes (grouptype 3) and 703 is not. The updatedata
     * operation reports success and leaves the stored assist bill with one row. A new bill on the
     * list's centre 202 then gets two beneficiary rows of 202. Submit is refused for rows 1 and 2
     * repeating a centre. After row 2 becomes 203, submit succeeds.
     */
    @Test
    void listTrimsAssistBillsAndBasicBillRules() throws IOException {
        String out = play("mfgfeeallocstd.json", "'bd_materialgroup':[{'id':701,'masterid':701,'number':'PG01','grouptype':'3'},"
                + "{'id':702,'masterid':702,'number':'PG02','grouptype':'3'},{'id':703,'masterid':703,'number':'MG03','grouptype':'1'}]", "["
                + "{'do':'list','form':'sca_mfgfeeallocstdnew','app':'sca'},"
                + "{'do':'op','key':'updatedata'},"
                + "{'do':'print','entity':'sca_mfgfeeallocstdnew'},"
                + "{'do':'search','values':{'costcenter.id':[202]}},{'do':'new'},"
                + "{'do':'set','field':'costaccount','value':10},"
                + "{'do':'set','field':'isbeneficiary','value':true},"
                + "{'do':'f7','field':'costcenter'},"
                + "{'do':'f7','field':'benefcostcenter','row':0},"
                + "{'do':'set','field':'expenseitem','value':401,'row':0},"
                + "{'do':'set','field':'costdriver','value':303,'row':0},"
                + "{'do':'set','field':'productgroup','value':701,'row':0},{'do':'f7','field':'productgroup','row':0},"
                + "{'do':'addrow','entry':'subentryentity'},{'do':'set','field':'benefcostcenter','value':202,'row':0},"
                + "{'do':'addrow','entry':'subentryentity'},{'do':'set','field':'benefcostcenter','value':202,'row':1},"
                + "{'do':'click','item':'bar_submit'},"
                + "{'do':'set','field':'benefcostcenter','value':203,'row':1},"
                + "{'do':'click','item':'bar_submit'}]");
        // updatedata keeps the first row of the stored assist bill
        assertTrue(out.contains("success: 数据升级成功。"), out);
        assertTrue(out.contains("costcenter=201(CC-AUX), entryentity=[1 rows]"), out);
        // the list's cost centre stays on the new bill (its duty gives mould C)
        assertTrue(out.contains("allocmold=C, isexpense=true, entryentity=[1 rows], billstatus=A, issender=true, isbeneficiary=true, costcenter=202(CC-BAS)"), out);
        // basic mould offers only basic-duty centres; beneficiaries are limited to the org's centres
        assertTrue(out.contains("F7 costcenter offers bos_costcenter: [202(CC-BAS)]"), out);
        assertTrue(out.contains("F7 benefcostcenter offers bos_costcenter: [201(CC-AUX), 202(CC-BAS), 203(CC-ADM)]"), out);
        // product groups: only product classes not chosen yet
        assertTrue(out.contains("F7 productgroup offers bd_materialgroup: [702(PG02)]"), out);
        // a sender bill with its cost centre passes the centre check; a repeated beneficiary does not
        assertFalse(out.contains("必录"), out);
        assertTrue(out.contains("对应的收益方第1，2行成本中心重复"), out);
        assertTrue(out.contains("operation submit: success"), out);
    }

    /**
     * Bill 801 is refused at first because an assist-production bill is locked to one row. After
     * updatedata trims it, submit succeeds. A new mould-B bill on CC-AUX is then refused as a
     * second standard for the same org, account and centre. It is also refused for reusing the
     * stored bill number OLD-B.
     */
    @Test
    void secondBillForSameCentreIsRejected() throws IOException {
        String out = play("mfgfeeallocstd.json", "["
                + "{'do':'list','form':'sca_mfgfeeallocstdnew','app':'sca'},"
                + "{'do':'select','ids':[801]},{'do':'op','key':'submit'},"
                + "{'do':'op','key':'updatedata'},{'do':'op','key':'submit'},"
                + "{'do':'new','params':{'costcenter':'201'}},{'do':'set','field':'billno','value':'OLD-B'},"
                + "{'do':'set','field':'costcenter','value':201},"
                + "{'do':'set','field':'allocmold','value':'B'},"
                + "{'do':'set','field':'costcenter','value':201},"
                + "{'do':'set','field':'costaccount','value':10},"
                + "{'do':'set','field':'expenseitem','value':402,'row':0},"
                + "{'do':'set','field':'costdriver','value':301,'row':0},"
                + "{'do':'click','item':'bar_submit'},{'do':'set','field':'billno','value':'NEW-B'},{'do':'click','item':'bar_submit'}]");
        assertTrue(out.contains("保存失败。分配类型为辅助生产分配时，分配标准锁定为一行。"), out);
        assertTrue(out.contains("operation submit: success"), out);
        assertTrue(out.contains("提交失败。当前核算组织+成本账簿+成本中心【CC-AUX/辅助车间】组合下已经维护了成本中心间分配标准。"), out);
        // a new bill may not take the number of a stored one
        assertTrue(out.contains("编号“OLD-B”分配标准已存在，不允许提交。"), out);
    }

    /**
     * With the pct app started on account 10, PCT-1 is submitted without the mould-versus-centre
     * error. It still fails on its row 1 missing a driver.
     */
    @Test
    void pctBillSkipsOnlyTheDutyCheck() throws IOException {
        // a pct bill of a non-production mould on the basic-duty centre, its row without a driver
        String out = play("mfgfeeallocstd.json", "'sca_startstdcost':[{'id':12,'org':{'$ref':'bos_org','id':100},'appnum':'pct',"
                + "'entryentity':[{'costaccount':{'$ref':'cal_bd_costaccount','id':10},'isenabled':true,'isinit':true}]}],"
                + "'sca_mfgfeeallocstdnew':[{'id':803,'billno':'PCT-1','org':{'$ref':'bos_org','id':100},'costaccount':{'$ref':'cal_bd_costaccount','id':10},"
                + "'allocmold':'A','appnum':'pct','billstatus':'A','issender':true,'isexpense':true,'costcenter':{'$ref':'bos_costcenter','id':202},"
                + "'entryentity':[{'expenseitem':{'$ref':'er_expenseitemedit','id':401}}]}]",
                "[{'do':'list','form':'sca_mfgfeeallocstdnew','app':'pct'},{'do':'select','ids':[803]},{'do':'op','key':'submit'}]");
        assertFalse(out.contains("分配类型与成本中心不匹配"), out);
        assertTrue(out.contains("保存失败。请维护第1行费用项目/分配标准。"), out);
    }

    /**
     * Org 100 maps only centre 202 to production org 100, while group 602 holds the unmapped 201.
     * The centre F7 therefore narrows to 202 with duty 4. Beneficiary 201 stops the new bill's
     * submit. Auditing 802 fails through its group member 201. Submitting 801, which has no
     * manuorg, fails on the required production org.
     */
    @Test
    void multiFactoryNeedsManuorgAndMappedBeneficiaries() throws IOException {
        String out = play("mfgfeeallocstd.json", MULTI_FACTORY
                + ",'cad_centermanuorg':[{'id':1,'org':{'$ref':'bos_org','id':100},'manuorg':{'$ref':'bos_org','id':100},'billstatus':'C',"
                + "'appnum':'sca','effectdate':'2000-01-01','expdate':'2999-12-31','entryentity':[{'costcenter':{'$ref':'bos_costcenter','id':202}}]}]"
                + ",'cad_costcentergroup':[{'id':602,'number':'G02','org':{'$ref':'bos_org','id':100},'entryentity':[{'costcenter':{'$ref':'bos_costcenter','id':201}}]}]"
                + ",'sca_mfgfeeallocstdnew':[{'id':802,'billno':'MF-1','org':{'$ref':'bos_org','id':100},'manuorg':{'$ref':'bos_org','id':100},"
                + "'allocmold':'C','appnum':'sca','billstatus':'B','entryentity':[{'subentryentity':[{'centergroup':{'$ref':'cad_costcentergroup','id':602}}]}]}]", "["
                + "{'do':'new','form':'sca_mfgfeeallocstdnew','app':'sca','params':{'costcenter':'202','orgId':100}},"
                + "{'do':'set','field':'costaccount','value':10},"
                + "{'do':'set','field':'expenseitem','value':401,'row':0},{'do':'set','field':'costdriver','value':303,'row':0},"
                + "{'do':'click','item':'bar_save'},"
                + "{'do':'set','field':'manuorg','value':100},{'do':'f7','field':'costcenter'},{'do':'set','field':'costcenter','value':202},"
                + "{'do':'addrow','entry':'subentryentity'},{'do':'set','field':'benefcostcenter','value':202,'row':0},"
                + "{'do':'addrow','entry':'subentryentity'},{'do':'set','field':'benefcostcenter','value':201,'row':1},"
                + "{'do':'click','item':'bar_submit'},{'do':'back'},"
                + "{'do':'list','form':'sca_mfgfeeallocstdnew','app':'sca'},{'do':'select','ids':[802]},{'do':'op','key':'audit'},{'do':'select','ids':[801]},{'do':'op','key':'submit'}]");
        // the org is multi-factory: the production org is required and limits the cost centres to its mapping
        assertTrue(out.contains("mustinput true: manuorg"), out);
        assertTrue(out.contains("- 请填写“manuorg”。"), out);
        // a stored bill without it, submitted from the list, is refused by the submit's own check
        assertTrue(out.contains("核算组织与成本账簿组合下启用多工厂，生产组织必录。"), out);
        // The filter joins org 100's mapped centres (only 202) with orgduty 4.
        assertTrue(out.contains("F7 costcenter filters [(accountorg = 100 AND (id in [202])), orgduty = 4]"), out);
        // a beneficiary without a production-org mapping stops submit; a group's unmapped member stops audit
        assertTrue(out.contains("提交失败。成本中心【CC-AUX/辅助车间】未维护成本中心与生产组织对应表，请先维护对应表。"), out);
        assertTrue(out.contains("审核失败。受益成本中心组下成本中心【CC-AUX/辅助车间】未维护成本中心与生产组织对应表，请先维护对应表。"), out);
    }
}
