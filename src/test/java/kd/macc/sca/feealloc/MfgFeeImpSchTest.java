/*
 * Checks the manufacturing-fee import scheme form (sca_mfgfeeimpsch) by playing scripted UI steps
 * against mfgfeeimpsch.json with MfgFeeAllocStdTest.play. Each test then searches the printed
 * transcript for expected lines. The tests differ only in the extra data rows and the step script
 * they pass to play. Every assertion passes the whole transcript as its message, so a failure
 * prints everything the run produced.
 */
package kd.macc.sca.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** sca_mfgfeeimpsch through the runner, on mfgfeeimpsch.json. */
class MfgFeeImpSchTest {

    @Test
    void newFromListSourceSystemAndImport() throws IOException {
        // No step list is given here, so the run uses what play does for this data file alone. The
        // assertions below show that this run covers defaults, a refused save, a switch to
        // payables and an import.
        String out = MfgFeeAllocStdTest.play("mfgfeeimpsch.json", null);
        // defaults from the list: org, cost account and its account book, ledger source with its voucher bill
        assertTrue(out.contains("org=100(ORG1), costaccount=10(CA01), accountbook=31(B01)"), out);
        // Source business system 1 is printed as gl, and the voucher bill is then preselected as
        // the source bill.
        assertTrue(out.contains("srcbizsys=1(gl), srcbill=gl_voucher"), out);
        // Saving while no source account is set is refused with a tip, so this refused save must
        // appear in the transcript as well as the later success.
        assertTrue(out.contains("tip: 保存失败，来源科目不能为空。"), out);
        // payables: local amount preselected, cost centre matched from the bill
        assertTrue(out.contains("combo srcbill: [ap_finapbill=财务应付单, ap_process=加工费应付单]"), out);
        // contains passes if any save in the transcript succeeded, not only the last one.
        assertTrue(out.contains("operation save: success"), out);
        // The cost-centre and expense-item types are checked as raw stored values, not captions.
        assertTrue(out.contains("amount=e_localamt, costcentertype=2, expenseitemtype=1"), out);
        // The imported scheme row is printed as a map, so its key order and spelling
        // (addtype=execl) must match exactly.
        assertTrue(out.contains("imported: {billno=IMP-1, appnum=sca, addtype=execl, billstatus=A}"), out);
    }

    @Test
    void duplicateSchemeAndNewNeedsOrg() throws IOException {
        // The extra rows add a voucher and an existing scheme 90 for org 100 and cost account 10,
        // whose entry maps bizdate to bookeddate and amount to debitlocal. The steps save a
        // payables scheme twice, so the second save meets the first. They then search the list
        // with an empty org id and print the cache.
        String out = MfgFeeAllocStdTest.play("mfgfeeimpsch.json", "'gl_voucher':[{'id':1,'bookeddate':'2024-01-31'}],"
                + "'sca_mfgfeeimpsch':[{'id':90,'billno':'IMP-9','org':{'$ref':'bos_org','id':100},'costaccount':{'$ref':'cal_bd_costaccount','id':10},"
                + "'appnum':'sca','entryentity':[{'id':91,'bizdate':'bookeddate','amount':'debitlocal'}]}]", "["
                + "{'do':'list','form':'sca_mfgfeeimpsch','app':'sca'},{'do':'new'},"
                + "{'do':'set','field':'srcbizsys','value':2},{'do':'set','field':'srcbill','value':'ap_finapbill'},"
                + "{'do':'click','item':'bar_save'},{'do':'back'},{'do':'new'},"
                + "{'do':'set','field':'srcbizsys','value':2},{'do':'set','field':'srcbill','value':'ap_finapbill'},"
                + "{'do':'click','item':'bar_save'},{'do':'back'},{'do':'back'},"
                + "{'do':'list','form':'sca_mfgfeeimpsch','app':'sca'},{'do':'search','values':{'org.id':['']}},"
                + "{'do':'cache'}]");
        // The second scheme for the same org and source bill is refused as a duplicate.
        assertTrue(out.contains("tip: 当前核算组织已存在相同来源单据的引入方案。"), out);
        // the list shows a scheme row's date and amount fields by their captions
        assertTrue(out.contains("cell bizdate[0]=单据体.bookeddate\n  cell amount[0]=借方金额（本位币）,"), out);
    }

    @Test
    void assistGroupDialogCallbackAndImportMatch() throws IOException {
        // This is the JSON the assist-group dialog returns: one row for field 71 with condition
        // "=" and base-data ids 81 and 82. Its double quotes are escaped in Java because the
        // string is placed inside a single-quoted step value.
        String value = "{\"entryentity\":[{\"fieldname\":{\"$ref\":\"bd_asstacttype\",\"id\":71},\"condition\":\"=\","
                + "\"value\":[{\"fbasedataid_id\":\"81\"},{\"fbasedataid_id\":\"82\"}]}]}";
        // The dialog is opened and closed twice. The first close returns data with no row index
        // and is refused; the second returns index 0 with the JSON above. After saving, scheme
        // 100000004 is reopened and printed. The import then matches account number 5101 against
        // the two candidate ids 61 and 62.
        String out = MfgFeeAllocStdTest.play("mfgfeeimpsch.json", "["
                + "{'do':'list','form':'sca_mfgfeeimpsch','app':'sca'},{'do':'new'},"
                + "{'do':'set','field':'accountviews','value':[61]},{'do':'set','field':'costcentertype','value':'2','row':0},"
                + "{'do':'click','item':'showassgrp'},{'do':'close','data':{'express':'x','value':'x'}},"
                + "{'do':'click','item':'showassgrp'},{'do':'close','data':{'express':'部门 = 生产部,机修部','index':'0','value':'" + value + "'}},"
                + "{'do':'click','item':'bar_save'},{'do':'back'},{'do':'open','id':100000004},{'do':'model'},"
                + "{'do':'import','data':{'billno':'IMP-2','accountbook':{'number':'B01'}},"
                + "'match':{'field':'accountviews','entity':'bd_accountview','key':'number','value':'5101','ids':[61,62]}}]");
        // the dialog gets the row, org and accounts; a result without its row is refused
        assertTrue(out.contains("form shown: sca_amortassgrp {accountId=61, assgrp=null, index=0"), out);
        // The refusal comes from the first close, whose data has no index.
        assertTrue(out.contains("tip: 返回数据有误，请重新编辑表达式。"), out);
        // the chosen values are kept by id and shown again, by name, when the scheme is opened
        assertTrue(out.contains("showassgrp=行政组织 = 生产部,机修部;, assgrp={\"f0001\":[\"81\",\"82\"]}, assgrpcondition={\"f0001\":\"=\"}"), out);
        // of two accounts numbered 5101 the import keeps the one of the book's account table
        assertTrue(out.contains("import match accountviews: [61]"), out);
    }

    @Test
    void multiFactoryCostCentresFollowManuorg() throws IOException {
        // MULTI_FACTORY is extended with two cost centres of accounting org 100 and one relation
        // from org 100 to manuorg 100. The relation lists only centre 202 and is effective over a
        // range wide enough to cover any test date.
        String out = MfgFeeAllocStdTest.play("mfgfeeimpsch.json", MfgFeeAllocStdTest.MULTI_FACTORY
                + ",'bos_costcenter':[{'id':201,'number':'CC1','accountorg':{'$ref':'bos_org','id':100}},"
                + "{'id':202,'number':'CC2','accountorg':{'$ref':'bos_org','id':100}}]"
                + ",'cad_centermanuorg':[{'id':1,'org':{'$ref':'bos_org','id':100},'manuorg':{'$ref':'bos_org','id':100},'billstatus':'C',"
                + "'appnum':'sca','effectdate':'2000-01-01','expdate':'2999-12-31','entryentity':[{'costcenter':{'$ref':'bos_costcenter','id':202}}]}]", "["
                + "{'do':'list','form':'sca_mfgfeeimpsch','app':'sca'},{'do':'new'},{'do':'f7','field':'costcenter','row':0},"
                + "{'do':'set','field':'manuorg','value':100},{'do':'f7','field':'costcenter','row':0}]");
        // With the multi-factory data loaded, the production-org field becomes visible.
        assertTrue(out.contains("visible true: manuorg"), out);
        // The first cost-centre F7 runs before manuorg is set and is refused with this tip.
        assertTrue(out.contains("tip: 请先填充生产组织。"), out);
        // After manuorg 100 is set, only 202 is offered, although 201 also belongs to org 100,
        // because only 202 appears in the relation's entry.
        assertTrue(out.contains("F7 costcenter offers bos_costcenter: [202(CC2)]"), out);
    }
}
