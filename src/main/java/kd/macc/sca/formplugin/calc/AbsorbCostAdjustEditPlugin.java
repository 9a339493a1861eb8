/*
 * Drives the edit form of a cost adjustment bill. It narrows every lookup (F7) list by the chosen
 * accounting org, cost account, cost center, element or sub-element, and keeps dependent header
 * fields in step as values change. registerListener attaches the lookup filters, and
 * afterCreateNewData and beforeBindData seed org, cost account and manufacturing org from the
 * form's custom parameters. propertyChanged then derives cost account, currency and period from
 * the org and clears the cost object when the account or center changes. Process sequence and
 * operation number are resolved to a process structure row, and before save or submit, entry rows
 * with a zero amount are removed or the operation is cancelled.
 */
package kd.macc.sca.formplugin.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Form plugin whose working state lives in the bill's data model and view; its only field is the
 * logger.
 */
public class AbsorbCostAdjustEditPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(AbsorbCostAdjustEditPlugin.class);

    /**
     * Takes the entity name from the bound model's runtime type, so permission lookups follow
     * whichever bill this plugin is attached to.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All lookup filters are attached here, so they apply each time the matching F7 list is
        // opened.
        BasedataEdit orgControl = this.getControl("org");
        // 核算组织 F7 只能显示有权限的核算组织
        orgControl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 过滤组织
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Permission is checked for this bill entity and the current app id, and setFilter
            // replaces the list filter with the permitted id set.
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
            QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
            listFilterParameter.setFilter(orgIdsFilter);
        });

        // 成本中心F7需选择自己权限下
        BasedataEdit center = this.getControl("costcenter");
        center.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            checkOrg(beforeF7SelectEvent);
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // A manuorgId of 0 means no manufacturing org is set; only a nonzero id narrows the
            // centers further through CostCenterHelper.
            Long manuorgId = (Long)this.getModel().getDataEntity().getLong("manuorg.id");
            Long orgId = (Long)this.getModel().getDataEntity().getLong("org.id");
            DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");

            // When GroupCostHelper.isEliminPrice holds for the cost account, the group cost-center
            // filter is used, limited to org duty 4. Otherwise centers must have duty 4, be
            // enabled and belong to the selected accounting org.
            if (org != null && costaccount != null && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))) {
                QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costaccount.getLong("id"), this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
                grpFilter.and(new QFilter("orgduty.number", "=", "4"));
                formShowParameter.getListFilterParameter().getQFilters().add(grpFilter);
            } else {
                List<Long> manuOrgList = new ArrayList();
                manuOrgList.add(manuorgId);
                QFilter costFilter = new QFilter("orgduty", "=", 4L);
                costFilter.and(new QFilter("enable", "=", "1"));
                costFilter.and(new QFilter("accountorg", "=", orgId));
                // 查询制造成本中心
                if (manuorgId != 0L){
                    String entityId = this.getView().getEntityId();
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), entityId);
                    costFilter.and(costCenterIdFilter);
                }
                formShowParameter.getListFilterParameter().getQFilters().add(costFilter);

            }
        });

        // 选择成本中心后，返回所属制造组织
        center.addAfterF7SelectListener(afterF7SelectEvent -> {
        	// Once a cost center is picked, the manufacturing org is looked up from the
        	// center-to-manufacturing-org mapping.
        	setManuorgValueByCostcenter();
		});
        
        // 制造组织
        BasedataEdit manuorg = this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            checkOrg(beforeF7SelectEvent);
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Only production orgs the user may use under this accounting org, for this bill
            // entity, are listed.
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId());
            QFilter orgFilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
        });
		
		// 成本账簿F7过滤
		BasedataEdit costAccountEdit = this.getControl("costaccount");
		costAccountEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			List<QFilter> filters = filterParameter.getQFilters();
			checkOrg(beforeF7SelectEvent);
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (org == null){
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form",
								new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// Cost accounts are limited by StartCostHelper.getEndInitCostAccountIdsFilter for the
			// selected org and the current app number.
			filters.add(StartCostHelper.getEndInitCostAccountIdsFilter((Long)org.getPkValue(), AppIdHelper.getCurAppNum(this.getView())));
		});

        // 要素
        BasedataEdit elementCtrl = this.getControl("element");
        // If the row already has a sub-element, the element list is cut to the one element that
        // owns it in cad_elementdetail. When no owner is found, getElement gives 0 and the filter
        // asks for id 0.
        elementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent ->{
            DynamicObject subElement = (DynamicObject) this.getModel().getValue("subelement",beforeF7SelectEvent.getRow());
            if (subElement != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(new QFilter("id","=",getElement(subElement.getLong("id"))));
            }
        });

        BasedataEdit subElementCtrl = this.getControl("subelement");
        // Sub-elements are narrowed in two steps: first to those linked to the row's element, when
        // one is set, then away from any sub-element already chosen on an entry row, the current
        // row included.
        subElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent ->{
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject element = (DynamicObject) this.getModel().getValue("element",beforeF7SelectEvent.getRow());
            if (element != null) {
                QFilter qfElement = new QFilter("element", "=", element.getLong("id"));
                DynamicObjectCollection dyElementRelation = QueryServiceHelper.query("cad_elementdetail", "subelement", new QFilter[] { qfElement });
                if (dyElementRelation == null) {
                    return;
                }
                Set<Long> eleIds = new HashSet<>();
                for (DynamicObject subElement : dyElementRelation) {
                    eleIds.add(subElement.getLong("subelement"));
                }
                qList.add(new QFilter("id", "in", eleIds));
            }

            // The exclusion filter is added only when at least one sub-element is already in use.
            Set<Long> subElement = getNotSubElement();
            if (subElement.size() > 0) {
                qList.add(new QFilter("id", "not in", subElement));
            }
        });

        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The period list needs a cost account, and the allowed period types come from
            // StartCostHelper for the app, org and cost account.
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            checkOrg(beforeF7SelectEvent);
            DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "AbsorbCostAdjustEditPlugin_1", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Primary keys are turned into Long through their string form, so the call works
            // whatever numeric type getPkValue returns.
            qFilters.add(StartCostHelper.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
        });

		// 成本对象F7过滤
		BasedataEdit costObjectEdit = this.getControl("costobject");
		costObjectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification(
					ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form",
							new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			DynamicObject costaccount = getModel().getDataEntity().getDynamicObject("costaccount");
			if (costaccount == null) {
				this.getView().showTipNotification(
					ResManager.loadKDString("请先选择成本账簿。", "AbsorbCostAdjustEditPlugin_1",
							"macc-sca-form", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// 过滤成本中心
			DynamicObject costcenter = getModel().getDataEntity().getDynamicObject("costcenter");
			checkOrg(beforeF7SelectEvent);
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// A manuorg custom parameter passed by the opener pins the manufacturing org of the
			// listed cost objects.
			String manu = (String) formShowParameter.getCustomParam("manuorg");
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
			// 按组织、账簿及产品类型过滤成本对象
			QFilter orgFilter = GroupCostHelper.getGroupCropOrgCostaccountQFilter(org.getLong("id"), costaccount.getLong("id"), "cad_costobject", false);
			if (!StringUtils.isEmpty(manu)) {
				orgFilter = orgFilter.and(new QFilter("manuorg", "=", Long.valueOf(manu)));
			}
			orgFilter.and("producttype", "=", "C");
			filterParameter.getQFilters().add(orgFilter);
			// The cost center is optional; without it, cost objects of every center pass.
			if (null != costcenter) {
				QFilter costcenterFilter = new QFilter("costcenter", "=", costcenter.getPkValue());
				filterParameter.getQFilters().add(costcenterFilter);
			}
		});
		
		// 选择成本对象后，返回所属制造组织
        costObjectEdit.addAfterF7SelectListener(new AfterF7SelectListener() {
	            @Override
	            public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
	                // After a cost object is picked, its manufacturing org is copied to the
	                // header.
	                setManuorgValue();
	            }
	        });

    }
    
    /**
     * @Description 选择制造成本中心后，设置所属制造组织
     */
    private void setManuorgValueByCostcenter(){
    	// Finds cad_centermanuorg rows whose entry holds this cost center for the current
    	// accounting org and whose validity window contains now (effectdate <= now < expdate).
    	DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if(costCenter != null){
			Long costCenterId = costCenter.getLong("id");
			Long orgId = org.getLong("id");
			QFilter qFilter = new QFilter("entryentity.costcenter", "=", costCenterId);
			qFilter.and("org", "=", orgId);
			Date nowTime = new Date();
			qFilter.and("effectdate", "<=", nowTime);
			qFilter.and("expdate", ">", nowTime);
	    	DynamicObjectCollection result = QueryServiceHelper.query("cad_centermanuorg", "id,manuorg,entryentity.costcenter costcenter", qFilter.toArray());
			// If there is no match or more than one, manuorg is left unchanged.
			if(result != null && result.size() == 1) {// 制造成本中心只会对应一个制造组织
				DynamicObject costCenterAndManuOrg = result.get(0);
		    	Long manuOrgId = costCenterAndManuOrg.getLong("manuorg");
		    	this.getView().getModel().setValue("manuorg", manuOrgId);
			}
		}
	}
    
    /**
     * @Description 选择成本对象后，设置所属制造组织
     */
    private void setManuorgValue() {
    	// Copies the cost object's manuorg into the header between beginInit and endInit. The
    	// field is cleared first and then set, and the view is refreshed explicitly afterwards.
    	DynamicObject value = (DynamicObject)getModel().getValue("costobject");
    	if(value != null) {
    		Long manuorgid = value.getLong("manuorg.id");
    		this.getModel().beginInit();
    		getView().getModel().setValue("manuorg", null);
    		this.getView().getModel().setValue("manuorg", manuorgid);
            this.getModel().endInit();
            this.getView().updateView("manuorg");
    	}
	}

    /**
     * Shows the missing-org tip and marks the lookup cancelled when no accounting org is set. The
     * listener that called it keeps running after it returns.
     */
    private void checkOrg(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
    }

    /**
     * Collects the sub-element ids already present on entry rows, skipping rows without one; the
     * set feeds the "not in" filter of the sub-element lookup.
     */
    private Set<Long> getNotSubElement() {
        Set<Long> subElement = new HashSet<>();
        DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
        if (entry.size() == 0) {
            return subElement;
        }

        for (DynamicObject en : entry) {
            if (en.get("subelement") != null) {
                subElement.add(en.getLong("subelement.id"));
            }
        }
        return subElement;
    }

    /**
     * 选择要素时 - 设置默认子要素
     */
    private void setDefaultSubElement(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so the row index comes from it.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject ele = (DynamicObject) this.getView().getModel().getValue("element",rowIndex);
        if (ele == null) {
            return;
        }
        long elementId = ele.getLong("id");
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg == null) {
            return;
        }

        try {
            QFilter qfElement = new QFilter("id", "=", elementId);
            DynamicObject dyElement = QueryServiceHelper.queryOne("cad_element","id,type", new QFilter[]{qfElement});
            if (dyElement == null) {
                return;
            }

            // The pair is compared as follows: index 0 must equal the row's element, and index 1
            // is written as the default sub-element. For example, defIds {5, 9} on a row whose
            // element is 5 sets sub-element 9, while element 6 leaves the row unchanged.
            Long[] defIds = SubElementHelper.getDefSubEleAndEleId(accountorg.getLong("id"), dyElement.getString("type"));
            if (defIds == null || CadEmptyUtils.isEmpty(defIds[1]) || defIds[0] != elementId) {
                return;
            }
            this.getView().getModel().setValue("subelement", defIds[1], rowIndex);
        } catch (Exception ex) {
            logger.error("set Default Subelement error", ex);
        }
    }


    /**
     * Sets the row's element to the element that cad_elementdetail links to the chosen
     * sub-element. If no link exists, the element is left as it is.
     */
    private void setElement(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("subelement",rowIndex);
        if (subEle == null) {
            return;
        }

        long subElementId = subEle.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail","element", new QFilter[]{qfSubElement});
        if (dySubElement != null) {
            this.getView().getModel().setValue("element", dySubElement.getLong("element"), rowIndex);
        }
    }

    /**
     * Returns the element owning the sub-element, or 0 when cad_elementdetail has no row for it.
     */
    private long getElement(long subElementId) {
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail","element", new QFilter[]{qfSubElement});
        if (dySubElement != null) {
            return dySubElement.getLong("element");
        }
        return 0L;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The period is never typed by the user; it is disabled here and filled by setPeriod from
        // the account's current period.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"period"});

        // 判断制造组织
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String manuOrg = (String)formShowParameter.getCustomParam("manuorg");
        // The manuorg parameter has three cases: a real id locks the field and fills it, "0"
        // clears it, and an empty value changes nothing.
        if (!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"manuorg"});
            this.getModel().setValue("manuorg",manuOrg);
        }

        if ("0".equals(manuOrg)) {
            this.getModel().setValue("manuorg",null);
        }
        // Resetting the dirty flag keeps these preset values from counting as user edits.
        this.getModel().setDataChanged(false);

        changManuorgStatus();
        
        this.setProcessInfoEnable();

    }


    /**
     * Process fields are enabled only when cost object and cost account are both set, the account
     * has process costing enabled, and the cost object is among the process-cost objects
     * ProcessCostHelper returns.
     */
    private void setProcessInfoEnable() {
        DynamicObject costobjectDyn = getModel().getDataEntity().getDynamicObject("costobject");
		DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
		boolean enableProcess = false;
        if ((costobjectDyn != null) && (costaccount != null)){
			Long costobjectId = costobjectDyn.getLong("id");
			enableProcess = ProcessCostHelper.isEnableProcessCost(costaccount.getLong("id"));
			Set<Long> pcObjIds = ProcessCostHelper.getPcCostobjectIds(Collections.singletonList(costobjectId));
			// For example, with process costing enabled but an empty id set returned for the
			// object, the flag drops to false and the process fields are reset.
			if (! pcObjIds.contains(costobjectId)){
				enableProcess = false;
			}
		}
		// When disabled, processentryid, processseq and oprno are reset, and the must-input marks
		// follow the same flag.
		if (!enableProcess){
			getModel().setValue("processentryid", 0L);
			getModel().setValue("processseq", "");
        	getModel().setValue("oprno", "");
		}
        getView().setEnable(Boolean.valueOf(enableProcess), new String[] {"processseq", "oprno"});
		TextEdit processseq = this.getControl("processseq");
		TextEdit oprno = this.getControl("oprno");
		processseq.setMustInput(enableProcess);
		oprno.setMustInput(enableProcess);
		this.getView().updateView("processseq");
		this.getView().updateView("oprno");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        // The org parameter is a JSON list, and only its first element is used.
        String org = (String)fsp.getCustomParam("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            List<Object> orgList = SerializationUtils.fromJsonString(org, List.class);
            if (!CadEmptyUtils.isEmpty(orgList)) {
                getModel().setValue("org", orgList.get(0));
            }
        }

        String costAcc = (String)fsp.getCustomParam("costaccount");
        // The cost account is skipped only when the parameter is the literal string "null".
        if (!"null".equals(costAcc)) {
            getModel().setValue("costaccount", costAcc);
        }

        String manuorg = (String)fsp.getCustomParam("manuorg");
        if (!CadEmptyUtils.isEmpty(manuorg)) {
            getModel().setValue("manuorg",manuorg);
        }
        // initData runs after the parameters are applied, and getDefaultOrg keeps an org that is
        // already set, so a passed-in org takes priority over the user's current org.
        this.initData();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill gets source "0" and is then marked unchanged, so the copy alone does not
        // count as an edit.
        getModel().setValue("source", "0");
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation (BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);

        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        // Only save and submit are checked; every other operation passes through.
        if (!(operateKey.equals("save")) && !(operateKey.equals("submit"))){
            return;
        }
        // cleanBlankRows may cancel the operation, and the operation-number check below still runs
        // afterwards.
        this.cleanBlankRows(args);

        String oprno = (String) getModel().getValue("oprno");
        DynamicObject processentryid = (DynamicObject)getModel().getValue("processentryid");

        // An operation number without a resolved process row is cleared with a tip, without
        // cancelling the operation.
        if (!org.apache.commons.lang3.StringUtils.isBlank(oprno) && (processentryid == null)) {
            getModel().setValue("oprno", "");
            this.getView().showTipNotification(ResManager.loadKDString("通过序列号和工序号未找到工单对应的工序行信息，请重新录入。", "AbsorbCostAdjustEditPlugin_3", "macc-sca-form", new Object[0]));

        }

    }

    /**
     * An empty entry passes unchanged, and a single row with a null or zero amount cancels the
     * operation with a prompt. With several rows, each row whose amount is null or zero is
     * deleted. For example, amounts 10, 0, 5 at seq 1 to 3 delete index 1 and keep two rows.
     */
    private void cleanBlankRows(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        if (entrys.size() == 1 && (entrys.get(0).getBigDecimal("amount") == null || entrys.get(0).getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写分录金额。", "AbsorbCostAdjustEditPlugin_2", "macc-sca-form", new Object[0]));
            args.setCancel(true);
            return;
        } else if (entrys.size() > 1) {
            List<Integer> indexList = new ArrayList();
            for (DynamicObject entry : entrys) {
                if (entry.getBigDecimal("amount") == null || entry.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                    // seq is 1-based while deleteEntryRows takes 0-based indexes, hence the minus
                    // one.
                    indexList.add(entry.getInt("seq") - 1);
                }
            }

            if (indexList.isEmpty()) {
                return;
            }
            int[] indexs = new int[indexList.size()];
            for (int i = 0; i < indexs.length; i++) {
                indexs[i] = indexList.get(i).intValue();
            }
            this.getModel().deleteEntryRows("entryentity", indexs);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first change in the set supplies the new value.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (propertyname) {
            case "org":

                // Visibility of manuorg is recomputed even when the org is cleared; cost account,
                // currency and period are derived only for a non-null org.
                changManuorgStatus();

                if (null != newValue) {
                    DynamicObject dyOrg = (DynamicObject)newValue;
                    Long orgId = dyOrg.getLong("id");
                    setCostAccount(orgId);
                }
                break;
            case "costaccount":
                // Currency and period both depend on the new cost account, and cost objects are
                // filtered by account, so the chosen object is cleared.
                setCurrency();
                setPeriod();
                // 初始化成本对象
                getModel().setValue("costobject",null);
                break;
            case "costcenter":
                // 选中成本中心时，初始化成本对象
                getModel().setValue("costobject",null);

                // 选中成本中心时，初始化所属制造组织
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String manu = (String) formShowParameter.getCustomParam("manuorg");

                // The manufacturing org is cleared only when it is not pinned by a manuorg custom
                // parameter.
                if (StringUtils.isEmpty(manu)) {
                    this.getModel().setValue("manuorg",null);
                }
                break;
            case "element":
                setDefaultSubElement(e);
                break;
            case "subelement":
                setElement(e);
                break;
            case "costobject":
                setProcessInfoEnable();
                break;
			case "processseq":
			case "oprno":
				updateOprentryEntity();
				break;
        }
    }

	/**
	 * Needs a cost object with a probill, plus oprno and processseq, all set. It then looks up the
	 * cad_processstructure row for that order entry, operation number and sequence. On a miss,
	 * oprno is cleared with a tip; on a hit, the row id goes into processentryid, which
	 * beforeDoOperation checks later.
	 */
	private void updateOprentryEntity() {
		DynamicObject costObject = (DynamicObject) getModel().getValue("costobject");
		String oprno = (String) getModel().getValue("oprno");
		String processSeq = (String) getModel().getValue("processseq");

		if (CadEmptyUtils.isEmpty(costObject) || CadEmptyUtils.isEmpty(costObject.getString("probill")) || CadEmptyUtils.isEmpty(oprno) || CadEmptyUtils.isEmpty(processSeq)){
			return;
		}
		QFilter filter = new QFilter("mftorderentryid", "=", costObject.getLong("probill"));
		filter.and("oprno", "=", oprno);
		filter.and("processseq", "=", processSeq);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_processstructure", "id", new QFilter[] {filter});
		if (dynamicObject == null) {
			getModel().setValue("oprno", "");
			this.getView().showTipNotification(ResManager.loadKDString("通过序列号和工序号未找到工单对应的工序行信息，请重新录入。", "AbsorbCostAdjustEditPlugin_3", "macc-sca-form", new Object[0]));
		} else{
			getModel().setValue("processentryid", dynamicObject.getLong("id"));
		}

	}

    /**
     * 初始化表单数据
     */
    protected void initData() {
        // 初始化默认核算组织
        Long accountOrgId = this.getDefaultOrg();
        // getDefaultOrg may return 0, which setCostAccountAndCurr treats as no org.
        this.getModel().setValue("org", accountOrgId);
        // 根据核算组织，带出默认成本账簿、币别
        this.setCostAccountAndCurr(accountOrgId);
    }

    /**
     * 获取默认成本账簿、币别
     */
    private void setCostAccountAndCurr(Long accountOrgId) {
        // No cost account is chosen here; only currency and, when an account is already set, the
        // period are derived.
        if (accountOrgId == null || accountOrgId == 0) {
            return;
        }
        // 带出默认币别
        this.setCurrency();

        // 初始化会计期
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount != null) {
            this.setPeriod();
        }
    }

    /**
     * 核算组织改变，获取成本账簿
     */
    private void setCostAccount(Long accountOrgId) {
        if (accountOrgId == null || accountOrgId == 0) {
            return;
        }

        // 带出核算组织的成本账簿
        Long mainBookId = this.getCostAccountByAccoutOrg(accountOrgId);
        if (mainBookId != null && mainBookId != 0) {
            this.getModel().setValue("costaccount", mainBookId);
        }else {
            this.getModel().setValue("costaccount",null);
            this.getModel().setValue("period",null);
            this.getView().updateView("period");
        }
        this.getView().updateView("costaccount");

        // 带出默认币别
        this.setCurrency();

        // 初始化会计期
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount != null) {
            this.setPeriod();
        }
    }

    /**
     * 根据核算组织id，获取第一个已启用的成本账簿
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId) {
        // Combines calorg equal to the org, the enabled-account filter from StartCostHelper for
        // app "sca", and enable = true. The first row of the query with no sort order is taken,
        // and 0 is returned when none match.
        List<Object> orgIdList = new ArrayList(1);
        orgIdList.add(accountOrgId);

        // 根据核算组织、启用状态过滤数据
        QFilter accountorgQF = new QFilter("calorg","=", accountOrgId);
        QFilter enable = new QFilter("enable","=",true);
        QFilter filter = StartCostHelper.getEnabledCostAccountIdsFilter(orgIdList, "sca");
        DynamicObjectCollection result = QueryServiceHelper.query("cal_bd_costaccount", "id, name,ismainaccount", new QFilter[] {accountorgQF,filter,enable}, null);
        if (result == null || result.size() == 0) {
            return 0L;
        }
        DynamicObject costaccount =  result.get(0);
        return costaccount.getLong("id");
    }

    /**
     * 获取默认核算组织
     */
    private Long getDefaultOrg() {
        // An org already on the bill wins, and its masterid is returned.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return org.getLong("masterid");
        }

        // 用户当前组织如果是核算组织，带出当前组织
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // Otherwise the user's current org is used if OrgUnitServiceHelper.checkOrgFunction passes
        // it with "10"; if not, 0 is returned.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            return currentOrgId;
        }
        return 0L;
    }


    /**
     * 设置币别
     */
    private void setCurrency() {
        // Currency is resolved in the chain cost account, then its calpolicy, then the currency of
        // that policy in cal_bd_calpolicy. Any missing link clears the currency.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }

        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }

        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[] {new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }


    /**
     * 设置会计期 - 使用账簿当前会计期间
     */
    private void setPeriod() {
        // The period becomes the cost account's current period in cal_sysctrlentity for this org.
        // When org or account is missing, or no row matches, the period keeps its previous value.
        DynamicObject dataEntity = getModel().getDataEntity();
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
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",new QFilter[] {qfOrg,qfCostAccount});
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("period", currentperiod);
            this.getView().updateView("period");
        }
    }


    /**
     * 核算组织改变，改变制造组织显示状态
     */
    private void changManuorgStatus() {
        // manuorg is shown only when an org is set and OrgHelper.isOrgEnableMultiFactory holds for
        // it; otherwise it is hidden.
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory(((Long) accountorg.getPkValue()))) {
            this.getView().setVisible(true, new String[] {"manuorg"});
        }else {
            this.getView().setVisible(false, new String[] {"manuorg"});
        }
    }
}
