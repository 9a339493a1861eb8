/*
 * Drives an overhead allocation bill form. It sets defaults for new bills and narrows every
 * base-data picker so users can only choose values consistent with the header. It also shows,
 * hides, enables or clears fields as the header changes. The accounting organization,
 * manufacturing organization, allocation mode and the sender and expense flags are the shared
 * state, and each filter or visibility rule reads them from the model at the moment it runs. New
 * bills are filled in afterCreateNewData and beforeBindData, afterBindData then applies visibility
 * and editability, and propertyChanged repeats the relevant parts when a header value changes.
 */
package kd.macc.sca.formplugin.restore;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.FillBatchHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.enums.AllocMoldEnum;
import kd.macc.sca.common.enums.ScaAllocEnum;

public class OverHeadAllotCostEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	/**
	 * Page-cache key marking that the custom show parameters have already been copied into a new
	 * bill; beforeBindData uses the same literal "isInited".
	 */
	protected static final String ISINITED = "isInited";

	/**
	 * Returns the entity name of the bound model; filterOrg and filterManuorg pass it to the
	 * permission helpers so permitted organizations are resolved for this bill type.
	 */
	protected String getBillEntityId() {
		return getView().getModel().getDataEntityType().getName();
	}

	/**
	 * 新增时默认为基本生产分摊。
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// hideFields and filterCostcenter read this value, so outside the pct app a new bill
		// starts with product group shown and cost centers limited to basic production duty.
		getModel().setValue("allocmold", AllocMoldEnum.BASIC_PRODUCT_ALLOC.getValue());
	}

	/**
	 * Stamps the import source data with the current application number under appnum; when no app
	 * id is available the import is cancelled with a message instead.
	 */
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);

		// 拿到appid
		String appid = this.getView().getFormShowParameter().getAppId();
		if (StringUtils.isEmpty(appid)) {
			// 提示信息
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("未获取到应用标识，请重新导入。",
					"OverHeadAllotCostEditPlugin_2", "macc-sca-form", new Object[0]));
			return;
		}

		Map<String, Object> sourceData = e.getSourceData();
		sourceData.put("appnum", appid);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Clicks on the advanced toolbar reach itemClick, where only batchfillentry is acted on.
		this.addItemClickListeners(new String[] { "advcontoolbarap" });

		initFilter();
	}

	/**
	 * Registers this plugin as the before-F7 listener of thirteen base-data fields; each field
	 * name needs a matching case in beforeF7Select, otherwise its picker opens with no extra
	 * filter.
	 */
	private void initFilter() {
		BasedataEdit orgEdit = getControl("org");
		orgEdit.addBeforeF7SelectListener(this);

		BasedataEdit costaccountInput = getControl("costaccount");
		costaccountInput.addBeforeF7SelectListener(this);

		BasedataEdit manuorg = this.getControl("manuorg");
		manuorg.addBeforeF7SelectListener(this);

		BasedataEdit costCenterEdit = this.getControl("costcenter");
		costCenterEdit.addBeforeF7SelectListener(this);

		BasedataEdit centerGroupEdit = this.getControl("costcentergroup");
		centerGroupEdit.addBeforeF7SelectListener(this);

		BasedataEdit expenseItemEdit = this.getControl("expenseitem");
		expenseItemEdit.addBeforeF7SelectListener(this);

		BasedataEdit subElementEdit = this.getControl("subelement");
		subElementEdit.addBeforeF7SelectListener(this);

		BasedataEdit proExpenseItemEdit = this.getControl("proexpenseitem");
		proExpenseItemEdit.addBeforeF7SelectListener(this);

		BasedataEdit proSubElementEdit = this.getControl("prosubelement");
		proSubElementEdit.addBeforeF7SelectListener(this);

		BasedataEdit costDriver = this.getControl("costdriver");
		costDriver.addBeforeF7SelectListener(this);

		BasedataEdit proCostDriver = this.getControl("procostdriver");
		proCostDriver.addBeforeF7SelectListener(this);

		BasedataEdit subProductEdit = this.getControl("product");
		subProductEdit.addBeforeF7SelectListener(this);

		BasedataEdit productGroupEdit = this.getControl("productgroup");
		productGroupEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		// Dispatches on the property name; expense items, sub-elements and product groups share
		// one duplicate-exclusion filter, which reads the main entry or, for the pro-prefixed
		// fields, the process entry.
		switch (key) {
		case "org":
			filterOrg(evt);
			break;
		case "costaccount":
			this.filterCostaccount(evt);
			break;
		case "manuorg":
			filterManuorg(evt);
			break;
		case "costcenter":
			this.filterCostcenter(evt);
			break;
		case "costcentergroup":
			filterCostcentergroup(evt);
			break;
		case "expenseitem":
		case "subelement":
		case "productgroup":
			this.filterSelectedItems(evt, "entryentity");
			break;
		case "proexpenseitem":
		case "prosubelement":
			this.filterSelectedItems(evt, "proentryentity");
			break;
		case "costdriver":
			this.filterCostdriver(evt);
			break;
		case "procostdriver":
			this.filterProcostdriver(evt);
			break;
		case "product":
			this.filterProduct(evt);
			break;
		}

	}

	/**
	 * Restricts the organization picker to accounting organizations the user may access for this
	 * bill type and app; setQFilters replaces any filters already on the list rather than adding
	 * to them.
	 */
	private void filterOrg(BeforeF7SelectEvent evt) {
		List<Long> permCalOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
				(String) this.getView().getFormShowParameter().getAppId());

		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(new QFilter("id", "in", permCalOrgIds));

		filterParameter.setQFilters(filters);
	}

	private void filterCostaccount(BeforeF7SelectEvent evt) {
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();

		// Cost accounts depend on the organization, so without one the picker is cancelled with a
		// tip instead of listing accounts.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (CadEmptyUtils.isEmpty(org)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择核算组织。", "OverHeadAllotCostEditPlugin_3", "macc-sca-form", new Object[0]));
			evt.setCancel(true);
			return;
		}

		QFilter enabledCostAccountIdsFilter = StartCostHelper
				.getEnabledCostAccountIdsFilter((Long) org.getLong("id"),
						(String) this.getView().getFormShowParameter().getAppId());
		filterParameter.getQFilters().add(enabledCostAccountIdsFilter);

	}

	private void filterManuorg(BeforeF7SelectEvent evt) {
		ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
		DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
		// With no accounting organization, 0 is passed as the org id to the permission lookup.
		Long orgId = (accountorg == null) ? (Long) 0L : (Long) accountorg.getLong("id");
		List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, this.getBillEntityId());
		QFilter orgfilter = new QFilter("id", "in", manuorgList);
		formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
	}

	private void filterCostcenter(BeforeF7SelectEvent evt) {
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();
		List<QFilter> filters = filterParameter.getQFilters();
		// Under the pct app no duty restriction is applied; otherwise the allocation mode picks
		// the organization duty: non-production excludes both basic and auxiliary production
		// centers, auxiliary keeps only auxiliary ones, basic keeps only basic ones, and any other
		// value adds nothing.
		if (!"pct".equals(this.getView().getFormShowParameter().getAppId())) {
			Object allocMold = getModel().getDataEntity().get("allocmold");

			if (ScaAllocEnum.NON_PRODUCT_ALLOC.getValue().equals(allocMold)) {
				filters.add(new QFilter("orgduty", "not in",
						Arrays.asList(DutyIdConstants.BASIC_PRODUCT_ID, DutyIdConstants.ASSIST_PRODUCT_ID)));
			}

			if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold)) {
				filters.add(new QFilter("orgduty", "=", DutyIdConstants.ASSIST_PRODUCT_ID));
			}

			if (ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold)) {
				filters.add(new QFilter("orgduty", "=", DutyIdConstants.BASIC_PRODUCT_ID));
			}
		}
		// With an accounting organization, the helper filter is built from it and a one-element
		// list holding the current manufacturing organization id; without one, only cost centers
		// whose accounting organization id is above zero are offered.
		DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
		if (acctOrg != null) {
			Long orgId = (Long) acctOrg.getLong("id");
			Long manuorgId = getModel().getDataEntity().getLong("manuorg.id");
			List<Long> manuOrgList = new ArrayList();
			manuOrgList.add(manuorgId);
			QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(orgId, manuOrgList,
					(String) this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
			filters.add(costCenterIdFilter);
		} else {
			filters.add(new QFilter("accountorg", ">", Long.valueOf(0L)));
		}

	}

	/**
	 * Replaces the picker's filters: groups of the accounting organization, narrowed to the chosen
	 * manufacturing organization when that organization uses multiple factories (0 when none is
	 * chosen), and always only groups effective now, with effectdate on or before and expdate
	 * after the current time.
	 */
	private void filterCostcentergroup(BeforeF7SelectEvent evt) {
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();
		List<QFilter> filters = new ArrayList<QFilter>();

		DynamicObject acctOrg = this.getModel().getDataEntity().getDynamicObject("org");
		DynamicObject manuOrg = this.getModel().getDataEntity().getDynamicObject("manuorg");
		if (acctOrg != null) {

			boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg.getLong("id"));
			QFilter qFilter = new QFilter("org", "=", acctOrg.getPkValue());
			if (isEnableMultiFactory) {
				qFilter.and(new QFilter("manuorg", "=", manuOrg == null ? 0L : manuOrg.getPkValue()));
			}
			filters.add(qFilter);
		}

		Date date = new Date();
		QFilter dateFilter = new QFilter("effectdate", "<=", date);
		dateFilter.and("expdate", ">", date);
		filters.add(dateFilter);

		filterParameter.setQFilters(filters);
	}

	/**
	 * 排除分录中已选择的资料（按masterid），产品组另按分组类型过滤。
	 */
	private void filterSelectedItems(BeforeF7SelectEvent evt, String entryEntityName) {
		// The property name doubles as the column read from each entry row, so the picked field
		// and the entry column must share a name.
		String controlName = evt.getProperty().getName();
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();

		List<QFilter> filters = filterParameter.getQFilters();
		List<QFilter> productGroupFilters = new ArrayList<QFilter>();

		List<Long> selectedExpenseItemIds = new ArrayList<Long>();
		DynamicObjectCollection entryInfos = this.getModel().getEntryEntity(entryEntityName);

		// Collects the masterid of every value already chosen in that column; empty rows are
		// skipped, and an empty entry yields an empty not-in list. Example: rows holding items
		// with masterid 10 and 20 leave only other items pickable, so one item cannot appear
		// twice.
		for (int index = 0; index < entryInfos.size(); index++) {
			DynamicObject rowObject = entryInfos.get(index);
			DynamicObject productGroup = (DynamicObject) rowObject.get(controlName);
			if (productGroup != null) {
				selectedExpenseItemIds.add(Long.valueOf(productGroup.getLong("masterid")));
			}
		}
		QFilter selectedExpenseItemFilter = new QFilter("masterid", "not in", selectedExpenseItemIds.toArray());
		// Product groups are further limited to group type "3".
		if ("productgroup".equals(controlName)) {
			QFilter otherFilter = new QFilter("grouptype", "=", "3");
			productGroupFilters.add(otherFilter);
		}

		productGroupFilters.add(selectedExpenseItemFilter);
		filters.addAll(productGroupFilters);
	}

	/**
	 * 过滤成本动因：可用、已审核、当前应用、按成本对象分摊，并排除公式中引用物料定额等动因的成本动因及固定排除的动因。
	 */
	private void filterCostdriver(BeforeF7SelectEvent evt) {
		ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
		List<QFilter> qList = filterParameter.getQFilters();
		// Only enabled drivers in status C of the current app that allocate by cost object are
		// offered.
		qList.add(new QFilter("enable", "=", "1"));
		qList.add(new QFilter("status", "=", "C"));
		// getMatQuotaDriverIds always returns at least the stock base quantity driver, so this
		// exclusion is added on every call.
		List<Long> matQuotaCostDriverIds = getMatQuotaDriverIds();
		if (!CadEmptyUtils.isEmpty(matQuotaCostDriverIds)) {
			qList.add(new QFilter("id", "not in", matQuotaCostDriverIds));
		}

		qList.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
		qList.add(new QFilter("allocclass", "=", "COSTOBJECT"));

		// Four fixed driver ids are excluded as well, whatever the query above returned.
		Set<Long> joinSideCostDriverIds = Sets.newHashSet(
				new Long[] { Long.valueOf(2249495155810073600L), Long.valueOf(2249495530143195136L),
						Long.valueOf(2249492240567345152L), Long.valueOf(2249492609573822464L) });
		qList.add(new QFilter("id", "not in", joinSideCostDriverIds));
	}

	/**
	 * Process-entry drivers use the same enable, status and app conditions but must allocate by
	 * process with processsettings OPRNO, and no driver ids are excluded.
	 */
	private void filterProcostdriver(BeforeF7SelectEvent evt) {
		ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
		List<QFilter> qList = filterParameter.getQFilters();
		qList.add(new QFilter("enable", "=", "1"));
		qList.add(new QFilter("status", "=", "C"));
		qList.add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
		qList.add(new QFilter("allocclass", "=", "PROCESS"));
		qList.add(new QFilter("processsettings", "=", "OPRNO"));
	}

	/**
	 * Excludes products whose masterid already appears in subentryentity1, so one product is not
	 * listed twice there.
	 */
	private void filterProduct(BeforeF7SelectEvent evt) {
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();

		// 查询子分录产品
		List<Long> exsitProductId = new ArrayList(10);
		DynamicObjectCollection subentryentity1 = getModel().getEntryEntity("subentryentity1");
		for (DynamicObject subentry : subentryentity1) {
			exsitProductId.add(subentry.getLong("product.masterid"));
		}

		qFilters.add(new QFilter("masterid", "not in", exsitProductId));
	}

	/**
	 * 获取公式中引用物料定额动因或库存基本数量动因的复合成本动因id集合，并包含库存基本数量动因本身
	 */
	private List<Long> getMatQuotaDriverIds() {
		// Only enabled, status C composite drivers of the current app are scanned; a composite
		// whose formula names the material quota or stock base quantity driver directly is
		// collected, and references made through another composite are not followed.
		List<Long> matQuotaCostDriverIds = new ArrayList<>();
		QFilter qFilter = new QFilter("enable", "=", "1");
		qFilter.and("status", "=", "C");
		qFilter.and("appnum", "=", this.getView().getFormShowParameter().getAppId());
		QFilter complexFilter = new QFilter("iscomplexcd", "=", Boolean.valueOf(true));
		DynamicObjectCollection complexCostDrivers = QueryServiceHelper.query("cad_costdriver", "id,formula",
				new QFilter[] { qFilter, complexFilter });
		for (DynamicObject costDriver : complexCostDrivers) {
			String formula = costDriver.getString("formula");
			// getCostDriverIds returns null for an empty formula, hence the null check.
			List<Long> costDriverIds = getCostDriverIds(formula);
			if (costDriverIds != null && (costDriverIds.contains(CostDriverIdConstant.MAT_QUOTA_ACA)
					|| costDriverIds.contains(CostDriverIdConstant.MFT_STOCK_BASEQTY_ACA))) {
				matQuotaCostDriverIds.add(Long.valueOf(costDriver.getLong("id")));
			}

		}
		matQuotaCostDriverIds.add(CostDriverIdConstant.MFT_STOCK_BASEQTY_ACA);

		return matQuotaCostDriverIds;
	}

	/**
	 * 从公式中获取成本动因id集合
	 */
	private static List<Long> getCostDriverIds(String formula) {
		// Empty or null formulas yield null rather than an empty list.
		if (StringUtils.isEmpty(formula)) {
			return null;
		}
		// 去掉所有空格，换行，换页，制表符
		String formulaString = formula.replaceAll("\\s*", "");
		List<Long> costDriverIds = new ArrayList<>();
		if (StringUtils.isNotEmpty(formulaString)) {
			// Splitting on every non-digit keeps only digit runs, so each number in the formula is
			// read as a driver id; a formula starting with a non-digit yields leading empty
			// strings, which the blank check drops. Example: "12+34*5" gives [12, 34, 5]. A digit
			// run too long for a long makes Long.valueOf throw.
			String[] formulaArr = formulaString.split("\\D");
			if (formulaArr != null) {
				for (String id : formulaArr) {
					if (StringUtils.isNotBlank(id)) {
						costDriverIds.add(Long.valueOf(id));
					}
				}
			}
		}

		return costDriverIds;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Only batchfillentry is handled: it batch-fills the costdriver column of entryentity
		// through FillBatchHelper.
		switch (itemKey) {
		case "batchfillentry":
			FillBatchHelper.batchFill(this.getView(), "entryentity", new String[] { "costdriver" });
			break;
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		Long id = (Long) getModel().getDataEntity().getLong("id");
		// Runs only for an unsaved bill (empty id) and only once per page, as recorded in the page
		// cache, so later binds do not reset the values taken from the parameters.
		if (CadEmptyUtils.isEmpty(id) && CadEmptyUtils.isEmpty(this.getPageCache().get("isInited"))) {
			FormShowParameter fsp = this.getView().getFormShowParameter();
			// The caller may pass costcenter and manuorg ids as strings; costcenter is set as
			// given, while manuorg is set only when non-empty and is converted to a Long first.
			String costCenterId = (String) fsp.getCustomParam("costcenter");
			this.getModel().setValue("costcenter", costCenterId);
			String manuorgId = (String) fsp.getCustomParam("manuorg");
			if (StringUtils.isNotEmpty(manuorgId)) {
				this.getModel().setValue("manuorg", Long.valueOf(manuorgId));
			}
			this.getPageCache().put("isInited", "true");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Order matters: hideFields may force issender to true for non-basic modes, and
		// hideCenterGroupFields then reads that value; enableManuOrg and changManuorgStatus need
		// the org already set by setDefaultValueOnAdd.
		setDefaultValueOnAdd();
		hideFields();
		hideCenterGroupFields();
		hideEntryFields();
		enableManuOrg();
		changManuorgStatus();
		AppIdHelper.setAppIdWhenAddNew(getView(), getModel());
	}

	/**
	 * Acts only when the form is opened in ADDNEW status; in other statuses the bound values are
	 * left alone.
	 */
	private void setDefaultValueOnAdd() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus operationStatus = formShowParameter.getStatus();
		Object accountorg = formShowParameter.getCustomParam("orgId");
		if (OperationStatus.ADDNEW.equals(operationStatus)) {

			// org is locked when the orgId param supplies it; otherwise it is left open for the
			// user to choose.
			if (accountorg != null && !"".equals(accountorg.toString())) {
				this.getModel().setValue("org", accountorg);
				// 设置主页面核算组织字段为锁定状态
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "org" });
			} else {
				this.getModel().setValue("org", null);
				this.getView().setEnable(Boolean.valueOf(true), new String[] { "org" });
			}

			// New bills start as sender; the expense flag defaults to false in the SCA app and
			// true elsewhere, which decides whether expense items or sub-elements are shown in the
			// entries.
			this.getModel().setValue("issender", Boolean.valueOf(true));
			if (AppIdHelper.isSCA(this.getView())) {
				this.getModel().setValue("isexpense", Boolean.valueOf(false));
			} else {
				this.getModel().setValue("isexpense", Boolean.valueOf(true));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();

		switch (propertyName) {
		// Changing org re-evaluates whether manuorg is editable, mandatory and visible.
		case "org":
			enableManuOrg();
			changManuorgStatus();
			break;
		// Cost center and group pickers are filtered by the manufacturing organization, so values
		// chosen under the old one are cleared.
		case "manuorg":
			this.getModel().setValue("costcenter", null);
			this.getModel().setValue("costcentergroup", null);
			break;
		case "issender":
			hideCenterGroupFields();
			break;

		// Switching between expense items and sub-elements first empties the main entry, leaving
		// one blank row, because existing rows hold the other kind of value.
		case "isexpense":
			deleteEntryEntityAndAddNewRow();
			hideEntryFields();
			break;
		}

	}

	/**
	 * Exactly one of cost center and cost center group is in use: as sender, the center is shown
	 * and mandatory and the group is cleared; otherwise the reverse.
	 */
	private void hideCenterGroupFields() {
		boolean isSender = ((Boolean) this.getModel().getValue("issender")).booleanValue();
		if (isSender) {
			this.getModel().setValue("costcentergroup", null);
		} else {
			this.getModel().setValue("costcenter", null);
		}
		this.getView().setVisible(Boolean.valueOf(isSender), new String[] { "costcenter" });
		this.getView().setVisible(Boolean.valueOf(!isSender), new String[] { "costcentergroup" });

		BasedataEdit costCenter = (BasedataEdit) this.getControl("costcenter");
		BasedataEdit costCenterGroup = (BasedataEdit) this.getControl("costcentergroup");
		costCenter.setMustInput(Boolean.valueOf(isSender));
		costCenterGroup.setMustInput(Boolean.valueOf(!isSender));
	}

	/**
	 * The expense flag switches the main and process entries between expense-item columns and
	 * sub-element columns; only the main entry fields get their mandatory flag changed.
	 */
	private void hideEntryFields() {
		boolean isExpense = ((Boolean) this.getModel().getValue("isexpense")).booleanValue();
		this.getView().setVisible(Boolean.valueOf(isExpense),
				new String[] { "expenseitem", "expenseitemnumber", "proexpenseitem", "proexpenseitemnumber" });

		this.getView().setVisible(Boolean.valueOf(!isExpense), new String[] { "subelement", "prosubelement" });

		BasedataEdit expenseItem = (BasedataEdit) this.getControl("expenseitem");
		BasedataEdit subElement = (BasedataEdit) this.getControl("subelement");
		expenseItem.setMustInput(Boolean.valueOf(isExpense));
		subElement.setMustInput(Boolean.valueOf(!isExpense));
	}

	/**
	 * 修改isexpense后，清空主页面分录并新增一空行。
	 */
	private void deleteEntryEntityAndAddNewRow() {
		// The entry is cleared through the model, then a new row is added directly to the data
		// entity's collection, so updateView is needed for the grid to show it.
		this.getModel().deleteEntryData("entryentity");
		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		entryEntity.addNew();
		this.getView().updateView("entryentity");
	}

	/**
	 * 按是否基本生产分摊控制字段的显示和启用
	 */
	private void hideFields() {
		String allocMold = getModel().getDataEntity().getString("allocmold");

		// With no allocation mode, product group is hidden, the benefit cost center panel is shown
		// and the remaining rules are skipped.
		if (allocMold == null) {
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "productgroup" });
			this.getView().setVisible(Boolean.valueOf(true), new String[] { "benifitcostcenterplane" });

			return;
		}

		Boolean isBasicProduct = Boolean.valueOf(ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold));

		// Only basic production allows changing issender; other modes force it to true and lock
		// it.
		if (!isBasicProduct.booleanValue()) {
			this.getModel().setValue("issender", Boolean.valueOf(true));
		}
		this.getView().setEnable(isBasicProduct, new String[] { "issender" });

		this.getView().setVisible(isBasicProduct, new String[] { "productgroup" });
		this.getView().setVisible(Boolean.valueOf(!isBasicProduct.booleanValue()),
				new String[] { "benifitcostcenterplane" });

		// allocdim is shown only outside the SCA app; in the SCA app isexpense is also hidden.
		this.getView().setVisible(Boolean.valueOf(!AppIdHelper.isSCA(this.getView())), new String[] { "allocdim" });
		if (AppIdHelper.isSCA(this.getView())) {
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "isexpense" });
		}

		// The process allocation panel is shown only when an organization is chosen and has
		// process costing enabled for the current app.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		boolean orgEnableProcessCost = false;
		if (org != null) {
			orgEnableProcessCost = ProcessCostHelper.isOrgEnableProcessCost(org.getLong("id"),
					AppIdHelper.getCurAppNum(this.getView()));
		}
		this.getView().setVisible(Boolean.valueOf(orgEnableProcessCost), new String[] { "proadvconap" });
	}

	/**
	 * Counts the org's cost accounts (fetched with true for the helper's flag) that have multiple
	 * factories enabled; if every account has it, returns Integer.MAX_VALUE instead of the count.
	 * Example: 3 of 3 gives Integer.MAX_VALUE, 2 of 3 gives 2, and no accounts gives 0.
	 */
	private int getEnableMulFactory(Long orgId) {
		DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, (Boolean) true,
				this.getView().getFormShowParameter().getAppId());
		int i = 0;
		for (DynamicObject obj : costAccounts) {
			if (CostAccountHelper.isEnableMulFactory((Long) obj.getLong("id"))) {
				i++;
			}
		}
		if (i != 0 && i == costAccounts.size()) {
			i = Integer.MAX_VALUE;
		}

		return i;
	}

	private void enableManuOrg() {
		// pct应用下生产组织不允许录入
		if ("pct".equals(this.getView().getFormShowParameter().getAppId())) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "manuorg" });
			this.getModel().setValue("manuorg", null);
			BasedataEdit manuorgEdit = this.getControl("manuorg");
			manuorgEdit.setMustInput(Boolean.valueOf(false));
			return;
		}

		// Without an organization the current enable and mandatory state of manuorg is left as is.
		DynamicObject obj = this.getModel().getDataEntity().getDynamicObject("org");
		if (obj == null) {
			return;
		}
		Long orgId = obj.getLong("id");
		boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
		// Single-factory organizations need no manufacturing organization, so it is cleared,
		// locked and made optional; multi-factory ones require it.
		if (!enableMultiFactory) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "manuorg" });
			this.getModel().setValue("manuorg", null);
			BasedataEdit manuorgEdit = this.getControl("manuorg");
			manuorgEdit.setMustInput(Boolean.valueOf(false));
		} else {
			BasedataEdit manuorgEdit = this.getControl("manuorg");
			manuorgEdit.setMustInput(Boolean.valueOf(true));
			this.getView().setEnable(Boolean.valueOf(true), new String[] { "manuorg" });
		}
	}

	/**
	 * Mirrors enableManuOrg for visibility: hidden in the pct app, and otherwise shown only when
	 * an organization is chosen and has multiple factories enabled.
	 */
	private void changManuorgStatus() {
		if ("pct".equals(this.getView().getFormShowParameter().getAppId())) {
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "manuorg" });
			return;
		}

		DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
		if ((accountorg != null) && (OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue()))) {
			this.getView().setVisible(Boolean.valueOf(true), new String[] { "manuorg" });
		} else {
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "manuorg" });
		}
	}
}
