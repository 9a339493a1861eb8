/*
 * Runs a material-allocation report form: it narrows the pick lists of the filter fields by the
 * chosen accounting org and cost book, and opens the allocation or consumption-collection bill
 * behind a hyperlinked cell as a read-only tab. It also lets the user enter bill numbers in a
 * modal dialog whose lines come back as one comma-separated filter value. The model fields "org",
 * "costaccount", "manuorg" and "mulcostcenter" are shared state read by several filters. Before a
 * query runs, a cost book is required and the entity id is added to the filter. Each query is
 * logged, the reset operation is replaced by a partial clear, and a per-user session entry is
 * removed when the form closes.
 */
package kd.macc.sca.report.feealloc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.constants.MfgFeeAllocRptParam;
import kd.macc.sca.common.helper.MfgFeeAllocRptHelp;

/**
 * The plugin registers itself as the before-F7 listener of five basedata fields, so each pick-list
 * opening reaches beforeF7Select, which dispatches on the field name.
 */
public class MatAllocRptPlugin extends BaseAllocRptPlugin implements BeforeF7SelectListener {

	// 记录业务日志
	private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

	/**
	 * 材料耗用归集单据编号（模糊）过滤字段
	 */
	private static final String MAT_COL_BILLNO = "matcollectbillnos";

	/**
	 * 生产工单编号（模糊）过滤字段
	 */
	private static final String PRO_BILLNO = "probillnos";

	/**
	 * 报表行中的分配单据编号
	 */
	private static final String ALLOC_BILL = "allocbillno";

	/**
	 * 报表行中的耗用归集单据编号
	 */
	private static final String COL_BILLNO = "matcollectbillno";

	/**
	 * When a WBS is chosen and this project field is empty, propertyChanged fills it from the WBS.
	 */
	private static final String PROJECT_NUMBER = "projectnumber";

	private static final String WBS_NUMBER = "wbsnumber";

	@Override
	protected String getBillEntityId() {
		// The entity id comes from the hosting view. It feeds the permission and cost-center
		// helpers and is added to the query filter as "entityId".
		return this.getView().getEntityId();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The two fuzzy bill-number text fields get click listeners, so click() can open the entry
		// dialog for whichever one was clicked.
		this.addClickListeners(new String[] { MatAllocRptPlugin.MAT_COL_BILLNO });
		this.addClickListeners(new String[] { MatAllocRptPlugin.PRO_BILLNO });

		// 受益组织
		BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
		manuorg.addBeforeF7SelectListener(this);

		// 成本中心
		BasedataEdit costcenterInput = (BasedataEdit) this.getControl("mulcostcenter");
		costcenterInput.addBeforeF7SelectListener(this);

		// 成本计算对象
		BasedataEdit costobejctentryInput = (BasedataEdit) this.getControl("mulcostobejctentry");
		costobejctentryInput.addBeforeF7SelectListener(this);

		// 子件物料
		BasedataEdit submatInput = (BasedataEdit) this.getControl("mulsubmat");
		submatInput.addBeforeF7SelectListener(this);

		// 主产品物料
		BasedataEdit materialInput = (BasedataEdit) this.getControl("mulmaterial");
		materialInput.addBeforeF7SelectListener(this);

		ReportList control = (ReportList) this.getControl("reportlistap");
		// A cell hyperlink resolves the clicked row's bill number to a bill id and opens that
		// bill. Only the allocation and consumption-collection bill columns do anything.
		control.addHyperClickListener(new HyperLinkClickListener() {

			@Override
			public void hyperLinkClick(HyperLinkClickEvent e) {
				ReportList rptList = (ReportList) e.getSource();
				DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
				String fieldName = e.getFieldName();
				String formId = "";
				String billno = row.getString(fieldName);
				DynamicObject org = row.getDynamicObject("orgnum");

				// The app id selects the form: "sca" with allocbillno gives "sca_matalloc", and
				// any other app id keeps "aca_matalloc". The consumption-collection column is
				// chosen the same way.
				String appId = MatAllocRptPlugin.this.getView().getFormShowParameter().getAppId();
				if (ALLOC_BILL.equals(fieldName)) { // 打开材料分配单
					formId = "aca_matalloc";
					if ("sca".equals(appId)) {
						formId = "sca_matalloc";
					}
				} else if (COL_BILLNO.equals(fieldName)) { // 打开材料耗用归集单
					formId = "aca_matusecollect";
					if ("sca".equals(appId)) {
						formId = "sca_matusecollect";
					}
				} else {
					return;
				}
				// An empty bill number in the cell ends the click without a query.
				if (CadEmptyUtils.isEmpty(billno)) {
					return;
				}
				// The lookup matches both the bill number and the row's org, so a number is
				// searched only within that org. If nothing matches, the click does nothing.
				QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
				QFilter allocbillnoQF = new QFilter("billno", "=", billno);
				DynamicObject allocbill = QueryServiceHelper.queryOne(formId, "id", new QFilter[] { allocbillnoQF, orgQF });// 验证是否存在此单据
				if (CadEmptyUtils.isEmpty(allocbill)) {
					return;
				}
				Long billId = allocbill.getLong("id");
				// The bill opens in a new main tab in view status, with the custom parameter
				// viewOnly set to "view".
				BaseShowParameter bsp = new BaseShowParameter();
				bsp.setFormId(formId);
				bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				bsp.setPkId(billId);
				bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
				bsp.setStatus(OperationStatus.VIEW);
				bsp.setCustomParam("viewOnly", "view");
				rptList.getView().showForm(bsp);

			}

		});

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Property names not listed here fall to default, and their pick lists open without extra
		// filters.
		String key = evt.getProperty().getName();
		switch (key) {
		case "manuorg":
			filterManuorg(evt);
			break;
		case "mulcostcenter":
			filterMulcostcenter(evt);
			break;
		case "mulcostobejctentry":
			filterMulcostobejctentry(evt);
			break;
		case "mulsubmat":
			filterMulsubmat(evt);
			break;
		case "mulmaterial":
			filterMulmaterial(evt);
			break;
		default:
			break;
		}
	}

	// 过滤受益组织
	private void filterManuorg(BeforeF7SelectEvent evt) {
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		// The production-org list requires an accounting org, otherwise the selection is cancelled
		// with a tip. It is limited to the production orgs the user is permitted for under that
		// accounting org, for this entity and app.
		DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
		if (accountorg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先确认核算组织后再选择。", "MatAllocRptPlugin_0", "macc-sca-form", new Object[0]));
			evt.setCancel(true);
			return;
		}
		qFilters.add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
				Long.valueOf(accountorg.getLong("id")), this.getBillEntityId(),
				this.getView().getFormShowParameter().getAppId())));
	}

	// 成本中心
	private void filterMulcostcenter(BeforeF7SelectEvent evt) {
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先确认核算组织后再选择。", "MatAllocRptPlugin_0", "macc-sca-form", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();

		// A group-accounting cost book switches to the group cost-center filter. Otherwise the
		// filter is built from the selected production orgs, read through each row's
		// "fbasedataid.id", and an empty selection passes an empty list to the helper.
		if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
			// 集团核算账簿，按集团口径过滤成本中心
			QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id"),
					this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
			qFilters.add(grpFilter);
		} else {
			DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("manuorg");
			List<Long> manuOrgList = dynamicObjects.stream()
					.map(dy -> Long.valueOf(dy.getLong("fbasedataid.id"))).collect(Collectors.toList());
			QFilter qfId = CostCenterHelper.getCostCenterFilter(org.getLong("id"), manuOrgList,
					this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
			qFilters.add(qfId);
		}
	}

	// 成本计算对象
	private void filterMulcostobejctentry(BeforeF7SelectEvent evt) {

		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先确认核算组织后再选择。", "MatAllocRptPlugin_0", "macc-sca-form", new Object[0]));
			evt.setCancel(true);
			return;
		}
		// Unlike the cost-center list, cost objects also need a cost book, because both filter
		// branches below use its id.
		if (CadEmptyUtils.isEmpty(costAccount)) { // 成本账簿字段为空
			this.getView().showTipNotification(
					ResManager.loadKDString("请确认成本账簿后再查询。", "MatAllocRptPlugin_3", "macc-sca-form", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		if (GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
			// 所选成本账簿是集团核算，按集团组织过滤成本计算对象
			QFilter grpFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"), costAccount.getLong("id"),
					"cad_costobject");
			qFilters.add(grpFilter);
		} else {
			QFilter qfId = new QFilter("org", "=", org.getLong("id"));
			// Cost objects must belong to the accounting org and carry either the selected book or
			// 0. For example, book 1001 gives costaccount in (1001, 0).
			qfId.and(new QFilter("costaccount", "in", new long[] { costAccount.getLong("id"), 0 }));
			qFilters.add(qfId);
		}

		DynamicObjectCollection costcenter = (DynamicObjectCollection) this.getModel().getValue("mulcostcenter");
		// Selected cost centers narrow the list further. The HashSet drops duplicate ids before
		// they go into the "in" filter.
		if (!CadEmptyUtils.isEmpty(costcenter)) { // 选择了成本中心时按成本中心过滤
			Set<Long> costcenterIds = new HashSet<Long>(16);
			costcenter.forEach(p -> {
				costcenterIds.add(p.getLong("fbasedataid.id"));
			});
			QFilter costCenterQF = new QFilter("costcenter", "in", costcenterIds);
			qFilters.add(costCenterQF);
		}

	}

	// 子件物料
	private void filterMulsubmat(BeforeF7SelectEvent evt) {
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先确认核算组织后再选择。", "MatAllocRptPlugin_0", "macc-sca-form", new Object[0]));
			evt.setCancel(true);
			return;
		}

		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		// The material pick list gets the custom parameter isShowAllNoOrg set to "true".
		listShowParameter.setCustomParam("isShowAllNoOrg", "true");

		ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
		// 按核算组织查询成本计算对象
		DynamicObjectCollection costobjects = getCostobject(org.getLong("id"));
		// 从计算对象中获取物料集合
		List<Long> matIds = new ArrayList<>();
		for (DynamicObject coDO : costobjects) {
			matIds.add(coDO.getLong("material"));
		}
		QFilter coQF = new QFilter("id", "in", matIds);
		List<QFilter> qFilters = filterParameter.getQFilters();
		qFilters.add(coQF);

	}

	// 主产品物料
	private void filterMulmaterial(BeforeF7SelectEvent evt) {
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先确认核算组织后再选择。", "MatAllocRptPlugin_0", "macc-sca-form", new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListShowParameter fParameter = (ListShowParameter) evt.getFormShowParameter();
		// The main-product material list only needs the org check plus the same isShowAllNoOrg
		// parameter. No QFilter is added here.
		fParameter.setCustomParam("isShowAllNoOrg", "true");

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();

		if (WBS_NUMBER.equals(propertyName)) { // 监听WBS号的赋值，项目编号进行赋值传递
			// Clearing the WBS does nothing. A project number that is already set is never
			// overwritten, and the project id is copied only when the WBS's "project.id" is not
			// empty.
			if (e.getChangeSet()[0].getNewValue() == null) {
				return;
			}

			Object projectNumber = this.getModel().getValue(PROJECT_NUMBER);
			if (projectNumber != null) {
				return;
			}
			DynamicObject wbsNumber = (DynamicObject) this.getModel().getValue(WBS_NUMBER);
			Long projectId = wbsNumber.getLong("project.id");
			if (!CadEmptyUtils.isEmpty(projectId)) {
				this.getModel().setValue(PROJECT_NUMBER, projectId);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Object source = evt.getSource();
		// Any TextEdit click passes its key to the dialog opener, but only the two registered
		// bill-number fields get a caption.
		if (source instanceof TextEdit) {
			TextEdit textEdit = (TextEdit) source;
			String key = textEdit.getKey();
			showStoragebillnos(key);
		}
	}

	// 显示模糊单据编号的输入界面
	private void showStoragebillnos(String actionId) {
		IFormView view = this.getView();
		Object value = this.getModel().getValue(actionId);
		FormShowParameter parameter = new FormShowParameter();
		// The field key is both the target key and the CloseCallBack action id, so closedCallBack
		// knows which field to write. The current value goes to the dialog as "params".
		parameter.getOpenStyle().setTargetKey(actionId);
		parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("params", value);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("sca_billnos");
		if (actionId.equals(MatAllocRptPlugin.MAT_COL_BILLNO)) {
			parameter.setCaption(ResManager.loadKDString("材料耗用归集单据编号", "MatAllocRptPlugin_1", "macc-sca-form", new Object[0]));
		} else if (actionId.equals(MatAllocRptPlugin.PRO_BILLNO)) {
			parameter.setCaption(ResManager.loadKDString("生产工单编号", "MatAllocRptPlugin_2", "macc-sca-form", new Object[0]));
		}
		parameter.setCloseCallBack(new CloseCallBack(this, actionId));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();

		Object returnDataObj = closedCallBackEvent.getReturnData();
		// Only Map return data confirmed with "btnok" is written back. The content's newlines
		// become commas, so "A001\nA002" is stored as "A001,A002".
		if (returnDataObj instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
			String value = String.valueOf(returnData.get("content"));
			String operateType = String.valueOf(returnData.get("operateType"));

			if ("btnok".equals(operateType)) {
				value = value.replaceAll("\n", ",");
				this.getModel().setValue(actionId, value);// 设置返回值到模型
			}
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		MfgFeeAllocRptParam rptParam = MfgFeeAllocRptHelp.getRptParam(queryParam);
		DynamicObject costaccount = rptParam.getCostaccount();
		// A query without a cost book is refused with a tip before the base validation runs.
		// Otherwise the entity id is added as a filter item and the base class decides.
		if (costaccount == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请确认成本账簿后再查询。", "MatAllocRptPlugin_3", "macc-sca-form", new Object[0]));
			return false;
		}
		FilterInfo filterInfo = queryParam.getFilter();
		filterInfo.addFilterItem("entityId", this.getBillEntityId());
		return super.verifyQuery(queryParam);
	}

	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);

		List<AbstractReportColumn> cols = e.getColumns();
		List<String> hideFields = new ArrayList<String>();
		String appId = getView().getFormShowParameter().getAppId();
		// In the "sca" app the productgroup column is hidden. In other apps no column is hidden.
		if ("sca".equals(appId)) {
			hideFields.add("productgroup");
		}
		// 需冻结的列（当前为空）
		List<String> freezeFields = Arrays.asList(new String[] {});
		// Each column is cast to ReportColumn and checked against the freeze and hide lists by
		// field key.
		for (AbstractReportColumn column : cols) {
			ReportColumn reportColumn = (ReportColumn) column;
			String key = reportColumn.getFieldKey();
			if (freezeFields.contains(key)) {
				reportColumn.setFreeze(true);
			}
			if (hideFields.contains(key)) {
				reportColumn.setHide(true);
			}

		}
		super.afterCreateColumn(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		FormOperate operate = (FormOperate) evt.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
		case "reset":
			// The standard reset is cancelled and replaced by selfClean. That keeps org, cost
			// book, production orgs, project and WBS, and clears only the fields listed there.
			evt.setCancel(true);
			selfClean();
			break;

		default:
			break;
		}
	}

	// 记录查询日志
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		String opName = ResManager.loadResFormat(
				ResManager.loadKDString("查询", "MatAllocRptPlugin_6", "macc-sca-form", new Object[0]),
				"MatAllocRptPlugin_5", "macc-sca-form", new Object[0]);
		String opDescription = ResManager.loadResFormat(
				ResManager.loadKDString("查询成功", "MatAllocRptPlugin_7", "macc-sca-form", new Object[0]),
				"MatAllocRptPlugin_6", "macc-sca-form", new Object[0]);
		// The log entry is written after the base afterQuery, using the report id
		// "sca_matallocrpt", the current request context and the app id.
		WriteLogUtils.writeLog(logService, RequestContext.get(), opName, opDescription, "sca_matallocrpt",
				this.getView().getFormShowParameter().getAppId());
	}

	// 重置
	private void selfClean() {
		this.getModel().setValue("beginperiod", null); // 开始期间
		this.getModel().setValue("endperiod", null); // 结束期间
		this.getModel().setValue("mulcostcenter", null); // 成本中心
		this.getModel().setValue("mulcostobejctentry", null); // 成本计算对象
		this.getModel().setValue("mulsubmat", null); // 子件物料
		this.getModel().setValue("mulmaterial", null); // 主产品物料
		this.getModel().setValue("matcollectbillnos", null); // 材料耗用归集单据编号
		this.getModel().setValue("probillnos", null); // 生产工单编号

	}

	/**
	 * 获取计算对象
	 */
	private DynamicObjectCollection getCostobject(Long orgId) {
		// 核算组织过滤
		QFilter orgIdQF = new QFilter("org", "=", orgId);
		// Only id and material are fetched for every cost object of the given org. filterMulsubmat
		// uses the material ids.
		DynamicObjectCollection coDOC = QueryServiceHelper.query("cad_costobject", "id, material", new QFilter[] { orgIdQF });

		return coDOC;
	}

	/**
	 * 构造SessionManager的Key
	 */
	private String getFilterCacheKey() {
		// The key joins account id, user id and the report id, e.g. account "A" and user 42 give
		// "A_42_sca_matallocrpt", so each user's cache entry is separate.
		StringBuilder sb = new StringBuilder();
		sb.append(RequestContext.get().getAccountId()).append("_");
		sb.append(RequestContext.get().getCurrUserId()).append("_");
		sb.append("sca_matallocrpt");
		return sb.toString();
	}

	/**
	 * 关闭界面前移除Session中的缓存
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The session entry is removed before the base close handling runs.
		SessionManager.getCurrent().remove(getFilterCacheKey());
		super.beforeClosed(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
        // The appnum field is hidden after binding. afterCreateNewData stores the app id in it, so
        // the value stays in the model without being shown.
        this.getView().setVisible(Boolean.FALSE, new String[] { "appnum" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getModel().setValue("appnum", this.getView().getFormShowParameter().getAppId());
	}

}
