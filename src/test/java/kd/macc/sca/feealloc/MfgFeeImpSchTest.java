package kd.macc.sca.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** sca_mfgfeeimpsch through the runner, on mfgfeeimpsch.json. */
class MfgFeeImpSchTest {

    @Test
    void newFromListSourceSystemAndImport() throws IOException {
        String out = MfgFeeAllocStdTest.play("mfgfeeimpsch.json", null);
        // defaults from the list: org, cost account and its account book, ledger source with its voucher bill
        assertTrue(out.contains("org=100(ORG1), costaccount=10(CA01), accountbook=31(B01)"), out);
        assertTrue(out.contains("srcbizsys=1(gl), srcbill=gl_voucher"), out);
        assertTrue(out.contains("tip: 保存失败，来源科目不能为空。"), out);
        // payables: local amount preselected, cost centre matched from the bill
        assertTrue(out.contains("combo srcbill: [ap_finapbill=财务应付单]"), out);
        assertTrue(out.contains("operation save: success"), out);
        assertTrue(out.contains("amount=e_localamt, costcentertype=2, expenseitemtype=1"), out);
        assertTrue(out.contains("imported: {billno=IMP-1, appnum=sca, addtype=execl, billstatus=A}"), out);
    }

    @Test
    void duplicateSchemeAndNewNeedsOrg() throws IOException {
        String out = MfgFeeAllocStdTest.play("mfgfeeimpsch.json", "["
                + "{'do':'list','form':'sca_mfgfeeimpsch','app':'sca'},{'do':'new'},"
                + "{'do':'set','field':'srcbizsys','value':2},{'do':'set','field':'srcbill','value':'ap_finapbill'},"
                + "{'do':'click','item':'bar_save'},{'do':'back'},{'do':'new'},"
                + "{'do':'set','field':'srcbizsys','value':2},{'do':'set','field':'srcbill','value':'ap_finapbill'},"
                + "{'do':'click','item':'bar_save'},{'do':'back'},{'do':'back'},"
                + "{'do':'list','form':'sca_mfgfeeimpsch','app':'sca'},{'do':'search','values':{'org.id':['']}},"
                + "{'do':'cache'}]");
        assertTrue(out.contains("tip: 当前核算组织已存在相同来源单据的引入方案。"), out);
    }
}
