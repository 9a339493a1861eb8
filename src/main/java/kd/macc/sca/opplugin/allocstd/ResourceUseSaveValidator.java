/*
 * Checks each resource-use bill being saved. It checks the format of the process sequence and the
 * operation number. It checks each entry's cost-object book date against the end of the current
 * period of the org's cost account. It requires a work-hour unit when actual hours are entered.
 * For Excel imports, it checks that the manufacturing org is among those the accounting org
 * permits. Lookups for cost account, current period and permitted manufacturing orgs are cached
 * across the bills of one validate call, so bills that share an org or account reuse one result.
 */
package kd.macc.sca.opplugin.allocstd;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description 资源消耗保存校验
 */
public class ResourceUseSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		Map<Long, Long> orgCostAccountMap = new HashMap<>(16);
		Map<Long, DynamicObject> costAccountPeriodMap = new HashMap<>(16);
		Map<Long, List<Long>> orgManuOrgMap = new HashMap<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject resouceBill = dataEntity.getDataEntity();
			String appNum = resouceBill.getString("appnum");
			List<DynamicObject> entryentity = resouceBill.getDynamicObjectCollection("entryentity");
			// A 1-based row number, used in row-level error messages.
			int index = 1;
			long org = 0;
			// The org may be a loaded object or a raw id; any other form leaves it at 0.
			if (resouceBill.get("org") instanceof DynamicObject){
				org=resouceBill.getLong("org.id");
			}else if (resouceBill.get("org") instanceof Long){
				org=resouceBill.getLong("org");
			}
			//组织对应的成本账簿
			if (!orgCostAccountMap.containsKey(org)) {
				orgCostAccountMap.put(org, CostAccountHelper.getCostAccountByAccoutOrg(org, appNum));
			}
			Long costAccountId = orgCostAccountMap.get(org);
			if (!costAccountPeriodMap.containsKey(costAccountId)) {
				costAccountPeriodMap.put(costAccountId,PeriodHelper.getCurrentPeriod(costAccountId));
			}
			DynamicObject currentPeriod = costAccountPeriodMap.get(costAccountId);
			Set<Long> costObjectIds = new HashSet<>(16);
			for (DynamicObject entry : entryentity) {
				Object costObject = entry.get("costobject");
				if (costObject == null) {
					continue;
				}
				// The cost-object ids of all entries are gathered so their book dates come from
				// one query per bill.
				long costObjectId = 0L;
				if (costObject instanceof DynamicObject){
					costObjectId = entry.getDynamicObject("costobject").getLong("id");
				}else if(costObject instanceof Long){
					costObjectId = Long.parseLong(String.valueOf(costObject));
				}
				costObjectIds.add(costObjectId);
			}

            // 序列号校验,4位以内的正整数
			String processSeqStr = resouceBill.getString("processseq");
            // The pattern allows 1 to 4 digits that are not all zeros: "12" and "0012" pass, while
            // "0", "0000", "12345" and "1a" fail. A failure is reported with addErrorMessage, not
            // the fatal variant used for the row checks.
            if (!CadEmptyUtils.isEmpty(processSeqStr) && !processSeqStr.matches("^(?!0+$)\\d{1,4}$")) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("序列号【%s】不合法，请输入4位或4位以内的正整数。",
                                "ResourceUseSaveOpPlugin_3", "macc-sca-form",
                                new Object[] {}), processSeqStr));
            }

            // 工序号校验,4位以内的正整数
			String operationNoStr = resouceBill.getString("operationno");
            if (!CadEmptyUtils.isEmpty(operationNoStr) && !operationNoStr.matches("^(?!0+$)\\d{1,4}$")) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("工序号“%s”不合法，请输入4位或4位以内的正整数。",
                                "ResourceUseSaveOpPlugin_10", "macc-sca-form",
                                new Object[] {}), operationNoStr));
            }

			// The query returns id and bookdate for this bill's cost objects, and the results are
			// mapped from id to book date for the row loop.
			QFilter qFilter = new QFilter("id", "in", costObjectIds);
			DataSet costObjectInfo = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject",
					"id,bookdate", qFilter.toArray(), null);
			Map<Long, Date> costInfoMap = new HashMap<>(16);
			costObjectInfo.forEach(s -> {
				costInfoMap.put(s.getLong("id"), s.getDate("bookdate"));
			});

			for (DynamicObject entry : entryentity) {
				// The work-hour unit may be a loaded object or a raw id, so both forms are read
				// into one id.
				Long workHourid = 0L;
				if (entry.get("workhour") instanceof DynamicObject){
					workHourid = entry.getLong("workhour.id");
				}else {
					workHourid =entry.getLong("workhour");
				}
				// Without a current period, or for a row without a cost object, the book-date
				// check is skipped; the work-hour check and the row counter still run.
				Object costObject = entry.get("costobject");
				if (currentPeriod != null && costObject != null) {
					long costObjectId = 0L;
					if (costObject instanceof DynamicObject){
						costObjectId = entry.getDynamicObject("costobject").getLong("id");
					}else if(costObject instanceof Long){
						costObjectId = Long.parseLong(String.valueOf(costObject));
					}
					Date endDate = currentPeriod.getDate("enddate");
					Date bookDate = costInfoMap.get(costObjectId);
					if (endDate != null && bookDate != null) {
						// The book date is compared with DateUtils.getDayEndTime of the period end
						// date; a later book date adds one fatal message per offending row.
						if (bookDate.getTime() > DateUtils.getDayEndTime(endDate).getTime()) {
							addFatalErrorMessage(dataEntity,
									String.format(
											ResManager.loadKDString("导入失败，成本核算对象记账日期大于当前期间结束日期。",
													"ResourceUseSaveOpPlugin_7", "macc-sca-form",
													new Object[] { }),
											index));
						}
					}
				}
				BigDecimal facthour = entry.getBigDecimal("facthour");
				// Any nonzero actual hours, negative ones included, require a work-hour unit; zero
				// hours need none.
				if (facthour.compareTo(BigDecimal.ZERO) != 0) {
					if (CadEmptyUtils.isEmpty(workHourid)) {
						addFatalErrorMessage(dataEntity,
								String.format(ResManager.loadKDString(
										"保存失败，明细信息第%d行，录入了实际工时，工时单位不能为空。",
										"ResourceUseSaveOpPlugin_2", "macc-sca-form", new Object[] {}),
										index));
					}

				}
				// The counter advances for every entry, including those without a cost object, so
				// messages name the entry's real position.
				index++;
			}

			String source = dataEntity.getDataEntity().getString("source");
			// The manufacturing org is read in either object or raw-id form, like org above.
			Long manuorgId = 0L;
			if (resouceBill.get("manuorg") instanceof DynamicObject){
				manuorgId = resouceBill.getLong("manuorg.id");
			}else{
				manuorgId=resouceBill.getLong("manuorg");
			}
			// The permission check applies only to Excel imports that name a manufacturing org.
			if ("EXCEL".equalsIgnoreCase(source)) {
				if (!CadEmptyUtils.isEmpty(manuorgId)) {
					Long accountOrg = org;
					if (!orgManuOrgMap.containsKey(accountOrg)) {
						// The permitted manufacturing orgs for the accounting org under
						// sca_resourceuse are fetched once per org and cached.
						List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrg, "sca_resourceuse");
						orgManuOrgMap.put(accountOrg, manuorgList);
					}
					List<Long> manuorgList = orgManuOrgMap.get(accountOrg);
					// A null list counts as no relation, so the import fails fatally as well.
					if (manuorgList == null || !manuorgList.contains(manuorgId)) {
						addFatalErrorMessage(dataEntity, ResManager.loadKDString("导入失败，生产组织与核算组织没有委托关系，不能导入。",
								"ResourceUseSaveOpPlugin_9", "macc-sca-form", new Object[] {}));
					}
				}
			}
		}
		orgCostAccountMap.clear();
		orgManuOrgMap.clear();
		costAccountPeriodMap.clear();

	}
}
