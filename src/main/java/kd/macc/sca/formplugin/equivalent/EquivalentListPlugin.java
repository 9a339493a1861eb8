/*
 * Drives a list page for equivalent records: it narrows filter choices and list queries to the
 * accounting org and cost account held in the page cache, guards new and copy operations, and
 * imports corporate accounting data under a distributed lock. The handlers read the page cache
 * keys org, costaccount and costcenter. Filter setup and search clicks share the filterFlag key,
 * so the production-org choices are rebuilt only on first setup and after a production-org search.
 * The saved init args let the search handler rerun that setup.
 */
package kd.macc.sca.formplugin.equivalent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.enums.PermitItemEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class EquivalentListPlugin extends BaseOrgAndCostAccountListPlugin {

	/**
	 * Kept from the last filterContainerInit call so filterContainerSearchClick can rerun it; null
	 * until the first init.
	 */
	private FilterContainerInitArgs filterContainerInitArgs = null;//过滤容器init回调的事件参数

	private static final Log logger = LogFactory.getLog(EquivalentListPlugin.class);

	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		filterContainerInitArgs = args;

		//根据核算组织过滤生产组织的可选值
		Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
		while (iterator.hasNext()) {
			FilterColumn filterColumn = iterator.next();
			String fieldName = filterColumn.getFieldName();
			if (fieldName.startsWith("manuorg.")) {
				// The org cache holds a JSON array of ids and only the first is used, e.g. ["100"]
				// gives 100.
				String useOrg = getPageCache().get("org");
				if (useOrg != null) {
					List<String> orgList = JSON.parseArray(useOrg, String.class);
					useOrg = orgList.get(0);
				}
				String filterFlag = getPageCache().get("filterFlag");
				// Rebuilds only when an org is known and filterFlag is yes or unset. Setting it to
				// no below stops later inits from reloading until a production-org search sets yes
				// again.
				if (StringUtils.isNotEmpty(useOrg) && ("yes".equals(filterFlag) || !StringUtils.isNotEmpty(filterFlag))) {
					List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(useOrg),
							getBillEntityId(), getView().getFormShowParameter().getAppId());
					ArrayList<ComboItem> comboItems = new ArrayList<>();
					// Each permitted production org becomes a combo item of its name and id. With
					// none, the column gets an empty list and a blank default, so no earlier org
					// stays selected.
					if (!(CollectionUtils.isEmpty(manuOrg))) {
						logger.info("生产组织 " + manuOrg);
						DynamicObject[] loadData = BusinessDataServiceHelper.load("bos_org", "name",
								new QFilter[] { new QFilter("id", "in", manuOrg) });
						for (int i = 0; i < loadData.length; i++) {
							ComboItem comboItem = new ComboItem();
							comboItem.setCaption(new LocaleString(loadData[i].getString("name")));
							comboItem.setValue(String.valueOf(loadData[i].getPkValue()));
							comboItems.add(comboItem);
						}
						((CommonFilterColumn) filterColumn).setComboItems(comboItems);
					} else {
						((CommonFilterColumn) filterColumn).setComboItems(comboItems);
						((CommonFilterColumn) filterColumn).setDefaultValue("");
					}
					getPageCache().put("filterFlag", "no");
				}
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<Object> orgCache = getOrgCache();
		// Without an accounting org, the list is restricted to org id 0.
		if(CadEmptyUtils.isEmpty(orgCache)) {
			List<QFilter> qFilters = e.getQFilters();
			qFilters.add(new QFilter("org", "=", 0L));
		}
		// Org and cost account fall back to 0 when their caches are empty. The org and
		// cost-account filter is reset only for a set, non-common cost account.
		Object org = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? orgCache.get(0) : 0L;
		Long costAccountId = CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))?0L:Long.parseLong(getPageCache().get("costaccount"));
		if(costAccountId != 0L && !GroupCostHelper.isCommonCostAccount(costAccountId)){
			GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, Long.parseLong(org.toString()), "costaccount", costAccountId);
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// Only the customfilter group is inspected; other filter groups are left to the base
		// class.
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		if (filterValues.containsKey("customfilter")) {
			List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
			if (customfilter == null || customfilter.isEmpty()) {
				return;
			}
			for (int i = 0; i < customfilter.size(); i++) {
				Map<String, List<Object>> filter = customfilter.get(i);
				List<Object> listValue = filter.get("Value");
				List<Object> listFieldName = filter.get("FieldName");
				// FieldName and Value are parallel lists, so index j pairs a field with its chosen
				// value.
				for (int j = 0; j < listFieldName.size(); j++) {
					String fieldName = (String) listFieldName.get(j);
					switch (fieldName) {
					// Choosing a production org records it, sets filterFlag to yes and reruns init
					// so the production-org choices are rebuilt.
					case "manuorg.id":
						getPageCache().put("manuorgMine", (String) listValue.get(j));
						getPageCache().put("filterFlag", "yes");
						filterContainerInit(filterContainerInitArgs);
						break;
					case "costaccount.id":
						getPageCache().put("costaccountMine", (String) listValue.get(j));
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// Registering tblnew makes beforeItemClick fire for that button.
		addClickListeners(new String[] { "tblnew" });
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemkey = evt.getItemKey();
		switch (itemkey) {
		case "importcropdata":
			// Stops early when the base class refuses to continue or the user lacks the specific
			// permission.
			if(!this.continueOperate()) return;
			// 判断用户是否有引用法人核算数据权限
			boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
					getView().getFormShowParameter().getAppId(),"sca_equivalent","4A9BGL+QOEMK");
			if(!hasPerm) return;

			List<Object> orgCache = getOrgCache();
			Long orgId = (orgCache != null && !CadEmptyUtils.isEmpty(orgCache)) ? Long.parseLong(orgCache.get(0).toString()) : 0L;
			Long costAccountId = CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))?0L:Long.parseLong(getPageCache().get("costaccount"));
			// 加锁，按核算组织和成本账簿控制
			String lockId = "sca_equivalent" + "@" + orgId + "@" + costAccountId;
			DLock lock = DLock.create(lockId,
					ResManager.loadKDString("引用法人核算数据同步锁", "EquivalentListPlugin_4", "macc-sca-form", new Object[0]));
			boolean isLocked = lock.tryLock();
			if (!isLocked) {
				getView().showTipNotification(ResManager.loadKDString("当前核算组织和成本账簿正在引用法人核算数据，请稍后执行。",
						"EquivalentListPlugin_5", "macc-sca-form", new Object[0]));
				return;
			}
			try {
				// 成本中心信息
				Long costCenterId = StringUtils.isEmpty(getPageCache().get("costcenter")) ? null : Long.valueOf(getPageCache().get("costcenter"));
				// When no enabled period-control row exists, period 0 is passed to the import.
				DynamicObject currPeriodAndDate = getCurrPeriodAndDate(orgId,costAccountId);
				Long currentPeriod = currPeriodAndDate==null?0L:currPeriodAndDate.getLong("currentperiod");
				GroupCostHelper.importCropData(orgId, costAccountId, costCenterId, currentPeriod, null, "sca_equivalent");
				// Refresh reloads the list so the imported rows show.
				getView().invokeOperation("refresh");
				getView().showSuccessNotification(ResManager.loadKDString("引用法人核算数据完成。", "EquivalentListPlugin_2", "macc-sca-form", new Object[0]));
			} catch (NumberFormatException e) {
				logger.error("引用法人核算数据错误。", e);
				getView().showErrorNotification(ResManager.loadKDString("“引用法人核算数据”失败。", "EquivalentListPlugin_3", "macc-sca-form", new Object[0]));
			} finally {
				if (lock != null) {
					lock.close();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the current period and its begin and end dates from the enabled system-control entry
	 * that matches the org and cost account; queryOne yields one row or null.
	 */
	private DynamicObject getCurrPeriodAndDate(Long orgId, Long costAccountId) {
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount","=",costAccountId);
		QFilter isInitFilter = new QFilter("entry.isenabled","=",'1');

		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity","entry.currentperiod as currentperiod,entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate",
				new QFilter[] { qfOrg,qfCostAccount,isInitFilter});
		return res;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		switch (itemkey) {

		case "tblnew":
			// Blocks adding a record until an accounting org is chosen.
			if (StringUtils.isEmpty(getPageCache().get(ORG_FIELD))) {
				getView().showErrorNotification(ResManager.loadKDString("核算组织为空不能执行新增操作。",
						"EquivalentListPlugin_0", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
				return;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		// Marks in the view page cache whether the running operation is a copy; any other
		// operation clears the mark.
		if ("copy".equals(operateKey)) {
			this.getView().getPageCache().put("copy", "copy");
		} else {
			this.getView().getPageCache().put("copy", null);
		}
		switch (operateKey) {
		case "new":
			String useOrg = getPageCache().get("org");
			// Checks the new permission against the first cached org. If no org is cached, the
			// check is skipped and the operation proceeds.
			if (useOrg != null) {
				List<String> orgList = JSON.parseArray(useOrg, String.class);
				useOrg = orgList.get(0);
				Long orgId = Long.parseLong(useOrg);
				boolean flag = PermissionHelper.checkPermission("sca", orgId, "sca_equivalent", PermitItemEnum.ITEM_NEW.getKey());
				if (!flag) {
					getView().showTipNotification(ResManager.loadKDString("您没有“约当系数处理”的“新增”操作的功能权限。",
							"EquivalentListPlugin_1", "macc-sca-form", new Object[0]));
					e.setCancel(true);
					return;
				}
			}
			break;
		default:
			break;
		}
	}
}
