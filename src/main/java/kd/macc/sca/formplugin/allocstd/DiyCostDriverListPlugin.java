/*
 * Runs the list view of custom cost-driver value bills (entity sca_diycostdriver) for the
 * accounting org read from the org cache and the cost account read from the page cache. Before the
 * effect operation, unless effect-by-org is enabled, each selected bill is checked against already
 * effective bills with the same org, manufacturing org, cost account, cost center, driver and app.
 * Clashing entry rows are listed in a details box and the operation is cancelled. Toolbar clicks
 * check org and cost account, and they confirm before effect and force delete by caching the
 * selected keys for confirmCallBack. The import from the internal system runs under a progress bar
 * and hands its result to closedCallBack through the page cache. Filters, F7 lookups, column
 * visibility and quantity display are tuned per org and app, and an upgrade action fills in
 * missing cost accounts and effect statuses.
 */
package kd.macc.sca.formplugin.allocstd;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.cad.servicehelper.DiyCostDriverServiceHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.sca.opplugin.utils.CommonOp;

/**
 * 核算组织 + 自定义动因维度列表插件
 */
public class DiyCostDriverListPlugin extends BaseOrgAndCostAccountListPlugin {
	private static final Log logger = LogFactory.getLog(DiyCostDriverListPlugin.class);

	private ILogService logService = ServiceFactory.getService(ILogService.class);

	/**
	 * Effect-status codes E (effective) and F (expired), matching the statuses set in the upgrade
	 * branch of itemClick; the delete check refuses bills in either status.
	 */
	private static final String[] STATUS = new String[] { "E", "F" };

	/**
	 * Action id that ties the import progress dialog's close callback to the branch in
	 * closedCallBack that shows the import result.
	 */
	private static final String closeBack_importResult = "importResult";

	/**
	 * 操作执行前事件
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The base plugin runs first; only the "effect" operation gets the extra duplicate check
		// here.
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if ("effect".equals(operateKey)) {
			// 先判断操作的单据是否有重复生效 注意：如果按组织控制生效则不控制
			List<Object> orgCache = getOrgCache();
			// An empty org cache falls back to "0" so Long.parseLong cannot fail; org 0 is then
			// passed to the effect-by-org lookup.
			String org = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
			if(isEnableEffectByOrg(Long.parseLong(org))){
				return;
			}
			ListSelectedRowCollection selectDataList = args.getListSelectedData();
			boolean unique = validateUnique(selectDataList);
			// Cancelling here stops the effect operation for the whole selection, even if only one
			// bill clashes.
			if (!unique) {
				// 验证不通过，不允许操作
				args.setCancel(true);
			}
		}
	}

	/**
	 * Loads the full bills for the selected keys and looks for an effective duplicate of each one.
	 * For every duplicate it builds one error row per clashing entry. It shows all errors in one
	 * details box and returns false when any exist, otherwise true.
	 */
	private boolean validateUnique(ListSelectedRowCollection selectDataList) {
		Object[] projectIdArray = selectDataList.stream().map(selectRow -> (selectRow.getPrimaryKeyValue())).toArray();
		DynamicObject[] projectArray = BusinessDataServiceHelper.load(projectIdArray,
				EntityMetadataCache.getDataEntityType("sca_diycostdriver"));
		List<String[]> errorList = new ArrayList<>(10);
		for (DynamicObject dynamicObject : projectArray) {
			// Besides returning the first duplicate bill, this call trims dynamicObject's
			// in-memory entry rows down to those that clash, so the errors built below name only
			// those entries.
			DynamicObject existDynamicObject = existsDiyCostDriver(dynamicObject);
			if (existDynamicObject != null) {
				String billNo = existDynamicObject.getString("billno");

				// Org and cost account are non-null here, because getQFilter returns null without
				// them and no duplicate is then reported.
				DynamicObject accountOrg = dynamicObject.getDynamicObject("org");
				DynamicObject costAccount = dynamicObject.getDynamicObject("costaccount");
				DynamicObject costCenter = dynamicObject.getDynamicObject("costcenter");
				DynamicObject manuOrg = dynamicObject.getDynamicObject("manuorg");
				StringBuilder sbTip = new StringBuilder();
				// The tip starts with the org and cost account names, then appends the
				// manufacturing org and cost center names when set, e.g. “OrgA”、“Book1” becomes
				// “OrgA”、“Book1”、“Plant2”.
				String tip = String.format(
						ResManager.loadKDString("当前组合“%1$s”、“%2$s”", "DiyCostDriverListPlugin_12",
								"macc-sca-form", new Object[0]),
						accountOrg.getString("name"),
						costAccount.getString("name"));
				if (manuOrg != null) {
					tip = String.format(ResManager.loadKDString("%1$s、“%2$s”",
							"DiyCostDriverListPlugin_13", "macc-sca-form", new Object[0]), tip,
							manuOrg.getString("name"));
				}

				if (costCenter != null) {
					tip = String.format(ResManager.loadKDString("%1$s、“%2$s”",
							"DiyCostDriverListPlugin_13", "macc-sca-form", new Object[0]), tip,
							costCenter.getString("name"));
				}
				sbTip.append(tip);
				// The prefix tip and the duplicate's bill number are shared by every error row
				// built for this bill.
				List<String[]> perDataErrorList = buildEntryEntityDuplicateErrors(dynamicObject, sbTip, billNo);
				errorList.addAll(perDataErrorList);
			}
		}
		// Errors from all selected bills are collected first, so the user sees every clash in a
		// single box instead of stopping at the first.
		if (!CadEmptyUtils.isEmpty(errorList)) {
			String operatorName = ResManager.loadKDString("生效", "DiyCostDriverListPlugin_23",
					"macc-sca-form", new Object[0]);
			String title = ResManager.loadKDString("自定义成本动因数值",
					"DiyCostDriverListPlugin_24", "macc-sca-form", new Object[0]);
			MessgeBoxUtils.showDetailsMessageBox(getView(), operatorName, title, errorList);
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the bill lacks an org, cost account or driver, since no filters can be
	 * built. Otherwise it returns the first matching effective bill row, and it prunes the bill's
	 * entries as a side effect.
	 */
	private DynamicObject existsDiyCostDriver(DynamicObject dataEntity) {
		QFilter[] filters = getQFilter(dataEntity, true);
		if (filters == null) {
			return null;
		}
		return removeNotDuplicateDiyCostDriver(dataEntity, filters);
	}

	/**
	 * Builds the duplicate query from the bill's header fields and, when includeEntryEntity is
	 * set, from the entry targets that match the driver's allocation class. It returns null if
	 * org, cost account or driver is missing.
	 */
	private QFilter[] getQFilter(DynamicObject dataEntity, boolean includeEntryEntity) {
		// 判断当前单据的核算组织、成本账簿、成本动因等组合是否存在重复
		DynamicObject org = dataEntity.getDynamicObject("org");
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
		if (org == null || costAccount == null || costDriver == null) {
			return null;
		}
		DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");
		DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
		List<QFilter> qFilters = new ArrayList<>(10);
		// Excludes the bill itself, so a bill that is already stored never matches itself.
		qFilters.add(new QFilter("id", "!=", dataEntity.getPkValue()));
		qFilters.add(new QFilter("org", "=", org.getPkValue()));
		// A missing manufacturing org or cost center is matched as 0, so a bill without one only
		// clashes with other bills that have none.
		qFilters.add(new QFilter("manuorg", "=", manuOrg == null ? 0L : manuOrg.getPkValue()));
		qFilters.add(new QFilter("costaccount", "=", costAccount.getPkValue()));
		qFilters.add(new QFilter("costcenter", "=", costCenter == null ? 0L : costCenter.getPkValue()));
		qFilters.add(new QFilter("costdriver", "=", costDriver.getPkValue()));
		// Only bills already in effect status E count as duplicates; drafts and expired bills are
		// ignored.
		qFilters.add(new QFilter("effectstatus", "in", new String[] { "E" }));
		qFilters.add(new QFilter("appnum", "=", dataEntity.getString("appnum")));
		if (includeEntryEntity) {
			DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
			String allocClass = costDriver.getString("allocclass");
			switch (allocClass) {
			case "COSTCENTER":
				// Entry target ids are gathered for the driver's allocation class and added as an
				// "in" filter on the matching entry field, so a bill matches only if it shares at
				// least one target. An empty entry list adds no entry filter, so any bill with the
				// same header matches.
				List<Long> benefitCostCenterIds = entryEntity.stream()
						.map(e -> Long.parseLong(e.get("benefcostcenter.id").toString())).collect(Collectors.toList());
				if(!CadEmptyUtils.isEmpty(benefitCostCenterIds)){
					qFilters.add(new QFilter("entryentity.benefcostcenter", "in", benefitCostCenterIds));
				}
				break;
			case "MATERIAL":
				List<Long> materialIds = entryEntity.stream()
						.map(e -> Long.parseLong(e.get("matnum.id").toString()))
						.collect(Collectors.toList());
				if(!CadEmptyUtils.isEmpty(materialIds)){
					qFilters.add(new QFilter("entryentity.matnum", "in", materialIds));
				}
				break;
			case "COSTOBJECT":
				List<Long> costObjectIds = entryEntity.stream()
						.map(e -> Long.parseLong(e.get("costobject.id").toString()))
						.collect(Collectors.toList());
				if(!CadEmptyUtils.isEmpty(costObjectIds)){
					qFilters.add(new QFilter("entryentity.costobject", "in", costObjectIds));
				}
				break;
			case "MATERIALGROUP":
				List<Long> materialGroupIds = entryEntity.stream()
						.map(e -> Long.parseLong(e.get("materialgroup.id").toString()))
						.collect(Collectors.toList());
				if(!CadEmptyUtils.isEmpty(materialGroupIds)){
					qFilters.add(new QFilter("entryentity.materialgroup", "in", materialGroupIds));
				}
				break;
			// Other allocation classes add no entry filter, so only the header fields decide a
			// match.
			default:
				break;
			}
		}
		return qFilters.toArray(new QFilter[0]);
	}

	/**
	 * Queries the matching bills with one row per entry. It then removes from the given bill's own
	 * entry collection every row whose target is not among the queried entries. It returns the
	 * first queried row, whose billno is used in the messages, or null when nothing matched.
	 */
	private DynamicObject removeNotDuplicateDiyCostDriver(DynamicObject dataEntity, QFilter[] filters) {
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
		Iterator<DynamicObject> iterator = entryEntity.iterator();
		DynamicObjectCollection existsDiyCostDrivers = QueryServiceHelper.query("sca_diycostdriver",
				"billno,entryentity.id,entryentity.benefcostcenter,entryentity.costobject,entryentity.matnum,entryentity.matauxpty,entryentity.materialgroup", filters);
		if (!CadEmptyUtils.isEmpty(existsDiyCostDrivers)) {
			DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
			String allocClass = costDriver.getString("allocclass");
			switch (allocClass) {
			case "COSTCENTER":
				// Example: queried entries hold cost centers 10 and 20, and the bill's entries
				// hold 10 and 30, so the entry with 30 is removed and only 10 stays for the error
				// list.
				List<Long> benefitCostCenterIds = existsDiyCostDrivers.stream()
						.map(e -> Long.parseLong(e.get("entryentity.benefcostcenter").toString()))
						.collect(Collectors.toList());
				while (iterator.hasNext()) {
					DynamicObject next = iterator.next();
					if (!benefitCostCenterIds.contains(next.getLong("benefcostcenter.id"))) {
						iterator.remove();
					}
				}
				break;
			case "MATERIAL":
				List<Long> materialIds = existsDiyCostDrivers.stream()
						.map(e -> Long.parseLong(e.get("entryentity.matnum").toString())).collect(Collectors.toList());
				// For materials an entry is kept only when both its material id and its
				// auxiliary-property id occur among the queried rows' values.
				List<Long> matAuxPtyIds = existsDiyCostDrivers.stream()
						.map(e -> Long.parseLong(e.get("entryentity.matauxpty").toString())).collect(Collectors.toList());
				while (iterator.hasNext()) {
					DynamicObject next = iterator.next();
					if (!(materialIds.contains(next.get("matnum.id"))
							&& matAuxPtyIds.contains(next.getLong("matauxpty.id")))) {
						iterator.remove();
					}
				}
				break;
			case "COSTOBJECT":
				List<Long> costObjectIds = existsDiyCostDrivers.stream()
						.map(e -> Long.parseLong(e.get("entryentity.costobject").toString()))
						.collect(Collectors.toList());
				while (iterator.hasNext()) {
					DynamicObject next = iterator.next();
					if (!costObjectIds.contains(next.get("costobject.id"))) {
						iterator.remove();
					}
				}
				break;
			case "MATERIALGROUP":
				List<Long> materialGroupIds = existsDiyCostDrivers.stream()
						.map(e -> Long.parseLong(e.get("entryentity.materialgroup").toString())).collect(Collectors.toList());
				while (iterator.hasNext()) {
					DynamicObject next = iterator.next();
					if (!materialGroupIds.contains(next.get("materialgroup.id"))) {
						iterator.remove();
					}
				}
				break;
			default:
				break;
			}
			// Only the first queried row is returned, so one bill number is reported for every
			// clashing entry of this bill even if several bills match.
			return existsDiyCostDrivers.get(0);
		}
		return null;
	}

	/**
	 * Builds one three-column row per remaining entry: the operation label, the literal "Error",
	 * and a message. The message joins the prefix tip, the driver name, the entry's target name
	 * and the duplicate's bill number; other allocation classes yield an empty list.
	 */
	private List<String[]> buildEntryEntityDuplicateErrors(DynamicObject dataEntity, StringBuilder prefixTip, String billNo) {
		List<String[]> errorList = Lists.newArrayList();
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
		// The material group standard is read only by the MATERIALGROUP branch, which names it
		// between the driver and the group.
		DynamicObject materialGroupStd = dataEntity.getDynamicObject("materialgroupstd");
		DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
		String allocClass = costDriver.getString("allocclass");
		Iterator<DynamicObject> iterator = entryEntity.iterator();
		String[] errorArr;
		switch (allocClass) {
		case "COSTCENTER":
			while (iterator.hasNext()) {
				StringBuilder errorTip = new StringBuilder();
				DynamicObject next = iterator.next();
				errorTip.append(String.format(
						ResManager.loadKDString("%1$s、“%2$s”、“%3$s”下，存在已生效的单据“%4$s”，不允许重复生效。",
								"DiyCostDriverListPlugin_15", "macc-sca-form", new Object[0]), prefixTip,
						costDriver.getString("name"),
						next.getString("benefcostcenter.name"), billNo));
				errorArr = new String[] {
						ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverListPlugin_22",
								"macc-sca-form", new Object[0]),
						"Error", errorTip.toString() };
				errorList.add(errorArr);
			}
			break;
		case "MATERIAL":
			while (iterator.hasNext()) {
				StringBuilder errorTip = new StringBuilder();
				DynamicObject next = iterator.next();

				// Collects the auxiliary-property ids configured on the entry's material when that
				// material uses auxiliary properties. CommonOp.getAuptyInfo uses them with the
				// entry's property value to build the text shown in the message.
				Boolean isUseAuxpty = next.getBoolean("matnum.isuseauxpty");
				Set<Long> allAuxptyId = new HashSet<>(10);
				if (isUseAuxpty) {
					DynamicObjectCollection auxptyEntries = next
							.getDynamicObjectCollection("matnum.auxptyentry");
					for (DynamicObject auxptyRow : auxptyEntries) {
						allAuxptyId.add(auxptyRow.getLong("auxpty.id"));
					}
				}

				DynamicObject auxPty = next.getDynamicObject("matauxpty");
				// Without an entry auxiliary property, or with none configured on the material,
				// the shorter message without the auxiliary-property text is used.
				if (auxPty != null && !CadEmptyUtils.isEmpty(allAuxptyId)) {
					String auxPtyInfo = CommonOp.getAuptyInfo(allAuxptyId,
							(String) auxPty.get(1));
					errorTip.append(String.format(ResManager.loadKDString(
							"%1$s、“%2$s”、“%3$s”、“%4$s”下，存在已生效的单据“%5$s”，不允许重复生效。",
							"DiyCostDriverListPlugin_16", "macc-sca-form", new Object[0]), prefixTip,
							costDriver.getString("name"),
							next.getString("matnum.name"), auxPtyInfo, billNo));
				} else {
					errorTip.append(String.format(
							ResManager.loadKDString("%1$s、“%2$s”、“%3$s”下，存在已生效的单据“%4$s”，不允许重复生效。",
									"DiyCostDriverListPlugin_15", "macc-sca-form", new Object[0]), prefixTip,
							costDriver.getString("name"),
							next.getString("matnum.name"), billNo));
				}
				errorArr = new String[] {
						ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverListPlugin_22",
								"macc-sca-form", new Object[0]),
						"Error", errorTip.toString() };
				errorList.add(errorArr);
			}
			break;
		case "COSTOBJECT":
			while (iterator.hasNext()) {
				StringBuilder errorTip = new StringBuilder();
				DynamicObject next = iterator.next();
				errorTip.append(String.format(
						ResManager.loadKDString("%1$s、“%2$s”、“%3$s”下，存在已生效的单据“%4$s”，不允许重复生效。",
								"DiyCostDriverListPlugin_15", "macc-sca-form", new Object[0]), prefixTip,
						costDriver.getString("name"),
						next.getString("costobject.name"), billNo));
				errorArr = new String[] {
						ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverListPlugin_22",
								"macc-sca-form", new Object[0]),
						"Error", errorTip.toString() };
				errorList.add(errorArr);
			}
			break;
		case "MATERIALGROUP":
			while (iterator.hasNext()) {
				StringBuilder errorTip = new StringBuilder();
				DynamicObject next = iterator.next();
				// Material-group entries use the five-argument message, adding the material group
				// standard name before the group name.
				errorTip.append(String.format(ResManager.loadKDString(
						"%1$s、“%2$s”、“%3$s”、“%4$s”下，存在已生效的单据“%5$s”，不允许重复生效。",
						"DiyCostDriverListPlugin_16", "macc-sca-form", new Object[0]), prefixTip,
						costDriver.getString("name"),
						materialGroupStd.getString("name"),
						next.getString("materialgroup.name"), billNo));
				errorArr = new String[] {
						ResManager.loadKDString("自定义成本动因数值生效", "DiyCostDriverListPlugin_22",
								"macc-sca-form", new Object[0]),
						"Error", errorTip.toString() };
				errorList.add(errorArr);
			}
			break;
		default:
			break;
		}
		return errorList;
	}

	/**
	 * 获取列表过滤条件
	 *
	 * @param e
	 *            Object
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// Adds the app filter to the base filters, resets the org/cost-account filter for
		// non-common accounts, and sorts by effect period descending, then bill number and cost
		// center number.
		super.setFilter(e);
		// 设置应用号
		e.getQFilters().add(AppIdHelper.getAppIdFilter(getView()));
		List<Object> orgCache = getOrgCache();
		String org = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
		// A missing cached cost account becomes 0, which skips the reset below.
		Long costAccountId = CadEmptyUtils.isEmpty(getPageCache().get(COSTACCOUNT_FIELD)) ? 0L
				: Long.parseLong(getPageCache().get(COSTACCOUNT_FIELD));
		// Only a non-zero cost account that GroupCostHelper does not treat as common has its org
		// and cost-account filter rebuilt.
		if (costAccountId != 0L && !GroupCostHelper.isCommonCostAccount(costAccountId)) {
			GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD,
					CadEmptyUtils.isEmpty(org) ? 0L : Long.parseLong(org), COSTACCOUNT_FIELD, costAccountId);
		}
		//增加排序，优先按生效期间排序
		e.setOrderBy("effectperiod desc,billno ASC,costcenter.number ASC");
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
		// Caches the cost centers picked in the filter as JSON under mulcostcenter; inSysImport
		// reads this key to limit the import.
		super.filterContainerSearchClick(e);
		List<Object> orgCache = getOrgCache();
		String org = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
		// 获取多选框 costcenter多选
		if (!CadEmptyUtils.isEmpty(org)) {
			List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(e,
					"costcenter.id", Long.parseLong(org));
			getPageCache().put("mulcostcenter", SerializationUtils.toJsonString(multiCostCenters));
		}

	}
	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Hides the effect-period and expiry-period columns unless effect-by-org is enabled for
		// the cached org, the current app and this entity.
		super.beforeCreateListColumns(args);
		List<Object> orgCache = getOrgCache();
		String orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
		boolean enableEffectByOrg = false;
		if(!CadEmptyUtils.isEmpty(orgId)){
			enableEffectByOrg = SysParamHelper.getEnableEffectByOrg(Long.parseLong(orgId), AppIdHelper.getCurAppNum(getView()),"sca_diycostdriver");
		}
		//如果不启用生效
		if(!enableEffectByOrg){
			//要去除掉的字段列表
			ListViewUtils.hiddenListColumn(args,Sets.newHashSet("effectperiod.name","expperiod.name"));
		}
	}

	/**
	 * Callback method for the bos plugin<br>
	 * The callback method has returned the ID and callback type of the return
	 * 回调事件 通过获取不同类型的 actionId 进行判断回传值
	 * 
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// When the import dialog closes, this reads the JSON result that the import task cached
		// under responseInfo and shows it while refreshing the list. Nothing is shown if no result
		// was cached.
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case closeBack_importResult:
			BillList billList = getControl("billlistap");
			String responseInfoStr = getPageCache().get("responseInfo");
			if (CadEmptyUtils.isEmpty(responseInfoStr)) {
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, String> responseInfo = (Map<String, String>) SerializationUtils.fromJsonString(responseInfoStr,
					Map.class);

			MsgUtils.showMsgAndRefresh(responseInfo, getView(), billList);
			break;
		default:
			break;
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// Narrows filter-panel lookups by field prefix, so sub-fields such as costcenter.number
		// get the same filters as costcenter.
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		List<Object> orgCache = getOrgCache();
		String org = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
		// The org id comes from the cache with "0" as the fallback, so every lookup below is
		// scoped to the cached org.
		Long orgId = Long.valueOf(org);
		if (fieldName.startsWith("costaccount")) {
			// Cost accounts are limited to those enabled for this org under the current app, or
			// the default sca app.
			QFilter enabledCostAccountIdsFilter = StartCostHelper
					.getEnabledFilter(Collections.singletonList(orgId), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
			args.getQfilters().add(enabledCostAccountIdsFilter);
		} else if (fieldName.startsWith("manuorg")) {
			List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper
					.getUserHasPermProOrgsByAccOrg(orgId, getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
			// Manufacturing orgs are limited to production orgs the user has permission for under
			// this accounting org.
			args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
		} else if (fieldName.startsWith("costcenter")) {
			if (CadEmptyUtils.isEmpty(orgId)) {
				// An empty org id adds the always-false filter 1=0, so the cost-center lookup
				// shows nothing.
				args.getQfilters().add(QFilter.of("1=0", new Object[0]));
			}
			else {
				// 核算组织过滤
				args.getQfilters().add(CostCenterHelper.getCostCenterFilter(orgId, null, getView().getFormShowParameter().getAppId(),getBillEntityId()));
				args.getQfilters().add(new QFilter("enable", "=", "1"));
			}
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Resets the cached cost-center selection to an empty JSON list, so the import reads no
		// stale selection before a search is run.
		getPageCache().put("mulcostcenter", SerializationUtils.toJsonString(new ArrayList<>()));
	}

	/**
	 * Replaces the cost-account combo items with the enabled cost accounts of the given org. The
	 * default is the costaccount custom parameter if one was passed, else the first item, and that
	 * value is also cached under costaccount. An empty org, or an org with no enabled accounts,
	 * leaves the combo cleared and the cache untouched.
	 */
	protected void resetCostAccount(CommonFilterColumn commonFilterColumn, String orgId) {
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		listcomitem.clear();
		// 重新赋值
		if (StringUtils.isNotEmpty(orgId)) {
			List<ComboItem> comboItems = getEnabledCostAccountComboItemListBy(Collections.singletonList(orgId));
			if (CollectionUtils.isEmpty(comboItems)) {
				return;
			}
			commonFilterColumn.setComboItems(comboItems);
			// 设置默认值
			ComboItem item = comboItems.get(0);
			String defVal = getCustomParam("costaccount");
			if (CadEmptyUtils.isEmpty(defVal)){
				defVal = item.getValue();
			}
			commonFilterColumn.setDefaultValue(defVal);
			getPageCache().put("costaccount", defVal);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// After the list binds its data, quantity cells are rewritten to drop trailing zeros.
		super.afterBindData(e);
		updateAccuracy();
	}

	/**
	 * Reloads the bills shown on the current list page and rewrites their qty and entryqty cells
	 * as plain strings without trailing zeros. For example 12.5000 shows as 12.5, and 100.00 shows
	 * as 100 because toPlainString avoids 1E+2.
	 */
	private void updateAccuracy() {

		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
		if (rows.size() < 1) {
			return;
		}

		DynamicObject[] cols = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
				EntityMetadataCache.getDataEntityType("sca_diycostdriver"));
		// One map holds both kinds of quantity: header qty is keyed by bill id and entry qty by
		// entry id.
		Map<Object, String> costObjectMap = new HashMap<>();
		if (cols == null) {
			return;
		}

		// 主表数量
		for (DynamicObject item : cols) {
			BigDecimal qty = item.getBigDecimal("qty");
			// Quantities that CadEmptyUtils treats as empty are skipped, so their cells keep the
			// bound value.
			if (!CadEmptyUtils.isEmpty(qty)) {
				String qtyStr = qty.stripTrailingZeros().toPlainString();
				costObjectMap.put(item.getPkValue(), qtyStr);
			}

			DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
			if (CadEmptyUtils.isEmpty(entryentity)) {
				continue;
			}

			for (DynamicObject entry : entryentity) {
				BigDecimal entryQty = entry.getBigDecimal("entryqty");
				if (!CadEmptyUtils.isEmpty(entryQty)) {
					String entryQtyStr = entryQty.stripTrailingZeros().toPlainString();
					costObjectMap.put(entry.get("id"), entryQtyStr);
				}
			}
		}
		
		// i is the list row index; it must advance exactly once per row, including rows left early
		// by the continue branches, or later values land in the wrong rows.
		int i = 0;
		for (ListSelectedRow row : rows) {
			Object primaryKeyValue = row.getPrimaryKeyValue();
			String qtyStr = costObjectMap.get(primaryKeyValue);
			if (!CadEmptyUtils.isEmpty(qtyStr)) {
				billList.setCellFieldValue("qty", i, qtyStr);
			}
			// A list row can carry an entry key; rows without one only get the header qty.
			Long id = (Long) row.getEntryPrimaryKeyValue();
			if (CadEmptyUtils.isEmpty(id)) {
				i++;
				continue;
			}
			String entryQtys = costObjectMap.get(id);
			if (CadEmptyUtils.isEmpty(entryQtys)) {
				i++;
				continue;
			}
			billList.setCellFieldValue("entryqty", i, entryQtys);
			i++;
		}
	}
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// A successful effect or uneffect changes bill statuses and periods, so the list is
		// refreshed to show them.
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
		if (opResult != null && opResult.isSuccess() && (afterDoOperationEventArgs.getOperateKey().equals("effect")
				|| afterDoOperationEventArgs.getOperateKey().equals("uneffect"))) {
			getView().invokeOperation("refresh");
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Handles toolbar clicks before their operations run: it checks the org and cost account,
		// turns effect and force delete into confirmations, blocks deleting effective or expired
		// bills, and starts the import.
		String key = evt.getItemKey();
		switch (key) {
		case "tblnew":
			List<Object> orgCache = getOrgCache();
			String orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
			String costAccountId = getPageCache().get(COSTACCOUNT_FIELD);
			// Both checks run and each cancels on failure, so both tips can show at once.
			if (CadEmptyUtils.isEmpty(orgId)) {
				getView().showTipNotification(
						ResManager.loadKDString("请输入核算组织。", "DiyCostDriverListPlugin_0",
								"macc-sca-form", new Object[0]));
				evt.setCancel(true);
			}
			if(CadEmptyUtils.isEmpty(costAccountId)){
				getView().showTipNotification(
						ResManager.loadKDString("成本账簿不能为空。", "DiyCostDriverListPlugin_14",
								"macc-sca-form", new Object[0]));
				evt.setCancel(true);
			}
			break;
		// With effect-by-org on and a current period found, the click is cancelled in favour of a
		// confirmation. The selected keys are cached under tbleffect and confirmCallBack invokes
		// effect on Yes.
		case "tbleffect":
			// 按组织启用生效时，先确认当前生效期间
			BillList selectList = (BillList) getView().getControl("billlistap");
			if (selectList == null) {
				return;
			}
			Object[] primaryKeys = selectList.getSelectedRows().getPrimaryKeyValues();
			// With nothing selected, this returns without cancelling and leaves the operation to
			// its own handling.
			if (primaryKeys == null || primaryKeys.length <= 0) {
				return;
			}
			List<Object> orgCacheEffect = getOrgCache();
			String org = (orgCacheEffect == null || CadEmptyUtils.isEmpty(orgCacheEffect)) ? "0" : String.valueOf(orgCacheEffect.get(0));
			String costAccount = getPageCache().get("costaccount");
			if (SysParamHelper.getEnableEffectByOrg(Long.parseLong(org), AppIdHelper.getCurAppNum(getView()), "sca_diycostdriver")){
				DynamicObject currentPeriod = PeriodHelper.getCurrentPeriodByApp(Long.parseLong(costAccount), AppIdHelper.getCurAppNum(getView()));
				if (currentPeriod != null){
					getView().getPageCache().put("tbleffect", SerializationUtils.toJsonString(primaryKeys));
					getView().showConfirm(
							String.format(
									ResManager.loadKDString(
											"当前生效期间为“%s”，若当期修改生效后将覆盖原单，请确认是否生效。",
											"DiyCostDriverListPlugin_1",
											"macc-sca-form", new Object[0]),
									currentPeriod.getString("name")),
							MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("tbleffect", this));
					evt.setCancel(true);
				}
			}
			break;
		// The selected keys are cached as JSON and a delete-type confirmation is shown; the
		// deletion itself runs in confirmCallBack.
		case "forcedelete":
			//强制删除
			BillList list = (BillList) getView().getControl("billlistap");
			if (list == null) {
				return;
			}
			Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
			if(primaryKeyValues==null || primaryKeyValues.length==0){
				getView().showTipNotification(ResManager.loadKDString("请选中一行进行操作。", "DiyCostDriverListPlugin_2", "macc-sca-form", new Object[0]));
				return;
			}
			getView().getPageCache().put("forcedelete", SerializationUtils.toJsonString(primaryKeyValues));
			getView().showConfirm(ResManager.loadKDString("此次删除可能会导致有效期间不连续，是否继续？", "DiyCostDriverListPlugin_3", "macc-sca-form", new Object[0]) ,MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("forcedelete", this));
			break;
		// Only when effect-by-org is enabled does this query whether any selected bill has status
		// E or F, and it cancels the delete if one does.
		case "delete":
			// 按组织启用生效时，不允许删除生效/失效状态的单据
			List<Object> orgCacheDelete = getOrgCache();
			String acctOrg = (orgCacheDelete == null || CadEmptyUtils.isEmpty(orgCacheDelete)) ? "0" : String.valueOf(orgCacheDelete.get(0));
			if (!StringUtils.isEmpty(acctOrg) && SysParamHelper.getEnableEffectByOrg(Long.parseLong(acctOrg), AppIdHelper.getCurAppNum(getView()), "sca_diycostdriver")){
				BillList billList = (BillList) getView().getControl("billlistap");
				if (billList == null) {
					return;
				}
				Object[] primaryKeyValue = billList.getSelectedRows().getPrimaryKeyValues();
				if(primaryKeyValue==null || primaryKeyValue.length==0){
					getView().showTipNotification(ResManager.loadKDString("请选中一行进行操作。", "DiyCostDriverListPlugin_2", "macc-sca-form", new Object[0]));
					return;
				}
				QFilter qFilter = new QFilter("id", "in", primaryKeyValue);
				qFilter.and("effectstatus", "in", Arrays.asList(STATUS));
				boolean isExists = QueryServiceHelper.exists("sca_diycostdriver", qFilter.toArray());
				if (isExists){
					getView().showTipNotification(
							ResManager.loadKDString("不允许删除生效/失效状态的单据。", "DiyCostDriverListPlugin_7",
									"macc-sca-form", new Object[0]));
					evt.setCancel(true);
				}

			}
			break;
		// Unlike tblnew, this returns after the first failed check, so only one tip shows; when
		// both pass, the import starts at once.
		case "sysimport":
			List<Object> orgCacheSysimport = getOrgCache();
			String orgIdSysimport = (orgCacheSysimport == null || CadEmptyUtils.isEmpty(orgCacheSysimport)) ? "0" : String.valueOf(orgCacheSysimport.get(0));
			String costAccountIdSysimport = getPageCache().get(COSTACCOUNT_FIELD);
			if (CadEmptyUtils.isEmpty(orgIdSysimport)) {
				getView().showTipNotification(
						ResManager.loadKDString("请输入核算组织。", "DiyCostDriverListPlugin_0",
								"macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}
			if(CadEmptyUtils.isEmpty(costAccountIdSysimport)){
				getView().showTipNotification(
						ResManager.loadKDString("成本账簿不能为空。", "DiyCostDriverListPlugin_14",
								"macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}
			inSysImport();
			break;
		default:
			break;
		}

	}


	/**
	 * 从内部系统导入
	 */
	@SuppressWarnings("unchecked")
	private void inSysImport(){
		// Resolves the org, cost account, cost centers and manufacturing orgs, and requires cost
		// object rules and collection configs unless the account is exempt. It then runs the
		// import in a progress task whose result goes to closedCallBack through the page cache.
		try{
			List<Object> orgCacheInSysimport = getOrgCache();
			String acctOrg = (orgCacheInSysimport == null || CadEmptyUtils.isEmpty(orgCacheInSysimport)) ? "0" : String.valueOf(orgCacheInSysimport.get(0));
			if (CadEmptyUtils.isEmpty(acctOrg)) {
				return;
			}
			long accountOrgId = Long.parseLong(acctOrg);

			String costAccount = getPageCache().get("costaccount");
			// A missing cached cost account is passed on as 0.
			long costAccountId = (costAccount == null || CadEmptyUtils.isEmpty(costAccount)) ? 0L : Long.parseLong(costAccount);

			// 获取多选框 costcenter多选
			String costCenter = getPageCache().get("mulcostcenter");
			List<Long> costCenters = new ArrayList<>(10);
			if (!CadEmptyUtils.isEmpty(costCenter)){
				List<Object> costCenterMultiSelect = (List<Object>) SerializationUtils.fromJsonString(costCenter, List.class);
				// A selection of more than one id is copied as is; a single id is added only when
				// its text is not empty.
				if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1){
					costCenterMultiSelect.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
				}else if (costCenterMultiSelect.size() == 1 && !CadEmptyUtils.isEmpty(String.valueOf(costCenterMultiSelect.get(0)))){
					costCenters.add(Long.parseLong(String.valueOf(costCenterMultiSelect.get(0))));
				}
			}

			// costCenter多选为空时，查询核算组织下所有可用的costCenter导入
			Boolean isEliminPriceGrpAccount = (GroupCostHelper.isGroupCostAccount(costAccountId)
					|| GroupCostHelper.isCropGroupCostAccount(costAccountId)) && GroupCostHelper.isEliminPrice(costAccountId);
			// With no cost center chosen, the import covers every cost center that passes
			// CostCenterHelper's org filter, has status "C" and is enabled.
			if (CadEmptyUtils.isEmpty(costCenters)){
				List<QFilter> filters = new ArrayList<>();
				filters.add(CostCenterHelper.getCostCenterFilter(accountOrgId, null, getView().getFormShowParameter().getAppId(),getBillEntityId()));
				filters.add(new QFilter("status","=", "C"));
				filters.add(new QFilter("enable","=",true));
				List<Object> costCentersByOrg =  QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filters.toArray(new QFilter[0]), null, -1);
				costCentersByOrg.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
			}
			Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(accountOrgId, costAccountId, costCenters,getView().getFormShowParameter().getAppId());
			if(!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(objRules)){
				getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的成本核算对象规则。", "DiyCostDriverListPlugin_8", "macc-sca-form", new Object[0]), "CostObjectListPlugin_6"));
				return;
			}

			// The calculation dimension ids derived from the rules choose which collection configs
			// apply.
			Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(accountOrgId, costCenters, objRules);

			// 获取采集配置数据
			List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(Long.parseLong(acctOrg), costAccountId,
					calDimensionIds, "sca_diycostdriver", getView().getFormShowParameter().getAppId());

			if(!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(collConfigs)){
				getView().showTipNotification(ResManager.loadKDString("没有可用的自定义成本动因数值归集方案。", "DiyCostDriverListPlugin_9", "macc-sca-form", new Object[0]));
				return;
			}
			// Manufacturing orgs are set only for orgs that run multiple factories: the cached
			// manuorg if present, otherwise every production org the user may access. For other
			// orgs the list stays empty.
			Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
			List<Long> manuOrgs = new ArrayList<>(10);
			if(isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(getPageCache().get("manuorg"))) {
				List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId, getBillEntityId(), getView().getFormShowParameter().getAppId());
				manuOrgs.addAll(userHasPermManuOrgs);
			} else if(isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(getPageCache().get("manuorg"))) {
				manuOrgs.add(Long.parseLong(getPageCache().get("manuorg")));
			}
			String appNum = AppIdHelper.getCurAppNum(getView());
			String progressId = UUID.randomUUID().toString();
			// 显示进度条并处理
			ProgressHelper.excute(
					getView(), progressId, ResManager.loadKDString("导入数据", "DiyCostDriverListPlugin_10", "macc-sca-form",
							new Object[0]),
					() -> {
						// Any exception from the import is recorded in responseInfo under "error",
						// twice (raw and as a localized message), and is shown on the progress
						// bar. The serialized map is always cached for closedCallBack to read.
						Map<String, String> responseInfo = new HashMap<>(2);
						try {
							responseInfo = DiyCostDriverServiceHelper.importDiyCostDriver(
									accountOrgId, costAccountId, costCenters, manuOrgs,
									appNum, progressId, "sca_diycostdriver");
						} catch (Exception e) {
							MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
							MsgUtils.putMsg2Map("error",
									String.format(
											ResManager.loadKDString("导入失败：%s",
													"DiyCostDriverListPlugin_11", "macc-sca-form",
													new Object[0]),
											e.toString()),
									responseInfo);
							ProgressHelper.showError(progressId, e.getMessage());
						}
						String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
						getPageCache().put("responseInfo", responseInfoStr);
					},
					new CloseCallBack(this.getClass().getName(), closeBack_importResult));
		}catch (Exception ex) {
			logger.error("从内部系统导入报错：", ex);
            throw ex;
        }
	}

	/**
	 * 是否启用生效控制判断
	 * @param orgId
	 * @return
	 */
	private boolean isEnableEffectByOrg(Long orgId){
		// Looks up the effect-by-org parameter for the org, the form's app id and this entity.
		String appId = getView().getFormShowParameter().getAppId();
		return SysParamHelper.getEnableEffectByOrg(orgId,appId,"sca_diycostdriver");
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Upgrades bills saved without a cost account (0) for the current app. Orgs are found from
		// those bills, and only those bills of each such org are then loaded and given the org's
		// cost account.
		if ("tblupdate".equals(itemKey)){
			logger.info("自定义成本动因数据升级开始");
			//获取所有核算组织
			Set<Long> orgIds = new HashSet<>(16);
			QFilter qFilter = new QFilter("costaccount","=",0L);
			qFilter.and("appnum", "=", AppIdHelper.getCurAppNum(getView()));
			DataSet orgDs = QueryServiceHelper.queryDataSet("DiyCostDriverListPlugin.queryOrg","sca_diycostdriver","org",qFilter.toArray(),null);
			for (Row row : orgDs) {
				orgIds.add(row.getLong("org"));
			}
			// Org ids are collected into a set, so each org is processed once however many of its
			// bills need upgrading.
			logger.info("需要升级处理的核算组织个数为：{}",orgIds.size());
			long org;
			// i only numbers the orgs in the progress log.
			int i = 0;
			String appId = AppIdHelper.getCurAppNum(getView());
			//逐个处理核算组织下的单据
			for (Long l : orgIds) {
				org = l;
				i++;
				QFilter orgFilter = new QFilter("org","=",org);
				orgFilter.and("costaccount", "=", 0L);
				orgFilter.and("appnum", "=", appId);
				DynamicObject[] updateDatas = BusinessDataServiceHelper.load("sca_diycostdriver","id,org,costaccount,effectdate,expdate,effectstatus,effectperiod,expperiod",orgFilter.toArray());
				if(updateDatas==null || updateDatas.length==0){
					continue;
				}
				logger.info(String.format("当前处理第%s个核算组织:%s,处理单据数量:%s",i,org,updateDatas.length));
				//设置成本账簿
				long costAccountId = OrgHelper.getCostAccountByOrg(org,appId);
				for (DynamicObject updateData : updateDatas) {
					updateData.set("costaccount",costAccountId);
					// A status is derived only for bills that have none, and only when both dates
					// are set. A default expiry date gives E and an effect period; any other
					// expiry date gives F.
					if(StringUtils.isEmpty(updateData.getString("effectstatus"))){
						//结束日期是否为默认失效日期，如果是，生效状态为“生效”，否则为“失效”。
						Date expDate = updateData.getDate("expdate");
						Date effectDate = updateData.getDate("effectdate");
						if(expDate!=null && effectDate!=null){
							if (DateUtils.getDeFaultExpDate().equals(expDate)){
								updateData.set("effectstatus","E");
								DynamicObject effectPeriod;
								// A default effect date maps to the account's start period.
								// Otherwise the period containing the date is used, falling back
								// to the start period, and if no period is found 0 is stored.
								if(DateUtils.getDefaultEffectDate().equals(effectDate)){
									effectPeriod = PeriodHelper.getStartPeriod(costAccountId);
								}else{
									effectPeriod = PeriodHelper.getPeriodByDate(effectDate, costAccountId);
									if (effectPeriod == null){
										effectPeriod = PeriodHelper.getStartPeriod(costAccountId);
									}
								}
								updateData.set("effectperiod",effectPeriod==null?0L:effectPeriod.getLong("id"));
							}else{
								updateData.set("effectstatus","F");
							}
						}
					}
				}
				// Bills are saved per org batch, so bills of orgs already processed stay updated
				// if a later org fails.
				SaveServiceHelper.update(updateDatas);
			}
			getView().showSuccessNotification(ResManager.loadKDString("数据升级成功","DiyCostDriverListPlugin_4","macc-sca-form", new Object[0]));
		
		}else if ("searchconfig".equals(itemKey)) {
			searchConfig();
		}
	}

	/**
	 * Does nothing without a selection; otherwise it passes the selected bill keys to
	 * ImportServiceHelper.seachConfig with the view.
	 */
	private void searchConfig() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows.size() == 0) {
			return;
		}
		ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "sca_diycostdriver", getView());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// 强制删除
		if ("forcedelete".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
			String forcedelete = this.getView().getPageCache().get("forcedelete");
			List<Object> deleteIds = (List<Object>) SerializationUtils.fromJsonString(forcedelete, List.class);
			if (CadEmptyUtils.isEmpty(deleteIds)) {
				logger.error("sca_matallocstd强制删除异常,未获取到选中id");
				return;
			}
			QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", deleteIds) };
			// Bill numbers are read before deleting so the log entry can name them, each followed
			// by a full-width comma.
			DataSet rows = QueryServiceHelper.queryDataSet("forcedeleteQuery", "sca_diycostdriver", "billno", qFilters, null);
			String opType = ResManager.loadKDString("强制删除操作", "DiyCostDriverListPlugin_5", "macc-sca-form",new Object[0]);
			StringBuilder stringBuilder = new StringBuilder();
			while (rows.hasNext()) {
				Row next = rows.next();
				stringBuilder.append(next.getString("billno")).append("，");
			}
			// 写日志
			String checkType = String.format(
					ResManager.loadKDString("成功强制删除编码为“%s”的自定义成本动因数据。", "DiyCostDriverListPlugin_6",
							"macc-sca-form", new Object[0]),
					stringBuilder.toString());
			WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
					"sca_diycostdriver", this.getView().getFormShowParameter().getAppId());
			// The log is written before the delete, so it names the bills even though they are
			// then removed.
			DeleteServiceHelper.delete("sca_diycostdriver", qFilters);
			BillList list = getControl("billlistap");
			if(list!=null){
				list.refresh();
			}
		}

		// 确认生效
		if ("tbleffect".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
			getView().invokeOperation("effect");
		}

	}
	
}
