/*
 * Validates material allocation standard bills (entity sca_matallocstd) on save, submit and audit,
 * and fills in default effective and expiry dates inside the operation transaction.
 * onPreparePropertys loads the header, cost-center entry and process entry fields that the later
 * steps read. The validator added in onAddValidators checks each bill's header, then its
 * cost-center rows, then its process rows when process costing is enabled. Duplicate detection
 * queries other live bills into a map from composite key to bill number, then adds each row of the
 * current bill to the same map, so a row can clash with another bill or with an earlier row of the
 * same bill.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.util.TimeUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 物料分配标准保存数据校验
 *
 */
public class MatAllocStdSaveOp extends AbstractOperationServicePlugIn {

	
	/**
	 * Receives the message of any exception raised during validation.
	 */
	private static final Log logger = LogFactory.getLog(MatAllocStdSaveOp.class);

	/**
	 * 准备取值属性字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds every property read later, including the nested standard id of each row's material
		// group, which the mismatch checks compare against the header standard.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("id");
		fieldKeys.add("org");
		fieldKeys.add("costaccount");
		fieldKeys.add("billno");
		fieldKeys.add("billstatus");
		fieldKeys.add("manuorg");
		fieldKeys.add("effectdate");
		fieldKeys.add("expdate");
		fieldKeys.add("auditdate");
		fieldKeys.add("auditor");
		fieldKeys.add("creator");
		fieldKeys.add("createtime");
		fieldKeys.add("modifier");
		fieldKeys.add("modifytime");
		fieldKeys.add("appnum");
		fieldKeys.add("sourceid");

		fieldKeys.add("materialgroupstandard");

		fieldKeys.add("allocentry");
		fieldKeys.add("allocentry.costcenter");
		fieldKeys.add("allocentry.bmaterial");
		fieldKeys.add("allocentry.matversion");
		fieldKeys.add("allocentry.auxpty");
		fieldKeys.add("allocentry.materialgroup");
		fieldKeys.add("allocentry.costdriver");
		
		fieldKeys.add("allocentry.materialgroup.standard.id");

		fieldKeys.add("allocpentry");
		fieldKeys.add("allocpentry.pmaterial");
		fieldKeys.add("allocpentry.pmatversion");
		fieldKeys.add("allocpentry.pauxpty");
		fieldKeys.add("allocpentry.pmaterialgroup");
		fieldKeys.add("allocpentry.processcostdriver");
		fieldKeys.add("allocpentry.pmaterialgroup.standard.id");
	}

	/**
	 * 增加自定义规则
	 */
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {

			@Override
			public void validate() {

				try {
					// Prefix for every error message; it stays empty for operation keys other than
					// save, submit and audit.
					String headMsg = "";
					if ("save".equals(getOperateKey())) {
						headMsg = ResManager.loadKDString("保存失败。", "MatAllocStdSaveOp_0", "macc-sca-form", new Object[0]);
					} else if ("submit".equals(getOperateKey())) {
						headMsg = ResManager.loadKDString("提交失败。", "MatAllocStdSaveOp_1", "macc-sca-form", new Object[0]);
					} else if ("audit".equals(getOperateKey())) {
						headMsg = ResManager.loadKDString("审核失败。", "MatAllocStdSaveOp_2", "macc-sca-form", new Object[0]);
					}

					ExtendedDataEntity[] dataEntities = this.dataEntities;
					// The app number comes from the first bill only and scopes the uniqueness
					// queries and the process-costing lookup for every bill in the batch.
					Object appnum = dataEntities[0].getDataEntity().getString("appnum");
					for (ExtendedDataEntity extendedDataEntity : dataEntities) {
						DynamicObject dataEntity = extendedDataEntity.getDataEntity();
						// A history copy (sourceid set, written by the date-controlled unaudit) repeats
						// the rows of its source bill, so it is not checked against it.
						if (!CadEmptyUtils.isEmpty(dataEntity.getLong("sourceid"))) {
							continue;
						}
						long id = dataEntity.getLong("id");
						DynamicObjectCollection allocEntry = dataEntity.getDynamicObjectCollection("allocentry");

						Long orgId = dataEntity.getLong("org.id");
						Long costAccountId = dataEntity.getLong("costaccount.id");
						Long manuOrgId = dataEntity.getLong("manuorg.id");
						Long materialGroupStandardId = dataEntity.getLong("materialgroupstandard".concat(".id"));
						// A bill with no standard is treated as using the default standard, and
						// that choice also drives the exclusion filter below.
						if (CadEmptyUtils.isEmpty(materialGroupStandardId)) {
							materialGroupStandardId = 730148448254487552L;// 默认物料分类标准
						}

						// 未启用多工厂核算的组织，生产组织不可录
						if (!OrgHelper.isOrgEnableMultiFactory(orgId) && !CadEmptyUtils.isEmpty(manuOrgId)) {
							this.addErrorMessage(extendedDataEntity, String.format(
									ResManager.loadKDString("%s未开启多工厂，生产组织不可录。", "MatAllocStdSaveOp_3",
											"macc-sca-form", new Object[0]),
									headMsg));
							// A bill failing this check gets no further checks.
							continue;
						}

						// 根据【组织+成本账簿+生产组织】做唯一校验
						Map<String, String> effectMap = getMatallocStdUniqMap(orgId, costAccountId, manuOrgId,
								dataEntity.getPkValue(), appnum);
						// Looks for any other bill with the same org, cost account and app number,
						// whatever its production org, that uses a different standard; finding one
						// rejects this bill.
						QFilter uniqueFilter = new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId)
								.and("id", "!=", id).and("appnum", "=", appnum);

						// 根据物料分类标准来做排除
						if (materialGroupStandardId.equals(730148448254487552L)) {
							uniqueFilter.and("materialgroupstandard", "not in", new Long[] { 730148448254487552L, 0L });
						} else {
							uniqueFilter.and("materialgroupstandard", "!=", materialGroupStandardId);
						}

						boolean exists = QueryServiceHelper.exists("sca_matallocstd", uniqueFilter.toArray());

						if (exists) {
							this.addErrorMessage(extendedDataEntity, String.format(
									ResManager.loadKDString("%s同一核算组织和成本账簿下只能设置一种物料分类标准。", "MatAllocStdSaveOp_9",
											"macc-sca-form", new Object[0]),
									headMsg));
							continue;
						}

						// Rows are checked in order, and the first failing row records one error
						// while the break skips the rest of this bill. effectMap already holds the
						// rows of other live bills with the same org, cost account and production
						// org.
						for (DynamicObject entry : allocEntry) {

							String seq = entry.getString("seq");
							Long costcenterId = entry.getLong("costcenter.id");
							Long bmaterialId = entry.getLong("bmaterial.id");
							Long matversionId = entry.getLong("matversion.id");
							Long auxptyId = entry.getLong("auxpty.id");
							Long materialgroupId = entry.getLong("materialgroup.id");
							Long curMaterialGroupStandard = entry.getLong("materialgroup.standard.id");
							
							// A row must name either a material or a material group, not both.
							if (!CadEmptyUtils.isEmpty(bmaterialId) && !CadEmptyUtils.isEmpty(materialgroupId)) {
								String resMsg = ResManager.loadKDString("%1$s第%2$s行物料和物料分类不能同时录入。",
										"MatAllocStdSaveOp_4", "macc-sca-form", new Object[0]);
								this.addErrorMessage(extendedDataEntity, String.format(resMsg, headMsg, seq));
								break;
							}
							
							// A group row's group must belong to the header standard, or to the
							// default standard when the header is empty.
							if(!CadEmptyUtils.isEmpty(materialgroupId) && !materialGroupStandardId.equals(curMaterialGroupStandard)) {
								String resMsg = ResManager.loadKDString("%1$s第%2$s行物料分类与物料分类标准不匹配。", "MatAllocStdSaveOp_8",
										"macc-sca-form", new Object[0]);
								this.addErrorMessage(extendedDataEntity, String.format(resMsg, headMsg, seq));
								break;
							}

							if (!CadEmptyUtils.isEmpty(bmaterialId)) {
								DynamicObject bmaterialDyn = entry.getDynamicObject("bmaterial");
								// The auxiliary property is required only for a material that
								// BomRouterHelper.isEnableAuxprop reports as enabled.
								if (BomRouterHelper.isEnableAuxprop(bmaterialDyn) && CadEmptyUtils.isEmpty(auxptyId)) {
									String resMsg = ResManager.loadKDString(
											"%1$s第%2$s行物料启用辅助属性并影响成本时，需输入物料辅助属性。",
											"MatAllocStdSaveOp_6", "macc-sca-form", new Object[0]);
									this.addErrorMessage(extendedDataEntity, String.format(resMsg, headMsg, seq));
									break;
								}
							}

							// The key joins cost center, material, version, auxiliary property and
							// group; e.g. cost center 101, material 202, version 7, aux 0, group 0
							// gives "101@202@7@0@0". getRowLongVal writes 0 for null columns, so
							// keys built from the query use the same form.
							String uniqKey = String.format("%s@%s@%s@%s@%s", costcenterId, bmaterialId, matversionId,
									auxptyId, materialgroupId);
							if (effectMap.containsKey(uniqKey)) {
								String resMsg = ResManager.loadKDString(
										"%1$s成本中心分配标准第%2$s行已经在%3$s单据中设置分配标准，不允许重复设置。", "MatAllocStdSaveOp_7",
										"macc-sca-form", new Object[0]);
								this.addErrorMessage(extendedDataEntity,
										String.format(resMsg, headMsg, seq, effectMap.get(uniqKey)));
								break;
							} else {
								// Recording the row with an empty bill number makes a later
								// identical row of the same bill fail the containsKey check, and
								// its message then shows an empty bill number.
								effectMap.put(uniqKey, "");
							}
						}

						// 判断是否启用工序模式，如果启用需要校验工序分配标准
						boolean enableProcessCost = false;
						// Without a cost account, process costing is looked up for the org under
						// the app number; otherwise the cost account decides.
						if (CadEmptyUtils.isEmpty(costAccountId)) {
							enableProcessCost = ProcessCostHelper.isOrgEnableProcessCost(
									orgId, appnum.toString());
						} else {
							enableProcessCost = ProcessCostHelper.isEnableProcessCost(costAccountId);
						}
						// Process rows are validated only in process-costing mode; otherwise
						// allocpentry is not checked at all.
						if (enableProcessCost) {

							// 根据【核算组织+成本账簿+生产组织】做唯一校验
							Map<String, String> effectProcessMap = getProcessMatallocStdUniqMap(orgId, costAccountId,
									manuOrgId, dataEntity.getPkValue(), appnum);
							DynamicObjectCollection processAllocEntry = dataEntity
									.getDynamicObjectCollection("allocpentry");

							validateProcessEntry(extendedDataEntity, materialGroupStandardId, headMsg,
									effectProcessMap, processAllocEntry);
						}
					}
				} catch (Exception exp) {
					// Any exception fails every bill in the batch with the exception message, not
					// only the bill being checked, and bills that already have errors keep them.
					logger.error("按钮校验操作异常：" + exp.getMessage());
					for (ExtendedDataEntity failedEntity : this.dataEntities) {
						this.addErrorMessage(failedEntity, String.format(
								ResManager.loadKDString("校验时发生异常：%s", "MatAllocStdSaveOp_14",
										"macc-sca-form", new Object[0]),
								exp.getMessage()));
					}
				}
			}

			/**
			 * 校验工序分配标准
			 */
			private void validateProcessEntry(ExtendedDataEntity extendedDataEntity, Long materialGroupStandardId,
					String headMsg, Map<String, String> effectProcessMap, DynamicObjectCollection processAllocEntry) {
				// Applies the same checks as the cost-center rows, except that the key omits the
				// cost center, so a material, version, aux and group combination may appear once
				// across the live bills of the org, cost account and production org.
				for (DynamicObject entry : processAllocEntry) {

					String seq = entry.getString("seq");
					Long bmaterialId = entry.getLong("pmaterial.id");
					Long matversionId = entry.getLong("pmatversion.id");
					Long auxptyId = entry.getLong("pauxpty.id");
					Long materialgroupId = entry.getLong("pmaterialgroup.id");
					Long curMaterialGroupStandard = entry.getLong("pmaterialgroup.standard.id");
					
					if (!CadEmptyUtils.isEmpty(bmaterialId) && !CadEmptyUtils.isEmpty(materialgroupId)) {
						String resMsg = ResManager.loadKDString("%1$s工序分配标准第%2$s行物料和物料分类不能同时录入。",
								"MatAllocStdSaveOp_10", "macc-sca-form", new Object[0]);
						this.addErrorMessage(extendedDataEntity, String.format(resMsg, headMsg, seq));
						break;
					}
					
					if(!CadEmptyUtils.isEmpty(materialgroupId) && !materialGroupStandardId.equals(curMaterialGroupStandard)) {
						String resMsg = ResManager.loadKDString("%1$s工序分配标准第%2$s行物料分类与物料分类标准不匹配。", "MatAllocStdSaveOp_11",
								"macc-sca-form", new Object[0]);
						this.addErrorMessage(extendedDataEntity, String.format(resMsg, headMsg, seq));
						break;
					}

					if (!CadEmptyUtils.isEmpty(bmaterialId)) {
						DynamicObject bmaterialDyn = entry.getDynamicObject("pmaterial");
						if (BomRouterHelper.isEnableAuxprop(bmaterialDyn) && CadEmptyUtils.isEmpty(auxptyId)) {
							String resMsg = ResManager.loadKDString(
									"%1$s工序分配标准第%2$s行物料启用辅助属性并影响成本时，需输入物料辅助属性。", "MatAllocStdSaveOp_12",
									"macc-sca-form", new Object[0]);
							this.addErrorMessage(extendedDataEntity, String.format(resMsg, headMsg, seq));
							// Return ends the loop just as the breaks do, since nothing follows
							// the loop.
							return;
						}
					}
					// e.g. material 202, version 7, no aux and no group gives "202@7@0@0".
					String uniqKey = String.format("%s@%s@%s@%s", bmaterialId, matversionId, auxptyId, materialgroupId);
					if (effectProcessMap.containsKey(uniqKey)) {
						String resMsg = ResManager.loadKDString(
								"%1$s工序分配标准第%2$s行已经在%3$s单据中设置分配标准，不允许重复设置。", "MatAllocStdSaveOp_13",
								"macc-sca-form", new Object[0]);
						this.addErrorMessage(extendedDataEntity,
								String.format(resMsg, headMsg, seq, effectProcessMap.get(uniqKey)));
						break;
					} else {
						effectProcessMap.put(uniqKey, "");
					}
				}
			}

		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();
		// Runs inside the operation transaction after validation and fills only dates left empty,
		// so dates the user entered are kept.
		for (DynamicObject dataEntity : dataEntities) {

			Date date = dataEntity.getDate("effectdate");
			if (date == null) {
				dataEntity.set("effectdate", TimeUtils.getDefaultEffectDate());
			}
			date = dataEntity.getDate("expdate");
			if (date == null) {
				dataEntity.set("expdate", TimeUtils.getDeFaultExpDate());
			}
		}
	}

	/**
	 * 获取成本中心分配标准数据集
	 */
	private DataSet getMatallocStdDs(Long orgId, Long costAccountId, Long manuOrgId, Object allocStdId,
			Object appnum) {
		// Selecting entry fields yields one row per cost-center entry of each matching bill, with
		// the header billno repeated on each row.
		String entityNumber = "sca_matallocstd";
		String selProperties = "id,billno,org,costaccount,manuorg,allocentry.costcenter costcenter,allocentry.bmaterial bmaterial,allocentry.matversion matversion,allocentry.auxpty auxpty,allocentry.materialgroup materialgroup";
		QFilter filter = new QFilter("id", "!=", allocStdId);
		filter.and("appnum", "=", appnum);
		filter.and("org", "=", orgId);
		// manuorg is compared for equality, so bills with a different production org are not
		// counted as duplicates.
		filter.and("manuorg", "=", manuOrgId);
		filter.and("costaccount", "=", costAccountId);

		// Only bills whose expiry date is at least 100 days after now, or is empty, count as live;
		// a bill expiring sooner is ignored by the duplicate check.
		QFilter expdateFilter = new QFilter("expdate", ">=", DateUtils.addDays(new Date(), 100));
		expdateFilter.or("expdate", "is null", null);
		filter.and(expdateFilter);

		String algoKey = "sca_matallocstd_sava_op";
		return QueryServiceHelper.queryDataSet(algoKey, entityNumber, selProperties, filter.toArray(), null);
	}

	private Map<String, String> getMatallocStdUniqMap(Long orgId, Long costAccountId, Long manuOrgId, Object allocStdId,
			Object appnum) {
		// Maps each key to the bill number holding it; when two bills share a key, the one read
		// last wins.
		Map<String, String> map = new HashMap<>(32);

		DataSet ds = getMatallocStdDs(orgId, costAccountId, manuOrgId, allocStdId, appnum);
		if (!ds.isEmpty()) {
			while (ds.hasNext()) {
				Row row = ds.next();
				String billno = row.getString("billno");
				String uniqKey = String.format("%s@%s@%s@%s@%s", getRowLongVal(row, "costcenter"),
						getRowLongVal(row, "bmaterial"), getRowLongVal(row, "matversion"), getRowLongVal(row, "auxpty"),
						getRowLongVal(row, "materialgroup"));
				map.put(uniqKey, billno);
			}
		}

		return map;
	}

	private Map<String, String> getProcessMatallocStdUniqMap(Long orgId, Long costAccountId, Long manuOrgId,
			Object allocStdId, Object appnum) {
		Map<String, String> map = new HashMap<>(32);

		DataSet ds = getProcessMatallocStdDs(orgId, costAccountId, manuOrgId, allocStdId, appnum);
		if (!ds.isEmpty()) {
			while (ds.hasNext()) {
				Row row = ds.next();
				String billno = row.getString("billno");
				String uniqKey = String.format("%s@%s@%s@%s", getRowLongVal(row, "pmaterial"),
						getRowLongVal(row, "pmatversion"), getRowLongVal(row, "pauxpty"),
						getRowLongVal(row, "pmaterialgroup"));
				map.put(uniqKey, billno);
			}
		}

		return map;
	}

	/**
	 * 获取工序分配标准数据集
	 */
	private DataSet getProcessMatallocStdDs(Long orgId, Long costAccountId, Long manuOrgId, Object allocStdId,
			Object appnum) {
		String entityNumber = "sca_matallocstd";
		// Uses the same query shape as getMatallocStdDs but over the process entry, giving one row
		// per allocpentry line.
		String selProperties = "id,billno,org,costaccount,manuorg,allocpentry.pmaterial pmaterial,allocpentry.pmatversion pmatversion,allocpentry.pauxpty pauxpty,allocpentry.pmaterialgroup pmaterialgroup";
		QFilter filter = new QFilter("id", "!=", allocStdId);
		filter.and("appnum", "=", appnum);
		filter.and("org", "=", orgId);
		filter.and("manuorg", "=", manuOrgId);
		filter.and("costaccount", "=", costAccountId);

		QFilter expdateFilter = new QFilter("expdate", ">=", DateUtils.addDays(new Date(), 100));
		expdateFilter.or("expdate", "is null", null);
		filter.and(expdateFilter);

		String algoKey = "sca_matallocstd_sava_op";
		return QueryServiceHelper.queryDataSet(algoKey, entityNumber, selProperties, filter.toArray(), null);
	}

	/**
	 * Null column values, e.g. a row with no auxiliary property, become 0, so keys never contain
	 * "null".
	 */
	private long getRowLongVal(Row row, String key) {
		Long val = row.getLong(key);
		if (val == null) {
			return 0L;
		}
		return val;
	}
}
