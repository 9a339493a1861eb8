/*
 * Edits a work-in-process cost initialization bill. The user picks a cost object, the plugin loads
 * that product's standard-cost roll-up, and the user then states initial quantity, total cost and
 * total difference. Two entry grids share the data: the editable showentryentity, and entryentity,
 * which is saved and also holds datatype "1" rows that the visible grid does not show.
 * propertyChanged spreads header totals into rows in proportion to standard cost, using page-cache
 * flags to stop the cascades from looping. On save the visible rows are copied into entryentity as
 * datatype "2" rows, and a snapshot of the bill lets a failed save restore the visible grid.
 */
package kd.macc.sca.formplugin.init;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.ScaInitHelper;

/**
 * 在制品初始化成本信息编辑 表单插件
 */
public class WipCostInitEditPlugin extends AbstractBillPlugIn {
	
    @SuppressWarnings("unused")
    private static final Log logger = LogFactory.getLog(WipCostInitEditPlugin.class);

    /**
     * Passed unchanged as the last argument of ImportServiceHelper.getMatCost in getMatCostInfo;
     * that helper defines what the value selects.
     */
    private static final String baseproduction = "4";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The lookup filters are attached at listener registration, so they are in place before
		// any F7 list on the form opens.
		this.initFilter();
	}

	/**
	 * 绑定数据后设置成本类型、生产组织可见性及分录信息
	 * 
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		// A bill with an id that is not opened for adding is treated as saved, and its visible
		// grid is rebuilt from the datatype "2" rows of entryentity. Every other case fills org,
		// cost account and cost type from the list page's parameters.
		Long id = (Long) this.getModel().getValue("id");
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		Object costAccount = this.getModel().getValue("costaccount");
		// With no cost account the id falls back to 0L, which is what ScaInitHelper.getCostType
		// receives below.
		Long costAccountId = costAccount==null?0L:((DynamicObject)costAccount).getLong("id");
		
		// Only an empty cost type is filled, so a value loaded with the bill is kept.
		if(this.getModel().getValue("costtype") == null){
			// 设置成本类型
			Long costType = ScaInitHelper.getCostType(costAccountId);
			this.getModel().setValue("costtype", costType);
			this.getView().updateView("costtype");
		}
		
		if(!CadEmptyUtils.isEmpty(id) && OperationStatus.ADDNEW!=status){
			
			
			// 设置生产组织是否可见
			if (this.getModel().getValue("org") != null) {
				setManuOrgVisible(((DynamicObject)this.getModel().getValue("org")).getLong("id"));
			}

			//详情
			this.fillShowEntryEntity();
		}else{
			// Any value other than "true" lets edits to initamt and totaldiffamt reshape the
			// visible rows, so a new bill starts in that mode.
			this.getPageCache().put("isUpdateByUser", "");
			this.initByListData(status);
			
			// 设置生产组织是否可见
			if (this.getModel().getValue("org") != null) {
				setManuOrgVisible(((DynamicObject)this.getModel().getValue("org")).getLong("id"));
			}
			
			// Clears the changed mark after the programmatic defaults, so the org, account and
			// cost type filled here do not count as user edits.
			this.getModel().setDataChanged(false);
		}
	}

	/**
	 * @description 设置生产组织是否可见、是否必录
	 * @param orgId 组织id
	 */
	private void setManuOrgVisible(Long orgId) {
		if (CadEmptyUtils.isEmpty(orgId)) {
			this.getView().setVisible(false, new String[] { "manuorg" });
		}
		// Visibility and must-input come from the same multi-factory flag, so manuorg is required
		// exactly when it is shown.
		boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
		this.getView().setVisible(enableMultiFactory, new String[] { "manuorg" });
		((FieldEdit)this.getControl("manuorg")).setMustInput(enableMultiFactory);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		
		// When the start-cost record for this org and cost account is marked initialized, the bill
		// is put into view status and the new button is hidden. isInitCost reads both ids
		// directly, so org and costaccount must be filled when data loads.
		if (this.isInitCost()) {
			this.getPageCache().put("isUpdateByUser", "true");
			this.getView().setStatus(OperationStatus.VIEW);
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new"});
		}
		
		Long id = (Long) this.getModel().getValue("id");
		if (!CadEmptyUtils.isEmpty(id)) {
			// A saved bill starts with isUpdateByUser "true". Changing its header totals then only
			// updates entryentity and leaves the visible rows as the user entered them.
			this.getPageCache().put("isUpdateByUser", "true");
		}
		
		this.getView().updateView();
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();

        String operateKey = operate.getOperateKey();
        switch (operateKey) {
        	// The order matters. Sub-elements first fill in a missing element on the visible rows.
        	// Those rows are then copied into entryentity, so the copies carry the element. Only
        	// then is the whole bill serialized into the page cache, for fillCacheEntryEntity to
        	// use if the save fails.
        	case "save":{
        		// 设置element
        		this.setElementBySubEle();
				
        		// 保存真实分录
				this.setRealEntryEntity();
				
				// 将当前单据数据包缓存起来
				String dynamicObjectJson = DynamicObjectHelper.toDynamicObjectJson(this.getModel().getDataEntity(true));
				this.getPageCache().put("dataEntity",dynamicObjectJson);
        		break;
        	}
        }
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();

		String operateKey = operate.getOperateKey();
		switch (operateKey) {
		case "save":{
			boolean success = e.getOperationResult().isSuccess();
			// A successful save runs the refresh operation. A failed save puts back the visible
			// rows from the snapshot taken in beforeDoOperation.
			if(success){
				this.getView().invokeOperation("refresh");
			}else{
				// 填充到明细中
				this.fillCacheEntryEntity();
			}
		}
		}
	}
	
	private void fillCacheEntryEntity() {
		// 填充到明细中
		String dataEntityStr = this.getPageCache().get("dataEntity");
		// Reads the JSON cached under "dataEntity" by beforeDoOperation's save branch and rebuilds
		// it against the sca_wipcostinit entity type, so this works only after that branch has run
		// on the same page.
		DynamicObject dataEntity = DynamicObjectHelper.fromDynamicString(dataEntityStr, EntityMetadataCache.getDataEntityType("sca_wipcostinit"));
		DynamicObjectCollection showEntryEntity = dataEntity.getDynamicObjectCollection("showentryentity");
		// If the snapshot holds no visible rows, the current grid is left as it is.
		if(CadEmptyUtils.isEmpty(showEntryEntity)){
			return;
		}
		
		IDataModel m = this.getModel();
		m.deleteEntryData("showentryentity");
		// The grid is emptied and recreated with one row per snapshot row; indexs[i] is the new
		// row for snapshot row i, and each of the nine show fields is copied across.
		int[] indexs = m.batchCreateNewEntryRow("showentryentity",showEntryEntity.size());
		for (int i = 0; i < showEntryEntity.size(); i++) {
			m.setValue("showresource", showEntryEntity.get(i).get("showresource"),indexs[i]);
			m.setValue("showcostlevel", showEntryEntity.get(i).get("showcostlevel"),indexs[i]);//成本价格层次
			m.setValue("showcalcbasis", showEntryEntity.get(i).get("showcalcbasis"),indexs[i]);
			m.setValue("showelement", showEntryEntity.get(i).get("showelement"),indexs[i]);
			m.setValue("showsubelement", showEntryEntity.get(i).get("showsubelement"),indexs[i]);
			m.setValue("showstdcost", showEntryEntity.get(i).get("showstdcost"),indexs[i]);
			m.setValue("showstdamt", showEntryEntity.get(i).get("showstdamt"),indexs[i]);
			m.setValue("showrealamt", showEntryEntity.get(i).get("showrealamt"),indexs[i]);
			m.setValue("showdiffamt", showEntryEntity.get(i).get("showdiffamt"),indexs[i]);
		}
	}

	/**
	 * 属性值改变时，按字段更新关联数据
	 * 
	 * @param e 属性变化参数
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change is read. rowIndex matters only to the entry-field cases below; the
		// header-field cases ignore it.
		ChangeData[] changeSet = e.getChangeSet(); // 属性变化
		int rowIndex = changeSet[0].getRowIndex(); // 行号 0开始

		String proName = e.getProperty().getName();// 字段名称
		switch (proName) {
		case "costaccount": {
			// The currency is refreshed first because getAmtPrecision reads it when later spreads
			// round amounts.
			this.setCurrency();
			Object newValue = changeSet[0].getNewValue();
			long costAccountId = 0L;
			if (newValue != null) {
				costAccountId = ((DynamicObject)newValue).getLong("id");
			}
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
			if(org == null){
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostInitEditPlugin_5", "macc-sca-form"));
				return;
			}
			
			Long costType = null;
			boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
			// With multiple factories the cost type also depends on the production org. If manuorg
			// is empty or the account id is 0, the cost type is set to null; otherwise, without
			// multiple factories, it comes from the account alone.
			if(enableMultiFactory){
				DynamicObject manuOrg = (DynamicObject)this.getModel().getValue("manuorg");
				if(manuOrg != null && !CadEmptyUtils.isEmpty(Long.valueOf(costAccountId))){
					costType = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId,org.getLong("id"), manuOrg.getLong("id"));
				}
			}else{
				// 设置成本类型
				costType = ScaInitHelper.getCostType(costAccountId);
			}
			
			this.getModel().setValue("costtype", costType);
			this.getView().updateView("costtype");
			break;
		}
		case "costobject": {
			// setMaterial must run before setEntryData, which reads material from the data entity
			// to look up the roll-up.
			this.setMaterial();
			// 设置分录信息
			this.setEntryData();
			break;
		}
		case "initamt": {
			// 标识变更初始化总成本
			this.getPageCache().put("isChangedByInitAmt", "true");
			// isChangedByInitAmt is "true" during this block so that row updates caused by the
			// spread do not get marked as hand edits in checkUpdateAmtByUser. The visible rows are
			// respread only when the user has not hand-edited them and when this change is not the
			// initamt written back by updateAmtByTotalDiffAmt. entryentity is always respread.
			if(!"true".equals(this.getPageCache().get("isUpdateByUser")) && !"true".equals(this.getPageCache().get("isChangedByTotalDiffAmt"))){
				// 根据变更后的初始化总成本更新显示分录的实际总成本
				this.updateAmtByInitAmt();
			}
			// 标识变更初始化总成本
			this.getPageCache().put("isChangedByInitAmt", "false");
			// 根据变更后的初始化总成本更新实际分录的实际总成本
			this.updateAmtByInitAmtReal();
			break;
		}
		case "totaldiffamt": {
			// 标识变更初始化差异总成本
			this.getPageCache().put("isChangedByTotalDiffAmt", "true");
			// Mirror of the initamt case. When the user changes totaldiffamt,
			// updateAmtByTotalDiffAmt writes a new initamt. That nested initamt change sees
			// isChangedByTotalDiffAmt "true", skips its own visible-row spread and only respreads
			// entryentity, so the two totals do not keep rewriting each other.
			if(!"true".equals(this.getPageCache().get("isUpdateByUser")) && !"true".equals(this.getPageCache().get("isChangedByInitAmt"))){
				// 根据变更后的初始化差异总成本更新显示分录的差异总成本
				this.updateAmtByTotalDiffAmt();
			}
			// 标识变更初始化差异总成本
			this.getPageCache().put("isChangedByTotalDiffAmt", "false");
			// 根据变更后的初始化差异总成本更新实际分录的差异总成本
			this.updateAmtByTotalDiffAmtReal();
			break;
		}
		case "initqty": {
			// 标识变更数量
			this.getPageCache().put("isChangedByInitAmt", "true");
			this.setStandardamt("showentryentity");
			// 标识变更初始化总成本
			this.getPageCache().put("isChangedByInitAmt", "false");
			this.setStandardamt("entryentity");
			break;
		}
		case "showsubelement":{
			// 由二级核算要素带出一级核算要素
			this.setElement(e);
			break;
		}
		case "showelement":{
			// 校验一级与二级核算要素的匹配关系
			this.setSubElement(e);
			// Resource, cost level and calculation basis are editable on this row only when its
			// element is one of the two ElementConstant ids listed; any other or empty element
			// locks them.
			List<Long> elementList = new ArrayList<Long>(10);
			elementList.add(ElementConstant.RESOURCE_ID);
			elementList.add(ElementConstant.OUTWORK_ID);
			DynamicObject element = (DynamicObject) this.getModel().getValue("showelement", rowIndex);
			if(element != null && elementList.contains(element.getLong("id"))){
				this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"showresource"});
				this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"showcostlevel"});
				this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"showcalcbasis"});
			}else {
				this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"showresource"});
				this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"showcostlevel"});
				this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"showcalcbasis"});
			}
			break;
		}
		// Writes showstdamt, whose own case then recomputes the row's difference.
		case "showstdcost": {
			// 根据成本及数量更新初始标准总成本
			this.setStandardamt(rowIndex);
			break;
		}
		case "showstdamt": {
			// 根据标准总成本及实际总成本更新初始差异总成本
			this.updateDiffAmt(rowIndex);
			break;
		}
		// Difference = real − standard; for example, real 120 and standard 100 give 20. The row
		// edit may then mark the bill as hand-edited.
		case "showrealamt": {
			// 根据标准总成本及实际总成本更新初始差异总成本
			this.updateDiffAmt(rowIndex);
			// 检查是否需要更新其他金额（标识是否由用户更新）
			this.checkUpdateAmtByUser();
			break;
		}
		// Real = standard + difference; for example, standard 100 and difference −5 give 95.
		case "showdiffamt": {
			// 根据标准总成本及差异总成本更新实际总成本
			this.updateRealAmt(rowIndex);
			// 检查是否需要更新其他金额（标识是否由用户更新）
			this.checkUpdateAmtByUser();
			break;
		}
		case "manuorg": {
			// 根据生产组织更新成本类型
			DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
			// Clearing the production org also clears the cost type. The costtype case answers
			// that by clearing both grids and the cost object.
			if(newValue == null){
				this.getModel().setValue("costtype", null);
				break;
			}
			
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
			if(org == null){
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostInitEditPlugin_5", "macc-sca-form"));
				return;
			}
			
			DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
			if(costAccount == null){
				this.getView().showTipNotification(ResManager.loadKDString("请填写成本账簿。", "WipCostInitEditPlugin_0", "macc-sca-form"));
				return;
			}

			// 根据成本账簿、生产组织获取成本类型
			Long costType = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccount.getLong("id"), org.getLong("id"),newValue.getLong("id"));
			
			this.getModel().setValue("costtype", costType);
			this.getView().updateView("costtype");
			break;
		}
		case "costtype": {
			DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();

			// The rows and the cost object were loaded for the previous cost type, so without one
			// they are dropped.
			if (newValue == null) {
				// 清空分录及核算成本对象
				this.getModel().deleteEntryData("entryentity");
				this.getModel().deleteEntryData("showentryentity");
				this.getModel().setValue("costobject", null);
			}
			break;
		}
		}
	}
	
	/**
	 * 填充分录
	 */
	private void fillShowEntryEntity() {
		IDataModel m = this.getModel();
		DynamicObjectCollection entryEntity =  m.getEntryEntity("entryentity");
		// Only datatype "2" rows are shown; the datatype "1" rows stay in entryentity alone. An
		// empty entry, or one with no datatype "2" rows, leaves the visible grid untouched.
		if(CadEmptyUtils.isEmpty(entryEntity)){
			return;
		}
		
		// 行数
		int rowCount = 0;
		List<DynamicObject> itemList = new ArrayList<DynamicObject>();
		for (int i = 0; i < entryEntity.size(); i++) {
			String datatype = entryEntity.get(i).getString("datatype");
			if("2".equals(datatype)){
				itemList.add(entryEntity.get(i));
				rowCount++;
			}
		}
		
		if(rowCount==0){
			return;
		}
		
		m.deleteEntryData("showentryentity");
		int[] indexs = m.batchCreateNewEntryRow("showentryentity", rowCount);
		for(int i=0;i<itemList.size();i++){
			DynamicObject entry = itemList.get(i);
			m.setValue("showresource", entry.get("resource"),indexs[i]);
			m.setValue("showcostlevel", entry.get("costlevel"),indexs[i]);
			m.setValue("showcalcbasis", entry.get("calcbasis"),indexs[i]);
			
			m.setValue("showelement", entry.get("element"),indexs[i]);
			m.setValue("showsubelement", entry.get("subelement"),indexs[i]);
			m.setValue("showstdcost", entry.get("stdcost"),indexs[i]);
			m.setValue("showstdamt", entry.get("stdamt"),indexs[i]);
			m.setValue("showrealamt", entry.get("realamt"),indexs[i]);
			m.setValue("showdiffamt", entry.get("diffamt"),indexs[i]);
			
		}
		// Rebuilding the display is not a user edit, so the changed mark is cleared.
		this.getModel().setDataChanged(false);
	}
	
	private boolean isInitCost() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		
		// Only the first start-cost row matters; with none found the bill is treated as not
		// initialized.
		DynamicObjectCollection res = getStartstdCost(org.getLong("id"), costaccount.getLong("id"));
		if (CadEmptyUtils.isEmpty(res)) {
			return false;
		}
		DynamicObject startstdcost = res.get(0);
		return startstdcost.getBoolean("isinit");
	}

	/**
	 * 检查是否需要更新其他金额（标识是否由用户更新）
	 */
	private void checkUpdateAmtByUser() {
		// Nothing is marked while a header total is being spread, or once the bill is already
		// marked.
		String isChangedByInitAmt = this.getPageCache().get("isChangedByInitAmt");
		String isChangedByTotalDiffAmt = this.getPageCache().get("isChangedByTotalDiffAmt");
		String isUpdateByUser = this.getPageCache().get("isUpdateByUser");
		// 初始化成本和初始化差异成本变化不触发
		if("true".equals(isChangedByTotalDiffAmt) || "true".equals(isChangedByInitAmt)|| "true".equals(isUpdateByUser)){
			return;
		}
	
		// 标识用户更新的金额
		BigDecimal initamt = (BigDecimal)this.getModel().getValue("initamt");
		BigDecimal toTalRealAmt = this.getToTalValue("showentryentity","showrealamt");
		// A non-zero header total that no longer equals the sum of the visible rows means a row
		// was changed by hand. Example: initamt 100 with rows 60 and 40 stays unmarked. Editing
		// the 40 row to 30 makes the sum 90, so isUpdateByUser becomes "true" and later header
		// edits stop reshaping the visible rows. A zero total never marks.
		if(initamt.compareTo(BigDecimal.ZERO)!=0 && initamt.compareTo(toTalRealAmt)!=0){
			this.getPageCache().put("isUpdateByUser", "true");
		}
		
		BigDecimal diffamt = (BigDecimal)this.getModel().getValue("totaldiffamt");
		BigDecimal toTalDiffAmt = this.getToTalValue("showentryentity","showdiffamt");
		if(diffamt.compareTo(BigDecimal.ZERO)!=0 && diffamt.compareTo(toTalDiffAmt)!=0){
			this.getPageCache().put("isUpdateByUser", "true");
		}
	}

	/**
	 * 根据标准总成本及初始差异总成本更新实际总成本（即标准总成本+初始差异总成本）
	 * 
	 * @param rowIndex
	 */
	private void updateRealAmt(int rowIndex) {
		BigDecimal diffAmt = (BigDecimal)this.getModel().getValue("showdiffamt",rowIndex);
		BigDecimal stdAmt = (BigDecimal)this.getModel().getValue("showstdamt",rowIndex);
		BigDecimal realAmt = diffAmt.add(stdAmt);
		
		this.getModel().setValue("showrealamt", realAmt,rowIndex);
	}

	/**
	 * 根据标准总成本及实际总成本更新初始差异总成本
	 * 
	 * @param rowIndex
	 */
	private void updateDiffAmt(int rowIndex) {
		BigDecimal realAmt = (BigDecimal)this.getModel().getValue("showrealamt",rowIndex);
		BigDecimal stdAmt = (BigDecimal)this.getModel().getValue("showstdamt",rowIndex);
		BigDecimal diffAmt = realAmt.subtract(stdAmt);
		
		this.getModel().setValue("showdiffamt", diffAmt,rowIndex);
	}

	/**
	 * 根据二级核算要素带出一级要素
	 */
	private void setElementBySubEle() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("showentryentity");
		if(entryEntity == null || entryEntity.isEmpty()){
			return;
		}
		for (DynamicObject entry : entryEntity) {
			// seq is 1-based, so seq − 1 is the row index setValue expects.
			int rowIndex = entry.getInt("seq") - 1;
			DynamicObject element = entry.getDynamicObject("showelement");
			DynamicObject subelement = entry.getDynamicObject("showsubelement");
			// Only rows with a sub-element and no element are filled, from the first
			// cad_elementdetail record for that sub-element. Rows whose lookup finds nothing keep
			// an empty element.
			if(subelement !=null && element == null){
				QFilter subeleIdQF = new QFilter("subelement", "=",subelement.getLong("id"));
				DynamicObject relation = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[] { subeleIdQF });
				//更新成本要素
				if (relation != null) {
					this.getModel().setValue("showelement", relation.getLong("element"),rowIndex);
				}
			}
		}
	}

	/**
	 * 设置分录数据
	 */
	private void setEntryData() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costobject = dataEntity.getDynamicObject("costobject");
		// No cost object means no roll-up, so both grids are emptied.
		if(costobject == null){
			this.getModel().deleteEntryData("entryentity");
			this.getModel().deleteEntryData("showentryentity");
			
			return;
		}
		
		DynamicObject material = dataEntity.getDynamicObject("material");
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		
		// Without a cost account the cost object is cleared again, which reenters the costobject
		// case and empties the grids.
		if(costaccount == null){
			this.getModel().setValue("costobject", null);
			this.getView().showTipNotification(ResManager.loadKDString("请填写成本账簿。", "WipCostInitEditPlugin_0", "macc-sca-form"));
			return;
		}
		
		DynamicObject costtype = dataEntity.getDynamicObject("costtype");
		// Rows are loaded only when cost type and material are both set; otherwise the grids keep
		// their current rows. An empty roll-up clears the cost object and names the material in
		// the tip.
		if(costobject != null && costtype != null && material != null){
			DynamicObjectCollection matCostInfo = this.getMatCostInfo(costtype.getLong("id"),material.getLong("id"),costobject.getLong("bomversion.id"),costobject.getLong("auxpty.id"));
			if(CadEmptyUtils.isEmpty(matCostInfo)){
				this.getModel().setValue("costobject", null);
				this.getView().showTipNotification(String.format(ResManager.loadKDString("未找到产品“%s”卷算信息，请先进行标准成本卷算。", "WipCostInitEditPlugin_1", "macc-sca-form"), material.getString("name")));
				return;
			}
			
			// 填充分录
			this.setEntryEntityValue(matCostInfo);
		}	
	}

	/**
	 * 构建获取标准成本的参数
	 */
	private List<Map<String, Object>> getMatCostParams() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		
		Long material = dataEntity.getLong("material.id");
		long costObjectId = dataEntity.getLong("costobject.id");
		Long auxPty = dataEntity.getLong("costobject.auxpty.id");
		// 订单行专属 可追溯 属性
		Long configuredCode = dataEntity.getLong("costobject.configuredcode.id");
		Long trackNumber = dataEntity.getLong("costobject.tracknumber.id");
		// 项目工程
		Long projectNumber = dataEntity.getLong("costobject.projectnumber.id");
		Long wbs = dataEntity.getLong("costobject.wbs.id");
		// invOrgId stays 0 unless the org runs multiple factories. In that case it is the cost
		// object's production org when OrgUnitServiceHelper.getAllToOrg lists it, otherwise the
		// first org in that list, and 0 if the list is empty.
		Long invOrgId = 0L;

		String lot = dataEntity.getString("costobject.lot");
		
		DynamicObject org = dataEntity.getDynamicObject("org");
		boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
		if (enableMulFactory) {
			// 根据生产组织取库存组织
			Long manuOrgId = dataEntity.getLong("costobject.manuorg.id");
			List<Long> invList = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrgId, true);
			if (!kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(invList)) {
				if (Sets.newHashSet(invList).contains(manuOrgId)) {
					invOrgId = manuOrgId;
				} else {
					invOrgId = invList.get(0);
				}
			}
		}
		Date curDate = new Date();

		// 生成参数列表
		List<Map<String, Object>> params = new ArrayList<>(10);
		Map<String, Object> param = new HashMap<String, Object>(8);
		// uniqueID is the cost object id as a string; getMatCostInfo uses the same string to pick
		// this request's result out of the map getMatCost returns.
		param.put("uniqueID", Long.toString(costObjectId));
		param.put("invorg", invOrgId);
		// The current time is passed as the costing date.
		param.put("date", curDate);
		
		param.put("material", material);
		param.put("assist", auxPty);
		// 订单行专属 可追溯 属性
		param.put("configuredcode", configuredCode);
		param.put("tracknumber", trackNumber);
		param.put("lot", lot);

		// 项目工程
		param.put("project", projectNumber);
		param.put("wbs", wbs);
		
		params.add(param);

		return params;
	}
	
	/**
	 * 获取标准成本
	 * @param costtypeid 成本类型
	 * @param materialid 物料
	 * @param matverid
	 * @param auxptyid
	 * @return
	 */
	public DynamicObjectCollection getMatCostInfo(Long costtypeid,Long materialid,Long matverid,Long auxptyid) {

		// Returns null when material or cost type is empty, when getMatCost yields nothing for
		// this cost object, or when no roll-up id can be found.
		if(CadEmptyUtils.isEmpty(materialid) || CadEmptyUtils.isEmpty(costtypeid)){
			return null;
		}
		
		// 获取在制品成本初始化单数据包
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		dataEntity.getDynamicObject("material");
		DynamicObject org = dataEntity.getDynamicObject("org");
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		long costObjectId  = dataEntity.getLong("costobject.id");

		List<Map<String, Object>> params = this.getMatCostParams();
		
		Map<String, List<Map<String, Object>>> matCostInfoMapItem = ImportServiceHelper.getMatCost(params, org.getLong("id"), costaccount.getLong("id"), baseproduction);
		if(CadEmptyUtils.isEmpty(matCostInfoMapItem)){
			return null;
		}
		
		List<Map<String, Object>> stdCostListItem =	matCostInfoMapItem.get(Long.toString(costObjectId));
		if(CadEmptyUtils.isEmpty(stdCostListItem)){
			return null;
		}
		
		Map<String, Object> stdCostMap = stdCostListItem.get(0);
		// The roll-up id starts as the first result entry's matcostinfoid.
		Object matCostInfo = stdCostMap.get("matcostinfoid");
		
		// 按核算成本对象的计算维度取当前有效的卷算结果
		DynamicObject costObject = (DynamicObject)this.getModel().getValue("costobject");
		// The id is then replaced when a cad_matcostinfo record exists for this cost type and the
		// cost object's calculation key, with an expdate after now and a non-zero id.
		if (costObject != null) {
			DynamicObject dynamicObject = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(costObject.getLong("id")), "cad_costobject");
			Keycol calcKey = CalcKeyHelper.getCalcKey(dynamicObject, false);
			DynamicObject matCostInfoDynamicobject = QueryServiceHelper.queryOne("cad_matcostinfo", "id", new QFilter("costtype", "=", costtypeid).and("keycolid", "=", Long.valueOf(calcKey.getId())).and("expdate", ">", new Date()).toArray());
			if (matCostInfoDynamicobject != null && !CadEmptyUtils.isEmpty(Long.valueOf(matCostInfoDynamicobject.getLong("id")))) {
				matCostInfo = Long.valueOf(matCostInfoDynamicobject.getLong("id"));
			}
		}
		
		if(matCostInfo == null){
			return null;
		}
		
		// Detail rows are read from cad_calceffectiveresult. The stdcost column is taken from
		// entryentity.stdprice and the stdprice column from entryentity.price, matching the names
		// setEntryEntityValue reads.
		String fields = "id,effectdate,expdate,entryentity.resource resource,entryentity.calcbasis calcbasis,"
				+ "entryentity.element element,entryentity.subelement subelement,entryentity.submaterial submaterial,entryentity.submatvers submatvers,"
				+ "entryentity.subauxproperty subauxproperty,entryentity.datatype datatype,entryentity.qty qty,entryentity.stdprice stdcost,entryentity.price stdprice";
		
		
		
		QFilter idFilter = new QFilter("matcostid", "=", matCostInfo);
		DynamicObjectCollection matCostInfos = QueryServiceHelper.query("cad_calceffectiveresult", fields,new QFilter[] {idFilter});
		// When the detail result has no rows, the summary cad_matcostinfo rows are used under the
		// same column names. Resource, calcbasis and the other detail columns are blank, and
		// datatype is the constant 2, so each such row goes into both the visible and the saved
		// sets in setEntryEntityValue.
		if(CadEmptyUtils.isEmpty(matCostInfos)){
			fields = "id,effectdate,expdate,entryentity.element element,entryentity.subelement subelement,entryentity.standardcost stdcost,"
					+ "'' AS resource,'' AS calcbasis,'' AS submaterial,'' AS submatvers,"
					+ "'' AS subauxproperty,2 AS datatype,'' AS qty,'' AS stdprice";
			
			matCostInfos = QueryServiceHelper.query("cad_matcostinfo", fields,new QFilter("id", "=", matCostInfo).toArray());
		}
		
		return matCostInfos;
	}
	
	/**
	 * 获取初始化信息
	 * 
	 * @param orgId
	 * @param costaccountId
	 * @return
	 */
	private DynamicObjectCollection getStartstdCost(Long orgId, Long costaccountId) {
		// Each returned row is a start-cost entry line of this org whose cost account matches;
		// isInitCost uses only the isinit column of the first row.
		String fields = "id, entryentity.startperiod.begindate AS begindate, entryentity.isenabled AS isenabled, entryentity.isinit AS isinit";
		QFilter orgQF = new QFilter("org", "=", orgId);
		QFilter costaccountQF = new QFilter("entryentity.costaccount", "=", costaccountId);
		DynamicObjectCollection res = QueryServiceHelper.query("sca_startstdcost", fields, new QFilter[] { orgQF, costaccountQF });

		return res;
	}
	
	/**
	 * 设置实际分录
	 */
	private void setRealEntryEntity() {
		IDataModel m = this.getModel();
		DynamicObjectCollection showEntryEntity = m.getEntryEntity("showentryentity");
		
		// With no visible rows, entryentity is emptied completely, datatype "1" rows included.
		if(CadEmptyUtils.isEmpty(showEntryEntity)){
			m.deleteEntryData("entryentity");
			return;
		}
		
		// 删除数据
		DynamicObjectCollection entryEntity = m.getEntryEntity("entryentity");
		// Otherwise only the datatype "2" rows are removed, found by seq − 1, and the visible rows
		// are appended as new datatype "2" rows, so datatype "1" rows survive. Example: saved rows
		// typed 1,1,2,2 and three visible rows end as two type 1 rows plus three new type 2 rows.
		List<Integer> indexList = new ArrayList<Integer>();
		for (DynamicObject entity : entryEntity) {
			String datatype = entity.getString("datatype");
			if("2".equals(datatype)){
				indexList.add(entity.getInt("seq")-1);
			}
		}
		
		int[] delIndexs = new int[indexList.size()];
		for (int i = 0; i < delIndexs.length; i++) {
			delIndexs[i] = indexList.get(i).intValue();
		}
		
		m.deleteEntryRows("entryentity",delIndexs);
		
		// 填充分录
		int realEntryEntityCount = showEntryEntity.size();
		int[] indexs = m.batchCreateNewEntryRow("entryentity",realEntryEntityCount);
		
		for (int i = 0; i < showEntryEntity.size(); i++) {
			DynamicObject showEntry = showEntryEntity.get(i);
			
			m.setValue("resource", showEntry.get("showresource"),indexs[i]);
			m.setValue("costlevel", showEntry.get("showcostlevel"),indexs[i]);
			m.setValue("calcbasis", showEntry.get("showcalcbasis"),indexs[i]);
			
			m.setValue("element", showEntry.get("showelement"),indexs[i]);
			
			m.setValue("subelement", showEntry.get("showsubelement"),indexs[i]);
			m.setValue("stdcost", showEntry.get("showstdcost"),indexs[i]);
			m.setValue("stdamt", showEntry.get("showstdamt"),indexs[i]);
			m.setValue("realamt", showEntry.get("showrealamt"),indexs[i]);
			m.setValue("diffamt", showEntry.get("showdiffamt"),indexs[i]);
			m.setValue("datatype", "2",indexs[i]);
		}
	}
	
	/**
	 * 设置分录数据
	 * 
	 * @param matCostInfo
	 */
	private void setEntryEntityValue(DynamicObjectCollection matCostInfo) {
		IDataModel m = this.getModel();
		// 数据类型为2、3的汇总数据
		Map<String,DynamicObject> subelementMapItem = new HashMap<String,DynamicObject>();
		// 数据类型为2、4的汇总数据
		Map<String,DynamicObject> subelementMapMulti = new HashMap<String,DynamicObject>();
		for (DynamicObject info : matCostInfo) {
			// The cost level joins the key only for rows with a resource, and it is then the row's
			// datatype. Rows without a resource that share subelement and calcbasis therefore
			// merge across datatypes.
			String costlevel = CadEmptyUtils.isEmpty(info.getString("resource")) ? "" : info.getString("datatype");
			String subelement = info.getString("subelement") + "@" + info.getString("resource") + "@" + info.getString("calcbasis") + "@" + costlevel;
			// datatype 2 and 3 rows feed the visible set. Their stdcost values are summed per key
			// into the first row seen, which is a row of the query result itself.
			String datatype = info.getString("datatype");
			
			// 分录显示数据
			if ("2".equals(datatype) || "3".equals(datatype)) {
				if (subelementMapItem.get(subelement) != null) {
					DynamicObject entry = subelementMapItem.get(subelement);
					entry.set("stdcost", entry.getBigDecimal("stdcost").add(info.getBigDecimal("stdcost")));
				} else {
					subelementMapItem.put(subelement, info);
				}
			} 
			
			// 分录保存数据
			if ("2".equals(datatype) || "4".equals(datatype)) {
				if (subelementMapMulti.get(subelement) != null) {
					DynamicObject entry = subelementMapMulti.get(subelement);
					entry.set("stdcost", entry.getBigDecimal("stdcost").add(info.getBigDecimal("stdcost")));
				} else {
					// datatype 2 and 4 rows feed the saved set. A clone is stored so that a
					// datatype 2 row also held by the visible set is not summed into twice.
					// Example: two rows without resource sharing a key, datatype 2 with 10 and
					// datatype 4 with 3, give a visible row of 10 and a saved row of 13.
					subelementMapMulti.put(subelement, (DynamicObject) new CloneUtils(false, false).clone(info));
				}
			}
		}
		
		// 设置实际数据
		m.deleteEntryData("entryentity");
		// 删除分录显示数据
		m.deleteEntryData("showentryentity");

		// entryentity gets one row per saved-set key plus one per visible-set key. Both grids were
		// just cleared, so writing from index 0 lands on the new rows.
		int rowCount = subelementMapItem.size()+subelementMapMulti.size();
		if(rowCount > 0){
			m.batchCreateNewEntryRow("entryentity",rowCount);
		}
		int index = 0;
		for(Map.Entry<String, DynamicObject> entrySet : subelementMapMulti.entrySet()){
			DynamicObject entry = entrySet.getValue();
			setEntryEntityRowReal(entry,index);
			// Saved-set rows become datatype "1" with the cost level blanked, overriding any level
			// setEntryEntityRowReal wrote. Visible-set rows follow as datatype "2", the same rows
			// fillShowEntryEntity later shows.
			m.setValue("datatype","1",index);
			m.setValue("costlevel","",index);
			index++;
		}
		
		for(Map.Entry<String, DynamicObject> entrySet : subelementMapItem.entrySet()){
			DynamicObject entry = entrySet.getValue();
			setEntryEntityRowReal(entry,index);
			m.setValue("datatype","2",index);
			index++;
		}
		
		// 设置分录显示数据
		if(!subelementMapItem.isEmpty()){
			// The visible grid is filled from the visible set in the same map order used for
			// entryentity's datatype "2" rows.
			m.batchCreateNewEntryRow("showentryentity", subelementMapItem.size());
		}
		int showIndex = 0;
		for(Map.Entry<String, DynamicObject> entrySet : subelementMapItem.entrySet()){
			DynamicObject entry = entrySet.getValue();
			setEntryEntityRow(entry,showIndex);
			showIndex++;
		}
	}

	/**
	 * 设置分录数据-setEntryEntityValue的分录数据
	 * @param entry
	 * @param index
	 */
	private void setEntryEntityRowReal(DynamicObject entry, int index) {
		IDataModel m = this.getModel();
		// 资源
		m.setValue("resource", entry.get("resource"), index);
		// 成本价格层次
		List<String> costLevelList = new ArrayList<String>(16);
		costLevelList.add("2");
		costLevelList.add("3");
		// Cost level is set only when the row has a non-zero resource id and its datatype is 2 or
		// 3, the two datatype values the visible set accepts.
		if (!CadEmptyUtils.isEmpty(Long.valueOf(entry.getLong("resource"))) && costLevelList.contains(entry.getString("datatype"))) {
			m.setValue("costlevel", entry.getString("datatype"), index);
		}
		m.setValue("resource", entry.get("resource"), index);
		// 计算依据
		m.setValue("calcbasis", entry.get("calcbasis"), index);
		
		// 成本要素
		m.setValue("element", entry.get("element"), index);
		
		// 二级要素
		m.setValue("subelement", entry.get("subelement"), index);
		m.setValue("stdcost", entry.get("stdcost"), index);
	}

	private void setEntryEntityRow(DynamicObject entry, int index) {
		IDataModel m = this.getModel();
		// 成本价格层次
		List<String> costLevelList = new ArrayList<String>(16);
		costLevelList.add("2");
		costLevelList.add("3");
		// Same cost-level rule as setEntryEntityRowReal, writing the show-prefixed fields;
		// showstdamt, showrealamt and showdiffamt are not set here.
		if (!CadEmptyUtils.isEmpty(Long.valueOf(entry.getLong("resource"))) && costLevelList.contains(entry.getString("datatype"))) {
			m.setValue("showcostlevel", entry.getString("datatype"), index);
		}
		m.setValue("showresource", entry.get("resource"), index);
		
		// 计算依据
		m.setValue("showcalcbasis", entry.get("calcbasis"), index);
		// 成本要素
		m.setValue("showelement", entry.get("element"), index);
		// 二级要素
		m.setValue("showsubelement", entry.get("subelement"), index);
		m.setValue("showstdcost", entry.get("stdcost"), index);
	}
	
	/**
	 * 根据初始化总差异成本批量更新初始化详细成本差异'实际'，未设置币别时精度取10位
	 */
	private void updateAmtByTotalDiffAmtReal() {
		// Spreads totaldiffamt over entryentity's datatype "1" rows in proportion to stdcost.
		// Nothing changes when the entry is empty or the datatype "1" stdcost sum is zero.
		BigDecimal totaldiffamt = (BigDecimal) this.getModel().getValue("totaldiffamt");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (CadEmptyUtils.isEmpty(entryEntity)) {
			return;
		}

		BigDecimal totalStdCost = this.getToTalValue("entryentity", "stdcost");
		if (BigDecimal.ZERO.compareTo(totalStdCost) == 0) {
			return;
		}

		// 比率 = 初始差异总成本 / 详细标准成本
		double rate = totaldiffamt.doubleValue() / totalStdCost.doubleValue();
		// The rate is computed in double. Example with precision 2, three rows of stdcost 1 and a
		// total of 10: each raw value is 3.333… and rounds to 3.33. correctAmt reports seq "1" and
		// about 0.01, so row 1 gets 3.34 and the rows add to 10.00.
		Map<String, BigDecimal> diffValueMap = this.correctAmt(entryEntity, rate, false);

		String maxValueRowIndex = "";
		BigDecimal diffValue = BigDecimal.ZERO;
		// correctAmt always returns exactly one entry, so its key is the seq of the row that
		// absorbs the rounding remainder.
		Map.Entry<String, BigDecimal> entry = diffValueMap.entrySet().iterator().next();
		if (entry != null) {
			maxValueRowIndex = entry.getKey();
			diffValue = entry.getValue();
		}
		
		for (DynamicObject row : entryEntity) {

			String dataType = row.getString("datatype");
			if (!"1".equals(dataType)) {
				continue;
			}

			Integer rowIndex = row.getInt("seq") - 1;
			BigDecimal stdCost = row.getBigDecimal("stdcost");
			double diffAmtDouble = 0d;
			if (BigDecimal.ZERO.compareTo(totalStdCost) != 0) {
				diffAmtDouble = rate * stdCost.doubleValue();
			}

			BigDecimal diffAmt = BigDecimal.valueOf(diffAmtDouble);
			if (row.getString("seq").equals(maxValueRowIndex)) {
				diffAmt = diffAmt.add(diffValue);
			}
			// Rounds to the currency precision with rounding mode 4, which BigDecimal defines as
			// half-up.
			diffAmt = diffAmt.setScale(getAmtPrecision(), 4);

			// 设置行次实际总差异成本
			this.getModel().setValue("diffamt", diffAmt, rowIndex);
			// 实际总成本 = 标准总成本 + 实际总差异成本
			BigDecimal realAmt = diffAmt.add(row.getBigDecimal("stdamt"));
			this.getModel().setValue("realamt", realAmt, rowIndex);
		}
	}

	/**
	 * 根据初始化成本批量更新初始化详细成本'实际'
	 */
	private void updateAmtByInitAmtReal() {
		// Same spread as updateAmtByTotalDiffAmtReal, but for initamt: each datatype "1" row gets
		// realamt = rate × stdcost and diffamt = realamt − stdamt. Example: initamt 200 over
		// stdcost 30 and 70 gives rate 2, so realamt 60 and 140.
		BigDecimal initAmt = (BigDecimal) this.getModel().getValue("initamt");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (CadEmptyUtils.isEmpty(entryEntity)) {
			return;
		}

		BigDecimal totalStdCost = this.getToTalValue("entryentity", "stdcost");
		if (BigDecimal.ZERO.compareTo(totalStdCost) == 0) {
			return;
		}

		// 比率 = 初始总成本 / 详细标准成本
		double rate = initAmt.doubleValue() / totalStdCost.doubleValue();
		
		Map<String, BigDecimal> diffValueMap = this.correctAmt(entryEntity, rate, false);

		String maxValueRowIndex = "";
		BigDecimal diffValue = BigDecimal.ZERO;
		Map.Entry<String, BigDecimal> entry = diffValueMap.entrySet().iterator().next();
		if (entry != null) {
			maxValueRowIndex = entry.getKey();
			diffValue = entry.getValue();
		}
		
		for (DynamicObject row : entryEntity) {

			String dataType = row.getString("datatype");
			if (!"1".equals(dataType)) {
				continue;
			}

			Integer rowIndex = row.getInt("seq") - 1;
			BigDecimal stdCost = row.getBigDecimal("stdcost");
			double realAmtDouble = 0d;
			if (BigDecimal.ZERO.compareTo(totalStdCost) != 0) {
				realAmtDouble = rate * stdCost.doubleValue();
			}

			BigDecimal realAmt = BigDecimal.valueOf(realAmtDouble);
			if (row.getString("seq").equals(maxValueRowIndex)){
				realAmt = realAmt.add(diffValue);
			}
			realAmt = realAmt.setScale(getAmtPrecision(), 4);

			// 设置行次实际总成本
			this.getModel().setValue("realamt", realAmt, rowIndex);
			// 实际总差异成本 = 实际总成本 - 标准总成本
			BigDecimal diffamt = realAmt.subtract(row.getBigDecimal("stdamt"));
			this.getModel().setValue("diffamt", diffamt, rowIndex);

		}
	}

	/**
	 * 根据初始化总差异成本批量更新初始化详细成本成本'显示'
	 */
	private void updateAmtByTotalDiffAmt() {
		// Spreads totaldiffamt over every visible row, with no datatype filter, in proportion to
		// showstdcost. Only showdiffamt is written per row, and its own case then sets
		// showrealamt. The sum of difference plus showstdamt becomes the new initamt; writing it
		// reenters the initamt case while isChangedByTotalDiffAmt is still "true".
		BigDecimal initAmt = (BigDecimal) this.getModel().getValue("initamt");
		BigDecimal totaldiffamt = (BigDecimal) this.getModel().getValue("totaldiffamt");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("showentryentity");
		if (CadEmptyUtils.isEmpty(entryEntity)) {
			return;
		}

		BigDecimal totalStdCost = this.getToTalValue("showentryentity", "showstdcost");
		if (BigDecimal.ZERO.compareTo(totalStdCost) == 0) {
			return;
		}

		// 比率 = 初始差异总成本 / 详细标准成本
		double rate = totaldiffamt.doubleValue() / totalStdCost.doubleValue();
		Map<String, BigDecimal> diffValueMap = this.correctAmt(entryEntity, rate, true);

		String maxValueRowIndex = "";
		BigDecimal diffValue = BigDecimal.ZERO;
		Map.Entry<String, BigDecimal> entry = diffValueMap.entrySet().iterator().next();
		if (entry != null) {
			maxValueRowIndex = entry.getKey();
			diffValue = entry.getValue();
		}
		
		// 按分录重新汇总初始化成本
		initAmt = BigDecimal.ZERO;
		for (DynamicObject row : entryEntity) {

			Integer rowIndex = row.getInt("seq") - 1;
			BigDecimal stdCost = row.getBigDecimal("showstdcost");
			double diffAmtDouble = 0d;
			if (BigDecimal.ZERO.compareTo(totalStdCost) != 0) {
				diffAmtDouble = rate * stdCost.doubleValue();
			}

			BigDecimal diffAmt = BigDecimal.valueOf(diffAmtDouble);
			// 舍入尾差加到金额最大的行次
			if (row.getString("seq").equals(maxValueRowIndex)) {
				diffAmt = diffAmt.add(diffValue);
			}
			
			diffAmt = diffAmt.setScale(getAmtPrecision(), 4);
			// 设置行次实际总差异成本
			this.getModel().setValue("showdiffamt", diffAmt, rowIndex);
			// 实际总成本 = 标准总成本 + 实际总差异成本
			BigDecimal realAmt = diffAmt.add(row.getBigDecimal("showstdamt"));
			initAmt = initAmt.add(realAmt);
		}
		
		// 设置初始化成本
		this.getModel().setValue("initamt", initAmt);
	}

	/**
	 * 根据初始化成本批量更新初始化详细成本'显示'
	 */
	private void updateAmtByInitAmt() {
		// Counterpart of updateAmtByTotalDiffAmt for initamt. Each visible row gets showrealamt =
		// rate × showstdcost, whose case updates showdiffamt, and the summed differences are
		// written to totaldiffamt. That write reenters the totaldiffamt case while
		// isChangedByInitAmt is "true", so only entryentity is respread there.
		BigDecimal initAmt = (BigDecimal) this.getModel().getValue("initamt");	
		BigDecimal totaldiffamt = (BigDecimal) this.getModel().getValue("totaldiffamt");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("showentryentity");
		if (CadEmptyUtils.isEmpty(entryEntity)) {
			return;
		}

		BigDecimal totalStdCost = this.getToTalValue("showentryentity", "showstdcost");
		double rate = initAmt.doubleValue() / totalStdCost.doubleValue();
		if (BigDecimal.ZERO.compareTo(totalStdCost) == 0) {
			return;
		}
		
		Map<String, BigDecimal> diffValueMap = this.correctAmt(entryEntity, rate, true);

		String maxValueRowIndex = "";
		BigDecimal diffValue = BigDecimal.ZERO;
		Map.Entry<String, BigDecimal> entry = diffValueMap.entrySet().iterator().next();
		if (entry != null) {
			maxValueRowIndex = entry.getKey();
			diffValue = entry.getValue();
		}
		
		// 按分录重新汇总差异总成本
		totaldiffamt = BigDecimal.ZERO;
		for (DynamicObject row : entryEntity) {

			Integer rowIndex = row.getInt("seq") - 1;
			BigDecimal stdCost = row.getBigDecimal("showstdcost");
			double realAmtDouble = 0d;
			if (BigDecimal.ZERO.compareTo(totalStdCost) != 0) {
				realAmtDouble = rate * stdCost.doubleValue();
			}

			BigDecimal realAmt = BigDecimal.valueOf(realAmtDouble);
			if (row.getString("seq").equals(maxValueRowIndex)){
				realAmt = realAmt.add(diffValue);
			}
			realAmt = realAmt.setScale(getAmtPrecision(), 4);
			
			// 设置行次实际总成本
			this.getModel().setValue("showrealamt", realAmt, rowIndex);
			// 实际总差异成本 = 实际总成本 - 标准总成本
			BigDecimal  diffamt = realAmt.subtract(row.getBigDecimal("showstdamt"));
			totaldiffamt = totaldiffamt.add(diffamt);
		}
		
		// 设置总差异成本
		this.getModel().setValue("totaldiffamt", totaldiffamt);
	}
	
	/**
	 * 计算舍入尾差，返回金额最大行次的seq与尾差
	 */
	private Map<String, BigDecimal> correctAmt(DynamicObjectCollection entryEntity, double rate, boolean isShowData){
		// Finds the row with the largest rate × stdcost, keeping the earliest on ties and seq "1"
		// when no value is positive. It also sums raw minus rounded value over the rows
		// considered. Callers add that sum to the chosen row before rounding it, so rounding
		// losses land on the largest row instead of being dropped.
		Map<String, BigDecimal> diffValueMap = new HashMap<String, BigDecimal>();
		
		double diffValue = 0d;
		double maxValue = 0d;
		String maxRowIndex = "1";
		for (DynamicObject row : entryEntity) {
			// In the saved entry only datatype "1" rows are spread, so only they count for the
			// remainder and for the row that takes it.
			if (!isShowData && !"1".equals(row.getString("datatype"))) {
				continue;
			}
			String seq = row.getString("seq");
			BigDecimal stdCost = row.getBigDecimal(isShowData ? "showstdcost" : "stdcost");
			double realValue = rate * stdCost.doubleValue();
			if (maxValue < realValue) {
				maxValue = realValue;
				maxRowIndex = seq;
			}
			// Uses the same precision and rounding mode as the callers, so the remainder matches
			// what they will round.
			BigDecimal roundValue = BigDecimal.valueOf(realValue).setScale(getAmtPrecision(), 4);
			diffValue += (realValue - roundValue.doubleValue());
		}
		diffValueMap.put(maxRowIndex, BigDecimal.valueOf(diffValue));
		return diffValueMap;
	}

	/**
	 * 获取成本账簿本位币指定精度
	 * 
	 * @return
	 */
	private int getAmtPrecision() {
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		// With no currency on the bill, amounts keep 10 decimal places; setCurrency fills currency
		// when the cost account changes.
		int precision = 10;
		if (currency != null) {
			precision = currency.getInt("amtprecision");
		}
		return precision;
	}

	/**
	 * 计算指定行次总的成本/数量
	 * 
	 * @param entryentity
	 * @param value
	 * @return
	 */
	private BigDecimal getToTalValue(String entryentity,String value) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
		BigDecimal totalValue = BigDecimal.ZERO;
		for (DynamicObject row : entryEntity) {
			// entryentity totals count only datatype "1" rows, which keeps the datatype "2" copies
			// of the visible rows from being added twice; any other entry counts all rows.
			if("entryentity".equals(entryentity)){
				//实际分录只汇总数据类型为1的行
				String datatype = row.getString("datatype");
				if(!"1".equals(datatype)){
					continue;
				}	
			}
			
			totalValue = totalValue.add(row.getBigDecimal(value));
		}
		return totalValue;
	}

	/**
	 * 设置成本对象的物料
	 */
	private void setMaterial() {
		DynamicObject costobject = (DynamicObject) this.getModel().getValue("costobject");
		if (costobject == null) {
			this.getModel().setValue("material", null);
			this.getModel().setValue("auxpty", null);
			this.getModel().setValue("baseunit", null);
		} else {
			this.getModel().setValue("material", costobject.get("material"));
			this.getModel().setValue("auxpty", costobject.get("auxpty"));
			DynamicObject material = costobject.getDynamicObject("material");
			if (material == null) {
				this.getModel().setValue("baseunit", null);
			} else {
				// MatHelper.getMatBaseUnit takes a set of material ids and returns a map keyed by
				// id, so a one-element set is built and its single result read back.
				Set<Long> baseUnit = new HashSet<Long>(16);
				baseUnit.add(material.getLong("id"));
				this.getModel().setValue("baseunit", MatHelper.getMatBaseUnit(baseUnit).get(Long.valueOf(material.getLong("id"))));
			}
		}
	}

	/**
	 * 设置标准总成本
	 */
	private void setStandardamt(String entryentity) {

		// The visible grid recomputes every row; entryentity recomputes only its datatype "1"
		// rows, since its datatype "2" rows are rewritten from the visible grid on save.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
		if(CadEmptyUtils.isEmpty(entryEntity)){
			return;
		}
		
		//显示分录的计算
		if(entryentity.equals("showentryentity")){
			for (DynamicObject entry : entryEntity) {
				this.setStandardamt(entry.getInt("seq")-1);
			}
		}else{
			//实际分录的计算
			for (DynamicObject entry : entryEntity) {
				String datatype = entry.getString("datatype");
				if(!"1".equals(datatype)){
					continue;
				}
				this.setStandardamtReal(entry.getInt("seq")-1);
			}
		}

	}

	/**
	 * 设置标准总成本-显示分录
	 * @param rowIndex
	 */
	private void setStandardamt(int rowIndex) {
		BigDecimal initqty = (BigDecimal) this.getModel().getValue("initqty");
		
		BigDecimal stdcost = (BigDecimal) this.getModel().getValue("showstdcost",rowIndex);
		// showstdamt = showstdcost × initqty, e.g. 12.5 × 4 = 50; the write then recomputes the
		// row's difference through propertyChanged.
		this.getModel().setValue("showstdamt", stdcost.multiply(initqty), rowIndex);
	}

	/**
	 * 设置标准总成本-实际分录
	 * @param rowIndex
	 */
	private void setStandardamtReal(int rowIndex) {
		BigDecimal initqty = (BigDecimal) this.getModel().getValue("initqty");
		
		BigDecimal stdcostReal = (BigDecimal) this.getModel().getValue("stdcost",rowIndex);
		// Same product for entryentity; for example, stdcost 12.5 and initqty 4 give stdamt 50.
		this.getModel().setValue("stdamt", stdcostReal.multiply(initqty), rowIndex);
	}

	/**
	 * 根据列表数据初始化页面
	 * @param status 
	 */
	private void initByListData(OperationStatus status) {
		IDataModel model = this.getModel();
		FormShowParameter fsp = this.getView().getFormShowParameter();
		DynamicObject org = model.getDataEntity().getDynamicObject("org");
		String accountorgId = "";
		String costaccountId = "";
		// The bill's own org is kept unless this is an add with an org passed from the list, in
		// which case the list's org is written. The cost account is taken from costaccountadd,
		// falling back to the list's costaccount.
		if(org != null && !(OperationStatus.ADDNEW.equals(status) && fsp.getCustomParam("org") != null)){
			accountorgId = String.valueOf(org.getLong("id"));
			costaccountId = (String)fsp.getCustomParam("costaccountadd");
		}else{
			accountorgId = (String)fsp.getCustomParam("org");
			model.setValue("org", accountorgId);
			
			//新增页面根据列表数据初始化成本账簿
			costaccountId = (String)fsp.getCustomParam("costaccountadd");
		}
		
		// 未传入新增成本账簿时取列表的成本账簿
		if(CadEmptyUtils.isEmpty(costaccountId)){
			 costaccountId = (String)fsp.getCustomParam("costaccount");
		}
		
		// A known account sets account and cost type and returns. Otherwise setCostaccount fills
		// one only when the org has exactly one standard-cost account.
		if(!CadEmptyUtils.isEmpty(costaccountId)){
			model.setValue("costaccount", costaccountId);
			//设置成本类型
			Long costType = ScaInitHelper.getCostType(Long.parseLong(costaccountId));
			this.getModel().setValue("costtype", costType);
			return;
		}else{
			if(!CadEmptyUtils.isEmpty(accountorgId)){
				//获取核算组织唯一成本账簿
				this.setCostaccount(Long.parseLong(accountorgId));
			}
		}
		this.getView().updateView("costaccount");
		this.getView().updateView("costtype");
	}

	/**
     * 根据成本子要素带出成本主要素
     *
     * @param e
     */
	private void setElement(PropertyChangedArgs e) {
		// 获取二级成本要素
		ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            //二级成本要素所在行
            DynamicObject row = changeData.getDataEntity();
            
            // The changed row comes from the change data, and its seq − 1 is the index written.
            DynamicObject subelement = row.getDynamicObject("showsubelement");
            if(subelement == null){
            	return;
            }
           
            // 根据二级成本要素查找一级成本要素
            QFilter subeleIdFilter = new QFilter("subelement", "=", subelement.getLong("id"));
            // element.id is aliased to element, so getLong("element") reads the first-level
            // element id of the first matching detail record.
            DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id AS element",new QFilter[] { subeleIdFilter });
            if(elementDetail != null){
            	int seq = row.getInt("seq");
            	int rowIndex = seq-1;
            	
            	//更新成本要素
            	this.getModel().setValue("showelement", elementDetail.getLong("element"),rowIndex);
            }
        }
	}

	/**
     * 成本要素与成本子要素无匹配关系时清空成本子要素
     *
     * @param e
     */
	private void setSubElement(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            //成本要素所在行
            DynamicObject row = changeData.getDataEntity();
            
            //一级、二级成本要素
            DynamicObject element = row.getDynamicObject("showelement");
            DynamicObject subelement = row.getDynamicObject("showsubelement");
            
            if(element == null || subelement == null){
            	return;
            }
           
            //判断主、子要素是否有维护匹配关系
            QFilter eleQF = new QFilter("element", "=",element.getLong("id"));
            QFilter subeleQF = new QFilter("subelement", "=", subelement.getLong("id"));
            // cad_elementdetail holds the valid element and sub-element pairs; if the pair exists,
            // nothing changes.
            boolean existRelation = QueryServiceHelper.exists("cad_elementdetail", new QFilter[] { eleQF, subeleQF });

            // 没有匹配关系，需要清空选择列
            if(existRelation){
            	return;
            }
            // The sub-element is cleared on the grid's current row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("showentryentity");
        	this.getModel().setValue("showsubelement", null,rowIndex);
        }
	}

	/**
	 * 核算组织只有一个成本账簿时设置成本账簿
	 * @param orgId
	 */
	private void setCostaccount(long orgId) {
		
		DynamicObjectCollection costaccounts = getCostaccount(orgId);
		
		if(costaccounts == null || costaccounts.size() == 0){
			return;	
		}
		
		// Zero or several candidate accounts leave the field for the user.
		if(costaccounts.size()>1){
			return;
		}
		
		DynamicObject costaccount = costaccounts.get(0);
		this.getModel().setValue("costaccount", costaccount.getLong("id"));
		// 设置成本类型
		Long costType = ScaInitHelper.getCostType(costaccount.getLong("id"));
		this.getModel().setValue("costtype", costType);
	}

	/**
	 * 设置成本账簿本位币
	 */
	private void setCurrency() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// 获取成本账簿
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		if(costaccount == null){  
			return; 
		}
		// 成本策略
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
		if(calpolicy == null){  
			return; 
		}
		// 成本账簿本位币
		QFilter[] result2Filter = new QFilter[] {  
                new QFilter("id", "=", calpolicy.getLong("id"))};  
        // The currency is the one on the cost account's calculation policy, read from
        // cal_bd_calpolicy.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", result2Filter);
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
	}

	/**
	 * 查询核算组织对应成本账簿；查询条件-启用标准成本，按标准成本账簿优先、成本账簿代码升序
	 * @param orgId
	 */
	private DynamicObjectCollection getCostaccount(Long orgId) {
		// Only accounts of this calc org with standard cost enabled are returned. Every row
		// therefore has enablestandardcost true, so the order comes down to number.
		QFilter accountorgQF = new QFilter("calorg", "=", orgId);
		QFilter enablestdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
		// 标准成本账簿优先、成本账簿代码升序
		String orderby = "enablestandardcost DESC, number ASC";
		return QueryServiceHelper.query("cal_bd_costaccount", "id, name", new QFilter[] { accountorgQF, enablestdtQF},orderby);
	}
	
	/**
	 * 设置查询过滤器
	 */
	private void initFilter() {   
		//成本中心
		BasedataEdit costcenterInput = (BasedataEdit) this.getControl("costcenter");
		costcenterInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");

			//获取基础资料列表界面的查询参数
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            // 获取查询参数前端默认的过滤条件
            List<QFilter> qFilters = filterParameter.getQFilters();
            
            // Without an org, the list's default filters are removed and no org or duty filter is
            // added.
            if(org == null){
            	qFilters.clear();
            	return;
            }
            
            // 成本中心
            qFilters.add(new QFilter("orgduty.number", "=", "4"));
            // Cost centers must belong to the bill's accounting org and have org duty number "4".
            qFilters.add(new QFilter("accountorg", "=", Long.valueOf(org.getLong("id"))));
        });
		
		//成本账簿
		BasedataEdit costaccountInput = (BasedataEdit) this.getControl("costaccount");
		costaccountInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			//获取基础资料列表界面的查询参数
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			// Without an org, the list opens with its default filters only.
			if(org == null){
				return;
			}
			
            // 获取查询参数前端默认的过滤条件
            List<QFilter> qFilters = filterParameter.getQFilters();
            // 标准成本的启用成本账簿
            qFilters.add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(org.getLong("id")), Boolean.valueOf(false),AppIdHelper.getCurAppNum(this.getView())));
		});

		//核算成本对象
		BasedataEdit costObjectInput = (BasedataEdit) this.getControl("costobject");
		costObjectInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
			DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
			DynamicObject costCenter = (DynamicObject)this.getModel().getValue("costcenter");
			//获取基础资料列表界面的查询参数
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qf = filterParameter.getQFilters();
			// These three filters are added before the required-field checks. A missing org,
			// account or cost center still cancels the lookup with a tip. getCostAccountQF hides
			// cost objects already used by an initialization bill in this account.
			qf.add(new QFilter("bizstatus","=","A"));
			qf.add(new QFilter("billstatus","=","C"));
			
			qf.add(this.getCostAccountQF());
            
            if(org == null){
            	evt.setCancel(true);
    			this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostInitEditPlugin_5", "macc-sca-form"));
    			return;
            }
            
            if(costAccount == null){
            	evt.setCancel(true);
    			this.getView().showTipNotification(ResManager.loadKDString("请填写成本账簿。", "WipCostInitEditPlugin_0", "macc-sca-form"));
    			return;
            }
            
            if(costCenter == null){
            	evt.setCancel(true);
    			this.getView().showTipNotification(ResManager.loadKDString("请填写成本中心。", "WipCostInitEditPlugin_2", "macc-sca-form"));
    			return;
            }
            
            boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            if(enableMultiFactory){
            	DynamicObject manuOrg = (DynamicObject)this.getModel().getValue("manuorg");
            	if(manuOrg == null){
            		evt.setCancel(true);
        			this.getView().showTipNotification(ResManager.loadKDString("请选择生产组织。", "WipCostInitEditPlugin_3", "macc-sca-form"));
        			return;
            	}
            	
            	qf.add(new QFilter("manuorg","=",Long.valueOf(manuOrg.getLong("id"))));
            }
            
            // The cost account column matched depends on the account. It is grpcostacccount for a
            // group account with isEliminPrice, cropcostaccount for the other GroupCostHelper case
            // with isEliminPrice, and costaccount otherwise.
            qf.add(new QFilter("costcenter","=",Long.valueOf(costCenter.getLong("id"))));
            
            //按集团成本账簿、法人成本账簿或成本账簿过滤
            if(GroupCostHelper.isGroupCostAccount(costAccount.getLong("id")) && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))){
            	qf.add(new QFilter("grpcostacccount","=",Long.valueOf(costAccount.getLong("id"))));
            }else if(GroupCostHelper.isCropGroupCostAccount(costAccount.getLong("id")) && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))){
            	qf.add(new QFilter("cropcostaccount","=",Long.valueOf(costAccount.getLong("id"))));
            }else{
            	qf.add(new QFilter("costaccount","=",Long.valueOf(costAccount.getLong("id"))));
            }
		});
		   
		//二级成本要素
		BasedataEdit subelementInput = (BasedataEdit) this.getControl("showsubelement");
		subelementInput.addBeforeF7SelectListener(evt -> {
			// Sub-elements already used on other visible rows are hidden. When the row has an
			// element, only sub-elements of that element's type are listed.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("showentryentity");

			//获取基础资料列表界面的查询参数
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            
			// 二级要素过滤
			QFilter duplicatedSubEleFilter = getDuplicatedSubEleFilter(rowIndex);
			if (duplicatedSubEleFilter != null) {
				filterParameter.getQFilters().add(duplicatedSubEleFilter);
			}
			
			DynamicObject element = (DynamicObject)this.getModel().getValue("showelement",rowIndex);
			if(element == null){
				return;
			}
			
			QFilter qf = new QFilter("type", "=", element.getString("type"));
			filterParameter.getQFilters().add(qf);
		});


		// 生产组织
		BasedataEdit manuOrgInput = (BasedataEdit) this.getControl("manuorg");
		manuOrgInput.addBeforeF7SelectListener(evt -> {
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");

			if(org == null){
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WipCostInitListPlugin_9", "macc-sca-form"));
				return;
			}
			long orgId = org.getLong("id");
			// The list is limited to the production orgs getPermProOrgsByAccOrg returns for this
			// org, entity and app; their combo values are parsed as ids.
			List<ComboItem> permProOrg = ImportServiceHelper.getPermProOrgsByAccOrg(orgId,((IBillView)getView()).getModel().getDataEntityType().getName(),this.getView().getFormShowParameter().getAppId());
			Set<Long> manuOrgIds = new HashSet<Long>(permProOrg.size());
			for (ComboItem comboItem : permProOrg) {
				manuOrgIds.add(Long.valueOf(comboItem.getValue()));
			}
			QFilter filter = new QFilter("id", "in", manuOrgIds);
			((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);

		});
	}

	/**
	 * 获取二级要素的重复过滤条件
	 *
	 * @param rowIndex 选择二级要素的当前录入行
	 * @return 二级要素的重复过滤条件
	 */
	private QFilter getDuplicatedSubEleFilter(int rowIndex) {
		DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("showentryentity");
		// Rows are compared by reference to skip the row being edited, and every other row's
		// sub-element id goes into the exclusion set. Returns null when the set is empty, so the
		// caller adds no filter.
		DynamicObject currentRow = entryEntity.get(rowIndex);
		Set<Long> alreadySelectedSubElementIds = new HashSet<>(16);
		for (DynamicObject row : entryEntity) {
			if (row == currentRow) {
				continue;
			}
			long subElementId = row.getLong("showsubelement.id");
			alreadySelectedSubElementIds.add(subElementId);
		}
		if (!CadEmptyUtils.isEmpty(alreadySelectedSubElementIds)) {
			return new QFilter("id", "not in", alreadySelectedSubElementIds);
		}
		return null;
	}
	
	/**
	 * 排除当前成本账簿下已做初始化的核算成本对象
	 */
	private QFilter getCostAccountQF() {
		
		DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
		if (costAccount != null) {
			// 成本账簿
			QFilter costAccountQF = new QFilter("costaccount", "=", costAccount.getLong("id"));
			
			QFilter[] checkQf = {costAccountQF};
			
			// Every sca_wipcostinit bill of this cost account contributes its cost object to a
			// not-in filter.
			DynamicObjectCollection res = QueryServiceHelper.query("sca_wipcostinit", "costobject", checkQf);
			if(!CadEmptyUtils.isEmpty(res)){
				List<Long> costObjectList = DynamicObjectHelper.getIdList(res, "costobject");
				return new QFilter("id", "not in", costObjectList);
			}
		}

		// Without an account, or with no bills yet, an id != 0 filter is returned, so the caller
		// can always add the result.
		return new QFilter("id", "!=", 0L);

	}
}
