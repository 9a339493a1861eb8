/*
 * Drives the filter panel of a cost-calculation detail report: it defaults the accounting org,
 * cost account, currency and current period, narrows each F7 lookup to what the current selections
 * allow, and shows or hides the material and profit-center fields. When opened with custom
 * parameters from the calculation result report or from cost confirmation, it copies those values
 * into the model between beginInit and endInit and then runs the report filter search. A change of
 * org cascades into cost account, and a cost account change cascades into currency and period.
 * verifyQuery blocks queries that lack required filters, and afterCreateColumn drops, hides or
 * relabels columns according to the showgroup and isshowdetail flags.
 */
package kd.macc.sca.report.calc;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 * Implements BeforeF7SelectListener so that this one instance can be registered on every lookup
 * control in registerListener; beforeF7Select then dispatches on the property name.
 */
public class CalcDetailItemFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Shared class logger; only afterQuery writes to it, when recording the query operation fails.
	 */
	protected static final Log logger = LogFactory.getLog(CalcDetailItemFormPlugin.class);

	/**
	 * Operation-log service handed to WriteLogUtils in afterQuery; obtained once per plugin
	 * instance.
	 */
	private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 核算组织
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);

		// 生产组织
		BasedataEdit manuorg = this.getControl("manuorg");
		manuorg.addBeforeF7SelectListener(this);

		BasedataEdit costaccount = this.getControl("costaccount");
		costaccount.addBeforeF7SelectListener(this);

		BasedataEdit costcenter = this.getControl("costcenter");
		costcenter.addBeforeF7SelectListener(this);

		BasedataEdit profitCenter = this.getControl("profitcenter");
		profitCenter.addBeforeF7SelectListener(this);

		BasedataEdit costobject = this.getControl("costobject");
		costobject.addBeforeF7SelectListener(this);

		BasedataEdit period = this.getControl("period");
		period.addBeforeF7SelectListener(this);

		BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
		materialgrpstd.addBeforeF7SelectListener(this);

		MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
		mulmaterialgroup.addBeforeF7SelectListener(this);

		BasedataEdit products = this.getControl("mulgroupmaterial");
		products.addBeforeF7SelectListener(this);

	}

	/**
	 * Entity type name of the report model, used as the entity key in the permission lookups of
	 * filterOrg, filterManuorg and filterCostcenter.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	@Override
	public void afterBindData(EventObject e) {
		// The order matters: initOrg fills the defaults first, the material fields are hidden
		// next, and then either set of jump parameters overwrites the defaults. Profit-center
		// visibility is decided last, from whichever cost account ends up in the model.
		super.afterBindData(e);

		initOrg();

		hideMaterialCondition();
		// 从计算结果报表跳转过来时带入过滤条件并自动查询
		ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParams = reportShowParameter.getCustomParams();
		// Only the presence of the fromCalcResultRpt key is checked; its value is never read.
		if (customParams != null && customParams.get("fromCalcResultRpt") != null) {
			// Writes happen between beginInit and endInit so that the passed values land in the
			// model without the org and cost-account cascades in propertyChanged replacing them
			// with defaults.
			getModel().beginInit();
			// 核算组织
			Object org = customParams.get("org");
			if (org != null) {
				this.getModel().setValue("org", org);
				this.getView().updateView("org");
			}

			Object manuOrg = customParams.get("manuorg");
			if (manuOrg != null) {
				// manuorg, period, cost center and cost object arrive as JSON arrays of ids and
				// are converted to Object[] for their multi-value fields; org, cost account,
				// currency and bizstatus are set as single values.
				JSONArray manuOrgIds = (JSONArray) manuOrg;
				this.getModel().setValue("manuorg", manuOrgIds.toArray());
				this.getView().updateView("manuorg");
			}
			// 成本账簿
			Object costAccount = customParams.get("costaccount");
			if (costAccount != null) {
				this.getModel().setValue("costaccount", costAccount);
				this.getView().updateView("costaccount");
			}
			// 币别
			Object currency = customParams.get("currency");
			if (currency != null) {
				this.getModel().setValue("currency", currency);
				this.getView().updateView("currency");
			}
			// 期间
			Object fperiod = customParams.get("fperiod");
			if (fperiod != null) {
				JSONArray period = (JSONArray) fperiod;
				this.getModel().setValue("period", period.toArray());
				this.getView().updateView("period");
			}

			// 成本中心
			Object fcostcenter = customParams.get("fcostcenter");
			if (fcostcenter != null) {
				JSONArray costcenter = (JSONArray) fcostcenter;
				this.getModel().setValue("costcenter", costcenter.toArray());
				this.getView().updateView("costcenter");
			}

			// 成本对象
			Object fcostObject = customParams.get("fcostobject");
			if (fcostObject != null) {
				JSONArray costobject = (JSONArray) fcostObject;
				this.getModel().setValue("costobject", costobject.toArray());
				this.getView().updateView("costobject");
			}

			// 业务阶段
			Object fbizstatus = customParams.get("fbizstatus");
			if (fbizstatus != null) {
				this.getModel().setValue("bizstatus", fbizstatus);
				this.getView().updateView("bizstatus");
			}

			// 物料分类标准
			Object materialgrpstd = customParams.get("materialgrpstd");
			// When the caller passes no standard, the fixed standard id is loaded from cache, so
			// that verifyQuery's materialgrpstd check can pass for an automatic search.
			if (materialgrpstd == null) {
				materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L,
						"bd_materialgroupstandard");
			}
			this.getModel().setValue("materialgrpstd", materialgrpstd);
			this.getView().updateView("materialgrpstd");

			getModel().endInit();
			// 调用自动过滤的方法
			ReportFilter reportFilter = this.getControl("reportfilterap");

			// Starts the query at once, which goes through verifyQuery like a manual search.
			reportFilter.search();
		}

		// Called on every bind; it only acts when the fromCostConfirm parameter is present.
		initFormCostConfirm();

		// 成本账簿为利润中心核算时才显示利润中心
		DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
		// Reads the cost account after any jump parameters have been applied, so visibility
		// matches the final selection.
		setVisiableByCostAccount(costAccount);
	}

	/**
	 * 隐藏物料过滤条件
	 */
	private void hideMaterialCondition() {
		// These fields start hidden; propertyChanged reveals them when showgroup or isshowdetail
		// is switched on.
		this.getView().setVisible(false, new String[] { "materialgrpstd" });
		this.getView().setVisible(false, new String[] { "mulmaterialgroup" });
		this.getView().setVisible(false, new String[] { "mulgroupmaterial" });
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		try {
			String id = this.getView().getEntityId();
			String opName = ResManager.loadResFormat(
					ResManager.loadKDString("查询", "CalcDetailItemFormPlugin_2", "macc-sca-form"),
					"CalcDetailItemFormPlugin_10", "macc-sca-form");
			String opDescription = ResManager.loadResFormat(
					ResManager.loadKDString("查询成功", "CalcDetailItemFormPlugin_9", "macc-sca-form"),
					"CalcDetailItemFormPlugin_11", "macc-sca-form");
			WriteLogUtils.writeLog(logService, RequestContext.get(), opName, opDescription, id, getModel());
		} catch (Exception ex) {
			logger.error("查询失败", ex);
		}
	}

	/**
	 * 来自成本确认
	 */
	private void initFormCostConfirm() {
		ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParams = reportShowParameter.getCustomParams();
		// 来源于成本确认
		if (customParams != null && customParams.get("fromCostConfirm") != null) {
			IReportView view = this.getView();
			IDataModel model = this.getModel();
			model.beginInit();
			// 核算组织
			Object org = customParams.get("org");
			if (org != null) {
				model.setValue("org", org);
				view.updateView("org");
			}
			// 成本账簿
			Object costAccount = customParams.get("costaccount");
			if (costAccount != null) {
				model.setValue("costaccount", costAccount);
				view.updateView("costaccount");
			}
			// 币别
			Object currency = customParams.get("currency");
			if (currency != null) {
				model.setValue("currency", currency);
				view.updateView("currency");
			}
			// 期间
			Object period = customParams.get("period");
			if (period != null) {
				model.setValue("period", new Object[] { period });
				view.updateView("period");
			}
			// 成本中心
			Object costcenter = customParams.get("costcenter");
			if (costcenter != null) {
				model.setValue("costcenter", new Object[] { costcenter });
				view.updateView("costcenter");
			}

			// 成本对象
			Object costObject = customParams.get("costobject");
			if (costObject != null) {
				model.setValue("costobject", new Object[] { costObject });
				view.updateView("costobject");
			}

			// 业务阶段
			Object bizstatus = customParams.get("bizstatus");
			if (bizstatus != null) {
				model.setValue("bizstatus", bizstatus);
				view.updateView("bizstatus");
			}

			// 物料分类标准
			Object materialgrpstd = customParams.get("materialgrpstd");
			if (materialgrpstd == null) {
				materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L,
						"bd_materialgroupstandard");
			}
			this.getModel().setValue("materialgrpstd", materialgrpstd);
			this.getView().updateView("materialgrpstd");

			model.endInit();
			// 调用自动过滤的方法
			ReportFilter reportFilter = this.getControl("reportfilterap");

			reportFilter.search();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyname = e.getProperty().getName();
		// Only the first change set entry is used. The new value is passed on to setCostAccount or
		// setCurrencyAndPeriod, which cast it to DynamicObject.
		Object newValue = e.getChangeSet()[0].getNewValue();

		switch (propertyname) {
		// 核算组织改变
		case "org":
			// setCostAccount runs before configManuOrg, so the new org's cost account, currency
			// and period are set before manuorg and profitcenter are cleared.
			setCostAccount(newValue);
			configManuOrg();
			break;
		// 成本账簿改变
		case "costaccount":
			setCurrencyAndPeriod(newValue);
			setVisiableByCostAccount(newValue);
			break;
		// The material group and material lookups are filtered by the standard, so earlier choices
		// may no longer belong to it and are cleared.
		case "materialgrpstd":
			// 物料分类标准修改后重置物料分类和同一物料
			this.getModel().setValue("mulmaterialgroup", null);
			this.getModel().setValue("mulgroupmaterial", null);
			break;
		// 物料分类修改后重置同一物料
		case "mulmaterialgroup":
			this.getModel().setValue("mulgroupmaterial", null);
			break;
		// 分组展示值修改事件
		case "showgroup":
			Boolean showgroup = (Boolean) this.getModel().getValue("showgroup");
			if (showgroup) {
				this.getModel().setValue("isshowdetail", false);
				this.getView().setVisible(true, new String[] { "materialgrpstd" });
				this.getView().setVisible(true, new String[] { "mulmaterialgroup" });
			} else {
				this.getView().setVisible(false, new String[] { "materialgrpstd" });
				this.getView().setVisible(false, new String[] { "mulmaterialgroup" });
				this.getModel().setValue("mulmaterialgroup", null);
			}
			break;
		// 显示明细值修改事件
		case "isshowdetail":
			Boolean isshowdetail = (Boolean) this.getModel().getValue("isshowdetail");
			// Detail mode additionally reveals mulgroupmaterial, which group mode never shows;
			// switching it off clears both material selections.
			if (isshowdetail) {
				this.getModel().setValue("showgroup", false);
				this.getView().setVisible(true, new String[] { "materialgrpstd" });
				this.getView().setVisible(true, new String[] { "mulmaterialgroup" });
				this.getView().setVisible(true, new String[] { "mulgroupmaterial" });
			} else {
				this.getView().setVisible(false, new String[] { "materialgrpstd" });
				this.getView().setVisible(false, new String[] { "mulmaterialgroup" });
				this.getView().setVisible(false, new String[] { "mulgroupmaterial" });
				this.getModel().setValue("mulmaterialgroup", null);
				this.getModel().setValue("mulgroupmaterial", null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @description 根据成本账簿设置利润中心是否可视
	 * @param costAccount
	 */
	private void setVisiableByCostAccount(Object costAccount) {
		Object value = getModel().getValue("org");
		Boolean enableProfitCenter = value != null && ProfitCenterHelper.isEnableProfitCenter(((DynamicObject) value).getLong("id"));
		Boolean profitCenterCostAccount = costAccount != null && ProfitCenterHelper.isProfitCenterCostAccount(((DynamicObject) costAccount).getLong("id"));
		if (enableProfitCenter && profitCenterCostAccount) {
			getView().setVisible(true, "profitcenter");
		} else {
			getModel().setValue("profitcenter", null);
			getView().setVisible(false, "profitcenter");
		}
	}

	/*
	 * 校验
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		boolean isPass = true;
		// 获取当前查询条件
		FilterInfo filterInfo = queryParam.getFilter();
		FilterItemInfo itemInfo = null;

		itemInfo = filterInfo.getFilterItem("org");
		Object org = itemInfo.getValue();
		if (org == null)
			isPass = false;

		itemInfo = filterInfo.getFilterItem("costaccount");
		Object costAccount = itemInfo.getValue();
		if (costAccount == null)
			isPass = false;

		itemInfo = filterInfo.getFilterItem("currency");
		Object currency = itemInfo.getValue();
		if (currency == null)
			isPass = false;

		itemInfo = filterInfo.getFilterItem("period");
		Object period = itemInfo.getValue();
		if (period == null)
			isPass = false;

		FormShowParameter fsp = this.getView().getFormShowParameter();

		String source = (String) fsp.getCustomParam("source");
		if (!"HyperLink".equals(source)) {
			DynamicObject materialgrpstd = this.getModel().getDataEntity().getDynamicObject("materialgrpstd");
			if (materialgrpstd == null) {
				isPass = false;
			}
		}

		if (!isPass) {
			this.getView().showTipNotification(
					ResManager.loadKDString("有必填内容未填写。", "CalcDetailItemFormPlugin_5", "macc-sca-form"));
			return false;
		}

		// The base check is consulted only after every required value is present.
		return super.verifyQuery(queryParam);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

		String key = beforeF7SelectEvent.getProperty().getName();

		switch (key) {
		case "org":
			filterOrg(beforeF7SelectEvent);
			break;
		case "manuorg":
			filterManuorg(beforeF7SelectEvent);
			break;
		case "costaccount":
			filterCostaccount(beforeF7SelectEvent);
			break;
		case "costcenter":
			filterCostcenter(beforeF7SelectEvent);
			break;
		case "costobject":
			filterCostobject(beforeF7SelectEvent);
			break;
		case "profitcenter":
			this.filterProfitCenter(beforeF7SelectEvent);
			break;
		// 期间
		case "period":
			filterPeriod(beforeF7SelectEvent);
			break;
		// 物料分类标准
		case "materialgrpstd":
			filterMaterialgrpstd(beforeF7SelectEvent);
			break;
		case "mulmaterialgroup":
			filterMulmaterialgroup(beforeF7SelectEvent);
			break;
		// 同一物料
		case "mulgroupmaterial":
			filterMulgroupmaterial(beforeF7SelectEvent);
			break;
		default:
			break;
		}
	}

	/**
	 * 过滤有权限核算组织
	 *
	 * @param evt
	 */
	private void filterOrg(BeforeF7SelectEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

		List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());

		QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
		listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
	}

	/**
	 * 根据核算组织过滤生产组织
	 *
	 * @param evt
	 */
	private void filterManuorg(BeforeF7SelectEvent evt) {
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {

			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form"));
			evt.setCancel(true);
			return;
		}

		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

		List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(),
				getBillEntityId());

		QFilter filter = new QFilter("id", "in", manuOrg);
		listShowParameter.getListFilterParameter().getQFilters().add(filter);
	}

	/**
	 * 根据核算组织过滤成本账簿
	 *
	 * @param evt
	 */
	private void filterCostaccount(BeforeF7SelectEvent evt) {
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {

			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form"));
			evt.setCancel(true);
			return;
		}

		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		String appId = "sca";
		
		listShowParameter.getListFilterParameter().getQFilters().add(StartCostHelper
				.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()), appId));
	}

	/**
	 * 根据核算组织和成本账簿过滤成本中心
	 *
	 * @param evt
	 */
	private void filterCostcenter(BeforeF7SelectEvent evt) {
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

		if (org == null) {

			this.getView().showTipNotification(
					ResManager.loadKDString("请先确认核算组织后再选择。", "CalcDetailItemFormPlugin_6", "macc-sca-form"));
			evt.setCancel(true);
		} else if (costAccount == null) {

			this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
					"CalcDetailItemFormPlugin_1", "macc-sca-form"));
			evt.setCancel(true);
		} else {
			if (GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
				QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id"),
						this.getView().getFormShowParameter().getAppId(), getBillEntityId());
				listShowParameter.getListFilterParameter().getQFilters().add(grpFilter);
			} else {
				DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("manuorg");
				// Each row of the multi-value manuorg collection gives its base data id through
				// fbasedataid.id; with no production org chosen, an empty list is passed on.
				List<Long> manuOrgList = dynamicObjects.stream().map(dy -> dy.getLong("fbasedataid.id"))
						.collect(Collectors.toList());

				// 按核算组织和所选生产组织过滤有权限的成本中心
				QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), manuOrgList,
						this.getView().getFormShowParameter().getAppId(), getBillEntityId());
				listShowParameter.getListFilterParameter().getQFilters().add(costCenterIdFilter);

			}

			// 按组织职能过滤成本中心
			QFilter qfOrgDuty = new QFilter("orgduty.number", "=", "4");
			listShowParameter.getListFilterParameter().getQFilters().add(qfOrgDuty);
		}

	}

	/**
	 * 根据核算组织和成本账簿以及成本中心，生产组织过滤成本对象
	 *
	 * @param evt
	 */
	private void filterCostobject(BeforeF7SelectEvent evt) {
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		DynamicObject datamodel = this.getModel().getDataEntity();
		DynamicObjectCollection costcenters = datamodel.getDynamicObjectCollection("costcenter");
		DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("manuorg");
		List<Long> manuOrgList = new ArrayList<>();

		// Production org ids are collected before the checks below because both non-group branches
		// may add a manuorg in filter; when the list is empty that filter is left out.
		for (DynamicObject dy : dynamicObjects) {
			manuOrgList.add(dy.getLong("fbasedataid.id"));
		}

		if (CadEmptyUtils.isEmpty(org)) {

			this.getView().showTipNotification(
					ResManager.loadKDString("请先确认核算组织后再选择。", "CalcDetailItemFormPlugin_6", "macc-sca-form"));
			evt.setCancel(Boolean.TRUE);

		}

		if (CadEmptyUtils.isEmpty(costAccount)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
					"CalcDetailItemFormPlugin_1", "macc-sca-form"));

			evt.setCancel(Boolean.TRUE);
		}

		if (org != null && costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
			QFilter costObjectFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"),
					costAccount.getLong("id"), "cad_costobject");
			qFilters.add(costObjectFilter);
		} else if (org != null && costAccount != null && CollectionUtils.isEmpty(costcenters)) {
			// 成本中心为空时按核算组织、成本账簿（等于输入的成本账簿或为0）、所属生产组织过滤
			QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
			QFilter costAccountFilter = new QFilter("costaccount", "=", costAccount.getPkValue())
					.or("costaccount", "=", 0L);

			qFilters.add(orgFilter);
			qFilters.add(costAccountFilter);
			if (!manuOrgList.isEmpty()) {
				QFilter manuOrgFilter = new QFilter("manuorg", "in", manuOrgList);
				qFilters.add(manuOrgFilter);
			}
		} else {
			// 按所选成本中心、成本账簿、所属生产组织过滤
			List<Object> ids = costcenters.stream().map(e -> e.get(2)).collect(Collectors.toList());
			QFilter costcenterFilter = new QFilter("costcenter", "in", ids);
			QFilter costAccountFilter = null;
			if (costAccount != null) {
				costAccountFilter = new QFilter("costaccount", "=", costAccount.getPkValue());
			}
			qFilters.add(costcenterFilter);
			qFilters.add(costAccountFilter);
			if (!manuOrgList.isEmpty()) {
				QFilter manuOrgFilter = new QFilter("manuorg", "in", manuOrgList);
				qFilters.add(manuOrgFilter);
			}
		}

	}

	/**
	 * 过滤利润中心
	 *
	 * @param evt
	 */
	private void filterProfitCenter(BeforeF7SelectEvent evt) {
		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");

		if (costAccount == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择成本账簿。", "CalcDetailItemFormPlugin_1", "macc-sca-form"));
			evt.setCancel(true);
			return;
		}

		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

		List<Long> id = ProfitCenterHelper.getProfitCenterIdsByCostAccount(costAccount.getLong("id"));

		listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", id));
	}

	/**
	 * 期间过滤
	 * 
	 * @param beforeF7SelectEvent
	 */
	private void filterPeriod(BeforeF7SelectEvent beforeF7SelectEvent) {

		DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");

		if (CadEmptyUtils.isEmpty(accountOrg)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form"));
			beforeF7SelectEvent.setCancel(true);
			return;
		}

		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		if (CadEmptyUtils.isEmpty(costAccount)) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择成本账簿。", "CalcDetailItemFormPlugin_1", "macc-sca-form"));
			beforeF7SelectEvent.setCancel(true);
			return;
		}

		ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
				Long.valueOf(String.valueOf(accountOrg.getPkValue())),
				Long.valueOf(String.valueOf(costAccount.getPkValue()))));

	}

	/**
	 * @param evt
	 * @description 物料分类标准过滤
	 */
	private void filterMaterialgrpstd(BeforeF7SelectEvent evt) {

		DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
		if (orgObj == null) {

			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form"));
			evt.setCancel(true);
			return;
		}
		List<Long> createOrgIds = new ArrayList<>(1);
		createOrgIds.add(orgObj.getLong("id"));
		// 获取物料分类标准
		Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
				"getGroupStandardByOrgs", new Object[] { "bd_material", createOrgIds, true });
		QFilter idFilter = new QFilter("id", "in", ids);
		ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		qFilters.add(idFilter);

	}

	/**
	 * @param evt
	 * @description 物料分类过滤
	 */
	private void filterMulmaterialgroup(BeforeF7SelectEvent evt) {

		// 物料分类标准
		DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
		if (materialgrpstdObj == null) {

			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择物料分类标准。", "CalcDetailItemFormPlugin_8", "macc-sca-form"));
			evt.setCancel(true);
			return;
		}

		DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
		if (orgObj == null) {

			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form"));
			evt.setCancel(true);
			return;
		}
		List<Long> createOrgIds = new ArrayList<>(1);
		createOrgIds.add(orgObj.getLong("id"));
		QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
				"IMasterDataStandardService", "getGroupByOrgs",
				new Object[] { "bd_material", createOrgIds, materialgrpstdObj.getPkValue(), true });
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		qFilters.add(serviceResponse);
		// 自定义参数
		Map<String, Object> params = new HashMap<>(2);
		params.put("useOrgs", createOrgIds);

		// groupStandard is set after the params map is assigned, so it is added next to useOrgs in
		// the lookup's custom params.
		listShowParameter.setCustomParams(params);
		listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
		listShowParameter.setF7ClickByFilter(false);
	}

	/**
	 * @param evt
	 * @description 同一物料过滤
	 */
	private void filterMulgroupmaterial(BeforeF7SelectEvent evt) {

		DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
		if (orgObj == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择核算组织。", "CalcDetailItemFormPlugin_0", "macc-sca-form"));
			evt.setCancel(true);
			return;
		}

		DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
		if (materialgrpstdObj == null) {

			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择物料分类标准。", "CalcDetailItemFormPlugin_8", "macc-sca-form"));
			evt.setCancel(true);
			return;
		}
		Set<Long> orgSet = new HashSet<>(1);
		orgSet.add(orgObj.getLong("id"));
		ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgSet)));

		// 根据物料分类和物料分类标准过滤同一物料
		// 物料分类标准
		DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
		// 物料分类
		DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
		// 未选物料分类且为默认物料分类标准时不按分类限制物料
		if (!CollectionUtils.isEmpty(mulmaterialGroup) || materialGroupStandard.getLong("id") != 730148448254487552L) {
			// 物料
			QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(
					mulmaterialGroup, false, materialGroupStandard));
			qFilters.add(classifiedMaterialIdFilter);
		}

	}

	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		// 获取创建好的列信息
		super.afterCreateColumn(e);
		List<AbstractReportColumn> cols = e.getColumns();
		Iterator<AbstractReportColumn> it = cols.iterator();

		List<String> groupHideFields = Collections.singletonList("stdqty");
		List<String> hideDetailFields = Arrays.asList("material", "materialname",
				"modelnum", "unit", "matversion", "auxpty", "resource", "resourcename", "costlevel");
		boolean isShowDetail = getModel().getDataEntity().getBoolean("isshowdetail");
		boolean isShowGroup = getModel().getDataEntity().getBoolean("showgroup");
		// Removal goes through the iterator because the list is changed while it is walked. The
		// three ReportColumn conditions are disjoint, so each column is removed at most once.
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ReportColumn) {//普通
				ReportColumn reportColumn = (ReportColumn) obj;
				String fieldKey = reportColumn.getFieldKey();
				if (isShowDetail && "diff".equals(fieldKey)) {//显示明细时不显示差异列
					it.remove();
				}

				if (!isShowDetail && hideDetailFields.contains(fieldKey)) {//不显示明细时隐藏明细列
					it.remove();
				}

				if (!isShowGroup && !isShowDetail && ("materialgroup".equals(fieldKey) || "materialgroupname".equals(fieldKey))) {
					it.remove();
				}
			} else if (obj instanceof ReportColumnGroup) {//组
				ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
				if (!isShowDetail && "multdiff".equals(reportColumnGroup.getFieldKey())) {
					it.remove();
				}
				// Group children are changed in place, hidden or retitled rather than removed, so
				// the group keeps its structure.
				List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
				for (int index = 0; index < reportColumns.size(); index++) {
					Object column = reportColumns.get(index);
					if (column instanceof ReportColumn) {
						ReportColumn col = (ReportColumn) column;
						String key = col.getFieldKey();
						if (!isShowDetail && groupHideFields.contains(key)) {
							col.setHide(true);
						}
						if (isShowDetail && "totalqty".equals(col.getFieldKey())) {
							col.setCaption(new LocaleString(ResManager.loadKDString("实际用量","CalcDetailItemFormPlugin_7","macc-sca-form")));//显示明细时将用量列标题改为实际用量
						}
					}
				}
			}
		}

		// Refreshes the report list so that the changed column set is rendered.
		this.getView().updateView("reportlistap");

	}

	/**
	 * 组织默认初始化
	 */
	private void initOrg() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org != null) {
			return;
		}
		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		if (isaccount) {
			this.getModel().setValue("org", currentOrgId);
			this.getView().updateView("org");
		}
		org = (DynamicObject) this.getModel().getValue("org");
		configManuOrg();
		setCostAccount(org);
	}

	/**
	 * 设置或隐藏生产组织字段，若可视化将默认值清空
	 */
	private void configManuOrg() {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			getView().setVisible(false, new String[] { "manuorg" });
		} else {
			boolean enableMul = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
			if (!enableMul) {
				getView().setVisible(false, new String[] { "manuorg" });
			} else {
				getView().setVisible(true, new String[] { "manuorg" });
				this.getModel().setValue("manuorg", null);
			}
		}
		this.getModel().setValue("profitcenter", null);
	}

	/**
	 * 根据组织，默认账簿
	 *
	 * @param org
	 */
	private void setCostAccount(Object org) {
		if (org == null) {
			return;
		}
		Long mainBookId = OrgHelper.getCostAccountByOrg(((DynamicObject) org).getLong("id"),
				this.getView().getFormShowParameter().getAppId());
		if (mainBookId == null || mainBookId.longValue() == 0) {
			this.getModel().setValue("costaccount", null);
			getModel().setValue("period", null);
			this.getView().updateView("period");
		} else {
			this.getModel().setValue("costaccount", mainBookId);
		}
		this.getView().updateView("costaccount");
		// 查询本位币和期间
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if (costAccount != null) {
			setCurrencyAndPeriod(costAccount);
		}
	}

	/**
	 * 设置本位币， 设置期间
	 *
	 * @param costAccount
	 */
	private void setCurrencyAndPeriod(Object costAccount) {
		if (costAccount == null) {
			return;
		}
		DynamicObject calpolicy = ((DynamicObject) costAccount).getDynamicObject("calpolicy");
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "=", calpolicy.getPkValue()) });
		if (dynamicObject != null) {
			this.getModel().setValue("currency", dynamicObject.get("currency"));
			this.getView().updateView("currency");
		}
		setPeriod();
	}

	/**
	 * 默认期间设置
	 */
	private void setPeriod() {
		// 获取当前布局的数据实体
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		if (org == null) {
			return;
		}
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (costAccount == null) {
			return;
		}
		Long orgId = org.getLong("id");
		Long costAccountId = costAccount.getLong("id");

		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);

		// 设置当前期间，实际值为期间id
		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[] { qfOrg, qfCostAccount });
		if (res != null) {
			Long currentperiod = res.getLong("currentperiod");
			this.getModel().setValue("period", new Object[] { currentperiod });
			this.getView().updateView("period");
		}
	}

}
