/*
 * Checks imported absorbed-cost rows against the stored cost objects before save, and points each
 * row's period at its cost account's current period. A first pass collects cost account numbers
 * and cost object bill numbers from the non-empty rows. These feed one cost-account lookup and one
 * query of cost objects. A second pass removes any row whose org, cost account, manufacturing org
 * or cost center differs from its stored cost object, and logs a failure at that row's start
 * index. A third pass strips status and timestamp columns and rewrites the period reference so it
 * is imported by id.
 */
package kd.macc.sca.opplugin.calc;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AbsorbCostBatchImportOp extends BatchImportPlugin {
    @Override
    protected void beforeSave(List<ImportBillData> billDataList, ImportLogger logger) {
        super.beforeSave(billDataList, logger);
        // 针对后期维护的核算对象的成本核算体系和生产组织与导入的模板数据逐一进行校验，若不同，记入失败日志且不进行导入。
        Map<String, Long> costAccountNumberMap = new HashMap<>(billDataList.size());
        Map<String, Long> costObjectNumberMap = new HashMap<>(billDataList.size());
        // This map and the three below it are keyed by cost object bill number. They hold the
        // stored number of each related field, as the query returns it.
        Map<String, String> costObjectOrgMap = new HashMap<>(billDataList.size());
        Map<String, String> costObjectCostAccountMap = new HashMap<>(billDataList.size());
        Map<String, String> costObjectManuOrgMap = new HashMap<>(billDataList.size());
        Map<String, String> costObjectCostCenterMap = new HashMap<>(billDataList.size());
        for (ImportBillData importBillData : billDataList) {
            // Empty rows are skipped in every pass and are never removed or logged.
            if (importBillData.isEmpty()) {
                continue;
            }
            JSONObject data = importBillData.getData();

            JSONObject costAccountJsonObject = data.getJSONObject("costaccount");
            if (costAccountJsonObject != null
                    && !CadEmptyUtils.isEmpty(costAccountJsonObject.getString("number"))) {
                costAccountNumberMap.put(costAccountJsonObject.getString("number"), null);
            }

            JSONObject costObjectJsonObject = data.getJSONObject("costobject");
            if (costObjectJsonObject != null
                    && !CadEmptyUtils.isEmpty(costObjectJsonObject.getString("billno"))) {
                String costObjectNumber = costObjectJsonObject.getString("billno");
                costObjectNumberMap.put(costObjectNumber, null);
            }
        }
        // Numbers that the helper does not resolve under "sca" are absent from the new map. Later
        // lookups for them return null, and the period pass skips those rows.
        costAccountNumberMap = CostAccountHelper.getCostAccountByNumber(costAccountNumberMap.keySet(), "sca");

        QFilter costObjectFilter = new QFilter("billno", "in", costObjectNumberMap.keySet());
        // The or-clause also admits cost objects whose cost account id is 0. Their org,
        // manufacturing org and cost center are still compared.
        QFilter costAccountFilter = new QFilter("costaccount.id", "in", costAccountNumberMap.values())
                .or("costaccount.id", "=", 0L);
        DynamicObjectCollection costObjectCollection = QueryServiceHelper.query("cad_costobject",
                "billno, org.number orgnumber, costaccount.number costaccountnumber, manuorg.number manuorgnumber, costcenter.number costcenternumber",
                new QFilter[] {costObjectFilter, costAccountFilter});
        // If a bill number is returned more than once, its maps keep the values from the last row.
        for (DynamicObject costObject : costObjectCollection) {
            String costObjectNumber = costObject.getString("billno");
            String org = costObject.getString("orgnumber");
            String costAccount = costObject.getString("costaccountnumber");
            String manuOrg = costObject.getString("manuorgnumber");
            String costCenter = costObject.getString("costcenternumber");
            costObjectOrgMap.put(costObjectNumber, org);
            costObjectCostAccountMap.put(costObjectNumber, costAccount);
            costObjectManuOrgMap.put(costObjectNumber, manuOrg);
            costObjectCostCenterMap.put(costObjectNumber, costCenter);
        }

        Iterator<ImportBillData> iterator = billDataList.iterator();
        // This one message is logged for all four kinds of mismatch.
        final String message = ResManager.loadKDString("模板中成本核算对象“%s”的生产组织与成本中心与模板维护的生产组织与成本中心不一致。",
                "AbsorbCostBatchImportOp_0", "macc-sca-form");
        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            if (importBillData.isEmpty()) {
                continue;
            }
            JSONObject data = importBillData.getData();

            JSONObject costObjectJsonObject = data.getJSONObject("costobject");
            if (costObjectJsonObject == null
                    || CadEmptyUtils.isEmpty(costObjectJsonObject.getString("billno"))) {
                continue;
            }
            String costObjectNumber = costObjectJsonObject.getString("billno");

            JSONObject orgJsonObject = data.getJSONObject("org");
            if (orgJsonObject != null  && !CadEmptyUtils.isEmpty(orgJsonObject.getString("number"))) {
                String org = orgJsonObject.getString("number");
                // A cost object that the query did not return yields null here. Any non-empty
                // template org then fails: for example, org "A" against a missing cost object
                // removes the row.
                if (org != null && !org.equals(costObjectOrgMap.get(costObjectNumber))) {
                    // Removing through the iterator keeps the loop valid, and the removed row is
                    // not saved. The continue stops later checks, so each row logs at most one
                    // failure.
                    iterator.remove();
                    logger.log(importBillData.getStartIndex(),
                            String.format(message, costObjectNumber))
                            .fail();
                    continue;
                }
            }

            JSONObject costAccountJsonObject = data.getJSONObject("costaccount");
            // Unlike the other three checks, this one runs only when the stored cost account
            // number is also non-empty. A cost object with no stored number, or one the query did
            // not return, never fails on this field.
            if (costAccountJsonObject != null  && !CadEmptyUtils.isEmpty(costAccountJsonObject.getString("number"))
            && !CadEmptyUtils.isEmpty(costObjectCostAccountMap.get(costObjectNumber))) {
                String excelCostAccount = costAccountJsonObject.getString("number");
                String costAccount = costObjectCostAccountMap.get(costObjectNumber);
                if (!costAccount.equals(excelCostAccount)) {
                    iterator.remove();
                    logger.log(importBillData.getStartIndex(),
                            String.format(message, costObjectNumber))
                            .fail();
                    continue;
                }
            }

            JSONObject manuOrgJsonObject = data.getJSONObject("manuorg");
            if (manuOrgJsonObject != null  && !CadEmptyUtils.isEmpty(manuOrgJsonObject.getString("number"))) {
                String manuOrg = manuOrgJsonObject.getString("number");
                if (manuOrg != null && !manuOrg.equals(costObjectManuOrgMap.get(costObjectNumber))) {
                    iterator.remove();
                    logger.log(importBillData.getStartIndex(),
                            String.format(message, costObjectNumber))
                            .fail();
                    continue;
                }
            }

            JSONObject costCenterJsonObject = data.getJSONObject("costcenter");
            if (costCenterJsonObject != null  && !CadEmptyUtils.isEmpty(costCenterJsonObject.getString("number"))) {
                String costCenter = costCenterJsonObject.getString("number");
                if (costCenter != null && !costCenter.equals(costObjectCostCenterMap.get(costObjectNumber))) {
                    // This is the last check, so a failing row needs no continue.
                    iterator.remove();
                    logger.log(importBillData.getStartIndex(),
                            String.format(message, costObjectNumber))
                            .fail();
                }
            }
        }

        // 针对“期间”字段，把导入模板的“期间”字段改为成本核算体系的当前期间。
        Map<Long, Long> accountCurrentPeriod = PeriodHelper
                .getAccountCurrentPeriod(new HashSet<>(costAccountNumberMap.values()));
        // This pass walks only the rows that survived validation. Current periods were fetched
        // once for all resolved account ids.
        iterator = billDataList.iterator();
        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            if (importBillData.isEmpty()) {
                continue;
            }
            JSONObject data = importBillData.getData();
            // Status and timestamp columns are dropped from every imported row rather than taken
            // from the template.
            data.remove("billstatus");
            data.remove("createtime");
            data.remove("modifytime");
            data.remove("auditdate");
            JSONObject costAccountJsonObject = data.getJSONObject("costaccount");
            if (costAccountJsonObject == null
                    || CadEmptyUtils.isEmpty(costAccountJsonObject.getString("number"))) {
                continue;
            }
            String costAccountNumber = costAccountJsonObject.getString("number");
            Long costAccountId = costAccountNumberMap.get(costAccountNumber);
            // If the row's account number was not resolved to an id, the row keeps its imported
            // period.
            if (CadEmptyUtils.isEmpty(costAccountId)) {
                continue;
            }
            // An account with no current period leaves the row's imported period as it is.
            Long periodId = accountCurrentPeriod.get(costAccountId);
            if (periodId == null) {
                continue;
            }
            JSONObject periodJsonObject = data.getJSONObject("period");
            if (periodJsonObject == null) {
                // A row with no period column gets a new reference that imports by id.
                JSONObject newJson = new JSONObject();
                newJson.put("importprop", "id");
                newJson.put("id", periodId);
                data.put("period", newJson);
            } else {
                // The importprop becomes "id" only if it is currently "number", but the id is set
                // either way. For example, {importprop:"number", number:"X"} becomes
                // {importprop:"id", number:"X", id:periodId}.
                periodJsonObject.replace("importprop", "number", "id");
                periodJsonObject.put("id", periodId);
            }
        }
    }
}
