/*
 * Plays the overhead allocation standard bill, sca_overheadallotcost, on overheadallotcost.json
 * through MfgFeeAllocStdTest.play and checks the printed output. The tests cover the new bill's
 * org default and F7 lists, required fields that the form switches on, save and audit checks on
 * bad or incomplete bills, the refusal of a duplicate number, and how the cost centre group list
 * follows the production org when multi-factory accounting is on.
 */
package kd.macc.sca.restore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.macc.sca.feealloc.MfgFeeAllocStdTest;

/** sca_overheadallotcost through the runner, on overheadallotcost.json. */
class OverheadAllotCostTest {

    @Test
    void newBillFiltersAndSaveRules() throws IOException {
        // Only the data path is passed, and null for the rest. The assertions check the bill's
        // defaults, three F7 lists, the must-input sub-element and a submit that succeeds.
        String out = MfgFeeAllocStdTest.play("/kd/macc/sca/restore/overheadallotcost.json", null);
        assertTrue(out.contains("allocmold=C, org=100(ORG1), appnum=sca"), out);
        // the product group F7 now has its listener: only type-3 groups not yet used
        assertTrue(out.contains("F7 productgroup offers bd_materialgroup: [702(PG02)]"), out);
        assertTrue(out.contains("F7 costcenter offers bos_costcenter: [202(CC-BAS)]"), out);
        assertTrue(out.contains("F7 costdriver offers cad_costdriver: [303(CD03)]"), out);
        // the form made the row's sub-element must-input
        assertTrue(out.contains("- 请填写“subelement”。"), out);
        assertTrue(out.contains("operation submit: success"), out);
    }

    @Test
    void newBillWithoutOrgParamLeavesOrgOpen() throws IOException {
        // Opened from the list without an orgId param, the new bill leaves org editable.
        String out = MfgFeeAllocStdTest.play("/kd/macc/sca/restore/overheadallotcost.json", "[{'do':'list','form':'sca_overheadallotcost','app':'sca'},{'do':'new'}]");
        assertTrue(out.contains("enable true: org"), out);
    }

    @Test
    void badDimensionOfOneBillDoesNotStopTheNext() throws IOException {
        // The stored bills are OH-880, with nothing but its number, and OH-881, a sender by cost
        // centre 202 with one empty entry row. The first new bill asks for allocdim material,lot.
        // The second reuses the number OH-880 and is saved first as a non-sender, then as a
        // sender. Last, both stored bills are audited from the list.
        String out = MfgFeeAllocStdTest.play("/kd/macc/sca/restore/overheadallotcost.json", "'sca_overheadallotcost':[{'id':880,'billno':'OH-880'},"
                + "{'id':881,'billno':'OH-881','issender':true,'costcenter':{'$ref':'bos_costcenter','id':202},'entryentity':[{}]}]", "["
                + "{'do':'new','form':'sca_overheadallotcost','app':'sca','params':{'orgId':100}},"
                + "{'do':'set','field':'costaccount','value':10},{'do':'set','field':'allocdim','value':'material,lot'},"
                + "{'do':'set','field':'costcenter','value':202},{'do':'set','field':'subelement','value':501,'row':0},{'do':'click','item':'bar_save'},{'do':'back'},"
                + "{'do':'new','form':'sca_overheadallotcost','app':'sca','params':{'orgId':100}},{'do':'set','field':'billno','value':'OH-880'},"
                + "{'do':'set','field':'costaccount','value':10},{'do':'set','field':'issender','value':false},"
                + "{'do':'click','item':'bar_save'},{'do':'set','field':'issender','value':true},{'do':'set','field':'costcenter','value':202},"
                + "{'do':'set','field':'subelement','value':501,'row':0},{'do':'click','item':'bar_save'},"
                + "{'do':'list','form':'sca_overheadallotcost','app':'sca'},{'do':'select','ids':[880,881]},{'do':'op','key':'audit'}]");
        // This message, saying the cost object bill has no dimension field marked material, comes
        // from the allocdim of material,lot.
        assertTrue(out.contains("成本核算对象单据未增加标识为material的物料维度字段"), out);
        // a sender by cost centre group makes the group must-input
        assertTrue(out.contains("- 请填写“costcentergroup”。"), out);
        // stored bills audited from the list are refused by the audit's own checks
        assertTrue(out.contains("- 按成本中心组设置发送方，成本中心组不允许为空。\n    - 保存失败。请维护第1行成本子要素/分配标准。"), out);
        // a new bill may not take the number of a stored one
        assertTrue(out.contains("编号“OH-880”分配标准已存在，不允许保存。"), out);
    }

    @Test
    void multiFactoryGroupsFollowManuorg() throws IOException {
        // The MULTI_FACTORY rows turn multi-factory accounting on. G1 belongs to production org
        // 100 and G2 to none, and both are valid across the whole date range.
        String out = MfgFeeAllocStdTest.play("/kd/macc/sca/restore/overheadallotcost.json", MfgFeeAllocStdTest.MULTI_FACTORY
                + ",'cad_costcentergroup':[{'id':611,'number':'G1','org':{'$ref':'bos_org','id':100},'manuorg':{'$ref':'bos_org','id':100},"
                + "'effectdate':'2000-01-01','expdate':'2999-12-31'},"
                + "{'id':612,'number':'G2','org':{'$ref':'bos_org','id':100},'effectdate':'2000-01-01','expdate':'2999-12-31'}]", "["
                + "{'do':'new','form':'sca_overheadallotcost','app':'sca','params':{'orgId':100}},{'do':'set','field':'issender','value':false},"
                + "{'do':'f7','field':'costcentergroup'},{'do':'set','field':'manuorg','value':100},{'do':'f7','field':'costcentergroup'}]");
        // Multi-factory accounting makes manuorg both shown and required.
        assertTrue(out.contains("mustinput true: manuorg") && out.contains("visible true: manuorg"), out);
        // without a production org only groups of none are offered, then the org's own
        assertTrue(out.contains("F7 costcentergroup offers cad_costcentergroup: [612(G2)]"), out);
        assertTrue(out.contains("F7 costcentergroup offers cad_costcentergroup: [611(G1)]"), out);
    }
}
