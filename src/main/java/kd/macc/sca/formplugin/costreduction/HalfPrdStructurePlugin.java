/*
 * Drives a bill form for a semi-finished product structure: a header with product, version,
 * auxiliary property, organisation, cost account, period and currency, and an entry grid of
 * cost-element rows with sub-materials, quantities and amounts. F7 pickers are narrowed by header
 * values and by restore settings that afterBindData caches in the page cache. Field changes
 * cascade by clearing dependent fields, filling defaults, recomputing the total amount and
 * toggling enable states. The page cache also carries a flag from the sub-element picker to the
 * element change handler, and the id of the last saved bill for the duplicate bill-number check.
 * Before a save or submit click, missing elements are filled from sub-elements, and the bill
 * number and auxiliary properties are validated.
 */
package kd.macc.sca.formplugin.costreduction;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.CostReductHelper;

/**
 * 半成品结构表插件.
 *
 */
public class HalfPrdStructurePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used only by setDefaultSubElement, to log failures of the default sub-element lookup.
     */
    private static final Log logger = LogFactory.getLog(HalfPrdStructurePlugin.class);

    /**
     * Name of the model's entity type; passed to ImportServiceHelper so the production
     * organisations offered are the ones the user is permitted to use for this bill type.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Registers this plugin as the shared F7 listener for eight fields handled in beforeF7Select,
     * plus separate inline listeners for the header and entry project and WBS fields, which all
     * depend on the accounting organisation.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);
        // 物料版本
        BasedataEdit materialversion = this.getControl("materialversion");
        materialversion.addBeforeF7SelectListener(this);
        // 主要来源
        BasedataEdit element = this.getControl("element");
        element.addBeforeF7SelectListener(this);
        // 分录成本要素
        BasedataEdit subelement = this.getControl("subelement");
        subelement.addBeforeF7SelectListener(this);
        // 子项物料
        BasedataEdit submaterial = this.getControl("submaterial");
        submaterial.addBeforeF7SelectListener(this);
        // 子项版本
        BasedataEdit submaterialversion = this.getControl("submaterialversion");
        submaterialversion.addBeforeF7SelectListener(this);
        // 生产组织
        BasedataEdit prdorg = this.getControl("prdorg");
        prdorg.addBeforeF7SelectListener(this);
        // 仓库组织
        BasedataEdit storageorgunit = this.getControl("storageorgunit");
        storageorgunit.addBeforeF7SelectListener(this);

        // 单头项目
        BasedataEdit project = this.getControl("project");
        // The header project picker is limited to projects visible to the accounting organisation
        // and with status 'C'; when no organisation object is set, the picker opens without these
        // filters.
        project.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org != null) {
                Long orgId = org.getLong("id");
                // An organisation object whose id is empty stops the picker with a tip instead of
                // querying with an empty id.
                if (CadEmptyUtils.isEmpty(orgId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "HalfPrdStructurePlugin_9", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                QFilter qfWbs = BaseDataServiceHelper.getBaseDataFilter("bd_project", orgId);
                qfWbs.and(new QFilter("status", "=", 'C'));
                filters.add(qfWbs);
            }
        });

        // 单头项目wbs
        BasedataEdit wbs = this.getControl("wbs");
        // The header WBS picker uses the same organisation and status filters, narrowed further to
        // the chosen header project when one is set.
        wbs.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org != null) {
                Long orgId = org.getLong("id");
                if (CadEmptyUtils.isEmpty(orgId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "HalfPrdStructurePlugin_9", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                Long projectId = this.getModel().getDataEntity().getLong("project.id");
                QFilter qfWbs = BaseDataServiceHelper.getBaseDataFilter("bd_wbs", orgId);
                // When the header project is empty, WBS records of every project visible to the
                // organisation are offered.
                if (!CadEmptyUtils.isEmpty(projectId)) {
                    qfWbs.and(new QFilter("project", "=", projectId));
                }
                qfWbs.and(new QFilter("status", "=", 'C'));
                filters.add(qfWbs);
            }
        });

        // 单身项目
        BasedataEdit subproject = this.getControl("subproject");
        // Entry-level project picker, filtered the same way as the header project picker.
        subproject.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org != null) {
                Long orgId = org.getLong("id");
                if (CadEmptyUtils.isEmpty(orgId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "HalfPrdStructurePlugin_9", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                QFilter qfWbs = BaseDataServiceHelper.getBaseDataFilter("bd_project", orgId);
                qfWbs.and(new QFilter("status", "=", 'C'));
                filters.add(qfWbs);
            }
        });


        // 单身项目wbs
        BasedataEdit subwbs = this.getControl("subwbs");
        // Entry-level WBS picker; unlike the header one, it narrows by the project on the grid row
        // that currently has focus.
        subwbs.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org != null) {
                Long orgId = org.getLong("id");
                if (CadEmptyUtils.isEmpty(orgId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "HalfPrdStructurePlugin_9", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // The row is taken from the grid's current row index, so the filter follows the
                // row the user opened the picker from.
                int subIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObjectCollection subEntrys = this.getModel().getEntryEntity("entryentity");
                DynamicObject subObj = subEntrys.get(subIndex);
                if (subObj == null) {
                    return;
                }
                Long projectId = subObj.getLong("subproject.id");
                QFilter qfWbs = BaseDataServiceHelper.getBaseDataFilter("bd_wbs", orgId);
                if (!CadEmptyUtils.isEmpty(projectId)) {
                    qfWbs.and(new QFilter("project", "=", projectId));
                }
                qfWbs.and(new QFilter("status", "=", 'C'));
                filters.add(qfWbs);
            }
        });

    }

    /**
     * New bills get a default currency and period from the organisation and cost account already
     * on the model; both helpers return quietly when a prerequisite is missing.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
        setCurrency(costaccount);
        setPeriod(org, costaccount);
    }

    /**
     * 设置单据头币别
     *
     * @param costaccount
     */
    private void setCurrency(DynamicObject costaccount) {
        // Currency is read from cal_bd_calpolicy for the cost account's calculation policy; a
        // missing account, policy or policy record leaves the currency untouched.
        if ((costaccount) == null) {
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            return;
        }
        DynamicObject result =
                QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                        new QFilter[] {new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            return;
        }
        this.getModel().setValue("currency", result.getLong("currency"));
    }

    /**
     * 设置默认当前会计期间
     *
     * @param org
     * @param costaccount
     */
    private void setPeriod(DynamicObject org, DynamicObject costaccount) {
        if (org == null) {
            return;
        }
        if (costaccount == null) {
            return;
        }
        // A period that is already filled is kept, so the default only fills a blank field.
        if (this.getModel().getDataEntity().getDynamicObject("period") != null) {
            return;
        }

        DynamicObject periodDyn = getPeriodSetDynamicObject(org.getLong("id"), costaccount.getLong("id"));
        if (periodDyn == null) {
            return;
        }
        // The value set is the current period of the system control record for this organisation
        // and cost account.
        this.getModel().setValue("period", periodDyn.getLong("currentperiod"));
    }

    /**
     * 当前会计期间
     *
     * @param orgId
     * @param costaccountId
     * @return DynamicObject
     */
    private DynamicObject getPeriodSetDynamicObject(Long orgId, Long costaccountId) {
        // Looks up the system control record whose entry matches the cost account and returns its
        // start and current period ids under the aliases startperiod and currentperiod, which
        // getPeriodF7Filter reads. Returns null when no record matches.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter costaccountFilter = new QFilter("entry.costaccount", "=", costaccountId);
        return QueryServiceHelper.queryOne("cal_sysctrlentity",
                "id,entry.startperiod startperiod,entry.currentperiod currentperiod",
                new QFilter[] {orgFilter, costaccountFilter});
    }

    /**
     * F7过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Handles the F7 pickers registered to this plugin: each case either appends filters to
        // the list dialog's filter list or cancels the picker with a tip.
        String keyName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
        // Reset on every picker opening, so only a sub-element selection leaves "Y" behind;
        // propertyChanged reads it when the element changes to tell a write-back from a direct
        // edit.
        this.getPageCache().put("issubelementsource", "N");
        switch (keyName) {
            case "period":
                // The period picker needs the cost account; without one it is cancelled with a
                // tip.
                if ((costaccount) == null) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择成本账簿.", "HalfPrdStructurePlugin_0",
                                    "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Restricts the picker to non-adjustment periods that lie from the start period
                // through the current period of the system control record.
                setPeriodF7Filter(qFilters, org, costaccount);
                break;
            case "materialversion":
                // 过滤,选择所属物料的版本号
                DynamicObject material = (DynamicObject)this.getModel().getValue("material");
                if (material != null) {
                    // Versions are limited to those of the header product; with no product chosen,
                    // all versions are offered.
                    qFilters.add(new QFilter("material", "=", material.getPkValue()));
                }
                break;
            case "subelement":
                // 分录成本要素
                DynamicObject element = (DynamicObject)this.getModel().getValue("element");
                if (element != null) {
                    // Only sub-elements listed under the chosen element in cad_elementdetail are
                    // offered; if none are linked, the "in" filter receives an empty set.
                    qFilters.add(new QFilter("id", "in", getSubElement(element.getLong("id"))));
                }
                // Set after the filter, so that when writeBackElement fills the element from this
                // pick, the element handler does not replace the picked sub-element with a
                // default.
                this.getPageCache().put("issubelementsource", "Y");
                break;
            case "submaterialversion":
                // 过滤,选择所属子项物料的版本号
                DynamicObject submaterial = (DynamicObject)this.getModel().getValue("submaterial");
                if (submaterial != null) {
                    qFilters.add(new QFilter("material", "=", submaterial.getPkValue()));
                }
                break;
            case "prdorg":
                // 生产组织,根据核算组织过滤
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择核算组织。", "HalfPrdStructurePlugin_1", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                qFilters.add(new QFilter("id", "in",
                        ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), getBillEntityId())));
                break;
            case "storageorgunit":
                // 仓库组织
                DynamicObject prdorg = (DynamicObject)this.getModel().getValue("prdorg");
                if (prdorg != null) {
                    // With a production organisation chosen, the storage organisations offered are
                    // those reached from it through the "04" to "05" organisation relation.
                    List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", prdorg.getLong("id"), true);
                    qFilters.add(new QFilter("id", "in", stOrgs));
                } else {
                    // Cached by setPrdOrgVisible during afterBindData; when it is empty, this
                    // branch always applies the -1 id filter.
                    String restoreCalcRange = this.getPageCache().get("restoreCalcRange");
                    if (!StringUtils.isEmpty(restoreCalcRange) && (
                            restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())
                                    || restoreCalcRange
                                    .contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue()))) {
                        // 还原计算范围包含采购入库单/直接转移单时，可选核算组织下所有仓库组织中不能映射成该核算组织下生产组织的仓库组织
                        Set<Long> prdStorgs = new HashSet<>();
                        // Gathers every storage organisation reachable from any permitted
                        // production organisation, then removes them from the storage
                        // organisations under the accounting organisation. For example, with
                        // storage organisations A, B and C under the accounting organisation and B
                        // mapped from a production organisation, only A and C are offered.
                        List<Long> productOrgs = ImportServiceHelper
                                .getUserHasPermProOrgsByAccOrg(org.getLong("id"), getBillEntityId());
                        for (Long porg : productOrgs) {
                            prdStorgs.addAll(OrgUnitServiceHelper.getAllToOrg("04", "05", porg, true));
                        }
                        List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("10", "05", org.getLong("id"), true);
                        // 核算组织下所有仓库组织-其中可以映射成该核算组织下生产组织的仓库组织
                        stOrgs.removeAll(prdStorgs);
                        // When every storage organisation is mapped, the list is forced to id -1,
                        // the same filter used in the other empty case.
                        if (stOrgs.size() > 0) {
                            qFilters.add(new QFilter("id", "in", stOrgs));
                        } else {
                            qFilters.add(new QFilter("id", "=", -1L));
                        }
                    } else {
                        // 控制，返回空结果
                        qFilters.add(new QFilter("id", "=", -1L));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 字段, 值改变事件.
     *
     * @param e 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change-set entry is read, so the new value and row index describe a
        // single-cell change.
        String keyName = e.getProperty().getName();
        Object newVal = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Any change other than to memo flags the bill as modified; once the flag is true, it is
        // not set again.
        if (!this.getModel().getDataEntity().getBoolean("ismodify")
                && !"memo".equals(keyName)) {
            this.getModel().setValue("ismodify", Boolean.TRUE);
        }
        switch (keyName) {
            case "prdorg":
                // 生产组织
                DynamicObject prdorg = (DynamicObject)newVal;
                if (prdorg != null) {
                    // The storage organisation is filled only when exactly one is mapped from the
                    // new production organisation. Zero matches, several matches, or a cleared
                    // production organisation all clear it.
                    List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", prdorg.getLong("id"), true);
                    if (stOrgs != null && stOrgs.size() == 1) {
                        this.getModel().setValue("storageorgunit", stOrgs.get(0));
                        return;
                    }
                }
                this.getModel().setValue("storageorgunit", null);
                break;
            case "amount":
                // Each amount edit sums all rows again instead of applying the difference.
                recalcTotalAmt();
                break;
            case "subelement":
                // 分录部分的成本要素，回写到主要来源上
                DynamicObject subelement = (DynamicObject)newVal;
                // Choosing a sub-element fills the row's element, which in turn runs the element
                // case below.
                writeBackElement(subelement, rowIndex);
                break;
            case "element":
                // 主要来源, 如果是通过分录成本要素带过去的,则分录成本要素不变， 直接变更的需要带出默认分录成本要素
                String issubelementsource = this.getPageCache().get("issubelementsource");
                if (!"Y".equals(issubelementsource)) {
                    DynamicObject dyn = (DynamicObject)newVal;
                    setDefaultSubElement(dyn, rowIndex);

                }
                // Runs on both paths, because the element type decides whether the sub-material
                // columns can be used.
                setSubMaterialEnable(newVal, rowIndex);

                break;
            case "material":
                // Version and auxiliary property belong to the previous product, so they are
                // cleared before the enable state is recomputed for the new one.
                this.getModel().setValue("materialversion", null);
                this.getModel().setValue("auxprop", null);
                if (newVal == null) {
                    break;
                }
                DynamicObject material = (DynamicObject)newVal;
                setMatVersionAndPropEnable(material);
                break;
            case "submaterial":
                // Row fields tied to the previous sub-material are cleared. The unit is refilled
                // from the new material's base unit master id, or left empty when the material is
                // cleared.
                this.getModel().setValue("submaterialversion", null, rowIndex);
                this.getModel().setValue("submaterialauxprop", null, rowIndex);
                this.getModel().setValue("qty", null, rowIndex);
                if (newVal == null) {
                    this.getModel().setValue("materielunit", null, rowIndex);
                    break;
                }
                DynamicObject submaterial = (DynamicObject)newVal;
                setSubMatVersionAndPropEnable(submaterial, rowIndex);
                DynamicObject baseunit = submaterial.getDynamicObject("baseunit");
                if (baseunit != null) {
                    this.getModel().setValue("materielunit", baseunit.getLong("masterid"), rowIndex);
                }

                break;
            case "project":
                // A new header project invalidates the chosen WBS.
                this.getModel().setValue("wbs", null);
                break;
            case "wbs":
                if (newVal != null) {
                    // The project is set between beginInit and endInit, with the view refreshed
                    // explicitly, so that filling it from the WBS does not run the project case
                    // that would clear the WBS just chosen.
                    this.getModel().beginInit();
                    Long wbsId = ((DynamicObject)newVal).getLong("id");
                    QFilter qFilter = new QFilter("id", "=", wbsId);
                    DynamicObject wbs = QueryServiceHelper.queryOne("bd_wbs", "id,project", qFilter.toArray());
                    this.getModel().setValue("project", wbs.getLong("project"));
                    this.getView().updateView();
                    this.getModel().endInit();
                }
                break;
            case "subproject":
                // Clears the sub-WBS on the grid's focused row, not on the changed row's index.
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("subwbs", null, entryCurrentRowIndex);
                break;
            case "subwbs":
                if (newVal != null) {
                    // The project is written directly onto the changed row object with set, not
                    // through the model, which keeps the subproject case from clearing the
                    // sub-WBS. The project comes from the cache, and the cell on the focused row
                    // is then refreshed by hand.
                    DynamicObject row = e.getChangeSet()[0].getDataEntity();
                    if (CadEmptyUtils.isEmpty(row)) {
                        return;
                    }
                    Long wbsId = ((DynamicObject)newVal).getLong("id");
                    QFilter qFilter = new QFilter("id", "=", wbsId);
                    DynamicObject wbs = QueryServiceHelper.queryOne("bd_wbs", "id,project", qFilter.toArray());
                    Long projectId = wbs.getLong("project");
                    if (CadEmptyUtils.isEmpty(projectId)) {
                        return;
                    }
                    row.set("subproject", BusinessDataServiceHelper.loadSingleFromCache(projectId, "bd_project"));
                    entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                    this.getView().updateView("subproject", entryCurrentRowIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置单头-物料版本,辅助属性是否可用
     *
     * @param material
     */
    private void setMatVersionAndPropEnable(DynamicObject material) {
        // The version field is enabled and required only when the product uses material versions;
        // the auxiliary property is enabled only when the product uses one.
        if (material == null) {
            return;
        }
        boolean isenablematerialversion = material.getBoolean("isenablematerialversion");
        BasedataEdit materialversion = this.getView().getControl("materialversion");
        if (isenablematerialversion) {
            materialversion.setMustInput(true);
            this.getView().setEnable(Boolean.TRUE, "materialversion");
        } else {
            materialversion.setMustInput(false);
            this.getView().setEnable(Boolean.FALSE, "materialversion");
        }
        boolean isuseauxpty = material.getBoolean("isuseauxpty");
        if (isuseauxpty) {
            this.getView().setEnable(Boolean.TRUE, "auxprop");
        } else {
            this.getView().setEnable(Boolean.FALSE, "auxprop");
        }
    }

    private void setSubMaterialEnable(Object newVal, int rowIndex) {
        // Element types "001" and "002" are the only ones that allow a sub-material. For any other
        // type the three sub-material fields are disabled and cleared, and clearing the
        // sub-material also runs its change case, which clears the quantity and unit.
        if (newVal == null) {
            return;
        }
        DynamicObject dyn = (DynamicObject)newVal;
        String type = dyn.getString("type");
        if (!"001".equals(type) && !"002".equals(type)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "submaterial");
            this.getView().setEnable(Boolean.FALSE, rowIndex, "submaterialversion");
            this.getView().setEnable(Boolean.FALSE, rowIndex, "submaterialauxprop");

            this.getModel().setValue("submaterial", null, rowIndex);
            this.getModel().setValue("submaterialversion", null, rowIndex);
            this.getModel().setValue("submaterialauxprop", null, rowIndex);
        } else {
            // For these types the sub-material stays editable, while its version and auxiliary
            // property are editable only while no sub-material is chosen.
            this.getView().setEnable(Boolean.TRUE, rowIndex, "submaterial");
            DynamicObject submaterial =
                    (DynamicObject)this.getModel().getValue("submaterial", rowIndex);
            if (submaterial != null) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "submaterialversion");
                this.getView().setEnable(Boolean.FALSE, rowIndex, "submaterialauxprop");
            } else {
                this.getView().setEnable(Boolean.TRUE, rowIndex, "submaterialversion");
                this.getView().setEnable(Boolean.TRUE, rowIndex, "submaterialauxprop");

            }

        }
    }

    /**
     * 重新计算汇总本位币金额
     */
    private void recalcTotalAmt() {
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        // Without a currency nothing is written, so the total keeps its previous value.
        if (currency == null) {
            return;
        }
        BigDecimal totalAmt = new BigDecimal("0");
        // The starting zero gets the currency's price precision with rounding mode 4
        // (BigDecimal.ROUND_HALF_UP). Adding keeps the larger scale, so with precision 2 and rows
        // of 1.5 and 2.25 the total is 0.00 + 1.5 + 2.25 = 3.75.
        totalAmt = totalAmt.setScale(currency.getInt("priceprecision"), 4);
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject row = entryentity.get(i);
            // Null rows and null amounts are skipped rather than failing the sum.
            if (row != null) {
                BigDecimal amount = row.getBigDecimal("amount");
                if (amount != null) {
                    totalAmt = totalAmt.add(amount);
                }
            }
        }
        getModel().setValue("totalamount", totalAmt);
    }




    /**
     * 回显主要来源
     *
     * @param subEle
     * @param rowIndex
     */
    private void writeBackElement(DynamicObject subEle, int rowIndex) {
        // Finds one cad_elementdetail record that lists this sub-element and sets its element on
        // the same row; nothing changes when no record links the sub-element.
        if (subEle == null) {
            return;
        }
        long subElementId = subEle.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail",
                "element", new QFilter[] {qfSubElement});
        if (dySubElement != null) {
            getView().getModel().setValue("element",
                    dySubElement.getLong("element"), rowIndex);
        }
    }

    /**
     * 带出默认费用项目
     *
     * @param element
     * @param rowIndex
     */
    private void setDefaultSubElement(DynamicObject element, int rowIndex) {
        // Needs both the element and the header organisation; if either is missing, the
        // sub-element is left as it is.
        if (element == null) {
            return;
        }
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (org == null) {
            return;
        }
        try {
            long elementId = element.getLong("id");
            // The helper returns a pair for the organisation and element type: index 0 is an
            // element id, and index 1 is that element's default sub-element id. The default is
            // used only when index 0 equals the chosen element. For example, element 10 with the
            // pair [12, 30] clears the sub-element, while [10, 30] sets 30.
            Long[] defIds = SubElementHelper.getDefSubEleAndEleId(org.getLong("id"), element.getString("type"));
            if (defIds == null || CadEmptyUtils.isEmpty(defIds[1]) || defIds[0] != elementId) {
                getModel().setValue("subelement", null, rowIndex);
                return;
            }
            getModel().setValue("subelement", defIds[1], rowIndex);
        } catch (Exception ex) {
            logger.error("setDefaultSubElement error", ex);
        }
    }

    public Set<Long> getSubElement(long elementId) {
        // Returns an empty set when the element has no detail rows; duplicate sub-element ids
        // collapse in the set.
        Set<Long> subElementIds = new HashSet<>();
        QFilter qfElement = new QFilter("element", "=", elementId);
        DynamicObjectCollection elementDetail = QueryServiceHelper
                .query("cad_elementdetail", "subelement.id", new QFilter[] {qfElement});
        if (elementDetail.size() == 0) {
            return subElementIds;
        }
        for (DynamicObject ele : elementDetail) {
            subElementIds.add(ele.getLong("subelement.id"));
        }
        return subElementIds;
    }

    /**
     * 当前会计期间F7过滤
     *
     * @param qFilters
     * @param org
     * @param costaccount
     */
    private void setPeriodF7Filter(List<QFilter> qFilters, DynamicObject org, DynamicObject costaccount) {
        // Adjustment periods are always excluded, even when no range filter can be built below.
        qFilters.add(new QFilter("isadjustperiod", "=", false));
        DynamicObject sysCtrlEntity = getPeriodSetDynamicObject(org.getLong("id"), costaccount.getLong("id"));
        QFilter qFilter = getPeriodF7Filter(sysCtrlEntity);
        // When there is no system control record, or the range query matches no period, only the
        // adjustment filter applies.
        if (qFilter == null) {
            return;
        }

        DynamicObjectCollection periodCol =
                QueryServiceHelper.query("bd_period", "id", qFilter.toArray());
        if (CadEmptyUtils.isEmpty(periodCol)) {
            return;
        }
        Set<Long> periodSet = new HashSet<Long>(8);
        periodCol.forEach(r -> periodSet.add(r.getLong("id")));
        qFilters.add(new QFilter("id", "in", periodSet));
    }

    private QFilter getPeriodF7Filter(DynamicObject sysCtrlEntity) {
        if (sysCtrlEntity == null) {
            return null;
        }
        // Loads the start and current period records, sorted by begin date.
        QFilter periodFilter = new QFilter("id", "in", Lists
                .<Long> newArrayList(sysCtrlEntity.getLong("startperiod"), sysCtrlEntity.getLong("currentperiod")));
        DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                        "begindate,enddate,periodtype", periodFilter.toArray(), "begindate");
        if (dataSet == null) {
            return null;
        }
        // Groups by period type and takes the earliest begin date and the latest end date. So a
        // start period of 1 Mar to 31 Mar and a current period of 1 May to 31 May, of the same
        // type, give the range 1 Mar to 31 May.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] {"periodtype"});
        DataSet finishDs = groupbyDataSet.max("enddate", "enddate").min("begindate", "begindate").finish();
        Iterator<Row> ite = finishDs.iterator();

        Date minDate = null;
        Date maxDate = null;
        Long periodtype = 0L;
        // If the two periods have different types, several groups come back, and the values of the
        // last row read are the ones used.
        while (ite.hasNext()) {
            Row row = ite.next();
            minDate = row.getDate("begindate");
            maxDate = row.getDate("enddate");
            periodtype = row.getLong("periodtype");
        }
        // The filter keeps periods of the same type that lie wholly within the range; with no
        // rows, both dates stay null and the type stays 0.
        QFilter qFilter = new QFilter("begindate", ">=", minDate);
        qFilter.and(new QFilter("enddate", "<=", maxDate));
        qFilter.and("periodtype", "=", periodtype);
        return qFilter;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The bill id that the duplicate check excludes is resolved in order: the show parameter's
        // id, dropped for a new bill; replaced by the id of the last successful save; and finally
        // the model's id if still unset.
        BillShowParameter bsp = (BillShowParameter)this.getView().getFormShowParameter();
        Object pkId = bsp.getPkId();
        Integer billStatusValue = bsp.getBillStatusValue();
        if (BillOperationStatus.ADDNEW.getValue() == billStatusValue) {
            pkId = null;
        }
        // Set in afterDoOperation after a save, so a bill first saved from the new state is not
        // reported as its own duplicate.
        String newBillPkId = this.getPageCache().get("newBillPkId");
        if (!CadEmptyUtils.isEmpty(newBillPkId)) {
            pkId = newBillPkId;
        }

        if (pkId == null) {
            pkId = this.getModel().getValue("id");
        }

        switch (itemKey) {
            case "bar_save":
            case "bar_submit":
            case "bar_submitandnew":
                // Elements are filled from sub-elements first, so the sub-material check below
                // sees each row's element type. Each following check runs even if an earlier one
                // has already cancelled the click.
                setElementIfNullBeforeSave();
                // 校验单据编号
                validateBillNoExists(evt, pkId);
                // 校验单据产品物料-辅助属性
                validateProductProp(evt);
                // 校验产品下面的所有子项物料是否有-辅助属性为必填
                validateEntrySubMatProp(evt);
                break;
            default:
                break;
        }
    }

    private void validateBillNoExists(BeforeItemClickEvent evt, Object pkId) {
        // An empty or whitespace-only number cancels the click with a tip; otherwise no other
        // sca_halfprdstructure bill may use the same number.
        String billno = String.valueOf(this.getModel().getValue("billno"));
        if (billno != null) {
            if (billno.trim().length() == 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请按要求填写“单据编号”.", "HalfPrdStructurePlugin_2",
                                "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("billno", "=", billno);// 单据编号
            // With no id yet, every bill with this number counts as a duplicate.
            if (pkId != null) {
                qFilter.and(new QFilter("id", "!=", Long.valueOf(pkId.toString())));
            }
            boolean exists = QueryServiceHelper.exists("sca_halfprdstructure", qFilter.toArray());
            if (exists) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("单据编号已存在。", "HalfPrdStructurePlugin_3", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    private void setElementIfNullBeforeSave() {
        // Rows with a sub-element but no element get their element through writeBackElement, the
        // same lookup used when a sub-element is picked.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject row = entryEntity.get(i);
            DynamicObject element = row.getDynamicObject("element");
            DynamicObject subelement = row.getDynamicObject("subelement");
            if (subelement != null && element == null) {
                writeBackElement(subelement, i);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The first successful id of a save is kept in the page cache for beforeItemClick.
        if ("save".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult == null) {
                return;
            }
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!CadEmptyUtils.isEmpty(successPkIds)) {
                this.getPageCache().put("newBillPkId", String.valueOf(successPkIds.get(0)));
            }
        }
        // Row deletion recomputes the total here, so it follows the remaining rows.
        if ("deleteentry".equals(operateKey)) {
            recalcTotalAmt();
        }
        if ("submit".equals(operateKey)) {
            // 提交成功后刷新数据
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A successful submit reloads the bill through the refresh operation.
            if (operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 校验单据产品物料-辅助属性
     *
     * @param evt
     */
    private void validateProductProp(BeforeItemClickEvent evt) {
        // When BomRouterHelper.isEnableAuxprop reports that the product uses auxiliary properties,
        // a missing auxiliary property cancels the click with a tip naming the product number.
        DynamicObject material = (DynamicObject)this.getModel().getValue("material");
        if (material != null) {
            String number = material.getString("number");
            if (BomRouterHelper.isEnableAuxprop(material)) {
                // 单据产品物料启用辅助属性
                DynamicObject auxprop = (DynamicObject)this.getModel().getValue("auxprop");
                if (auxprop == null) {
                    // 单据产品物料启用辅助属性且未录入
                    String tips = String.format(
                            ResManager.loadKDString("请录入产品“%s”的辅助属性。", "HalfPrdStructurePlugin_5", "macc-sca-form", new Object[0]),
                            number);
                    this.getView().showTipNotification(tips);
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 校验产品下面的所有子项物料是否有-辅助属性为必填
     *
     * @param evt
     */
    private void validateEntrySubMatProp(BeforeItemClickEvent evt) {
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        // Rows are checked in order, and the check stops at the first failure; an empty grid or an
        // empty product skips all checks.
        if (CadEmptyUtils.isEmpty(entryentity)) {
            return;
        }
        DynamicObject material = (DynamicObject)this.getModel().getValue("material");
        if (material == null) {
            // 产品为空时不做校验
            return;
        }

        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dyn = entryentity.get(i);
            DynamicObject element = dyn.getDynamicObject("element");
            DynamicObject submaterial = dyn.getDynamicObject("submaterial");
            if (element != null) {
                String type = element.getString("type");
                // For element types "001" and "002" a sub-material is required, and a row whose
                // sub-material is the product itself gets isunabsorb set to "B".
                if ("001".equals(type) || "002".equals(type)) {
                    if (submaterial == null) {
                        // 存在成本要素为物料或物料费用，子项物料却为空的分录行
                        this.getView().showTipNotification(ResManager.loadKDString("保存失败，存在成本要素为物料或物料费用，子项物料却为空的分录行。",
                                "HalfPrdStructurePlugin_6", "macc-sca-form", new Object[0]));
                        evt.setCancel(true);
                        return;
                    } else {
                        if (Objects.equals(submaterial.getPkValue(), material.getPkValue())) {
                            this.getModel().setValue("isunabsorb", "B", i);
                        }
                    }
                }

            }
            if (submaterial != null) {
                String number = submaterial.getString("number");
                // Any row whose sub-material uses auxiliary properties must have one, whatever the
                // row's element.
                if (BomRouterHelper.isEnableAuxprop(submaterial)) {
                    // 子项物料启用辅助属性
                    DynamicObject submaterialauxprop = dyn.getDynamicObject("submaterialauxprop");
                    if (submaterialauxprop == null) {
                        // 子项物料启用辅助属性,但是未录入
                        String tips = String.format(ResManager.loadKDString("请录入物料“%s”的辅助属性。",
                                "HalfPrdStructurePlugin_8", "macc-sca-form", new Object[0]), number);
                        this.getView().showTipNotification(tips);
                        evt.setCancel(true);
                        return;
                    }
                }
            }

        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // After data is bound, enable states are rebuilt from the stored values, first for the
        // header and then for every row.
        DynamicObject material = (DynamicObject)this.getModel().getValue("material");
        setMatVersionAndPropEnable(material);
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
        // Also fills the restore-settings cache that the storage organisation picker reads.
        setPrdOrgVisible(org, costaccount);
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entryentity)) {
            return;
        }
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject row = entryentity.get(i);
            DynamicObject submaterial = row.getDynamicObject("submaterial");
            setSubMatVersionAndPropEnable(submaterial, i);
            DynamicObject element = row.getDynamicObject("element");
            setSubMatEnable(element, i);
        }
    }

    private void setPrdOrgVisible(DynamicObject org, DynamicObject costaccount) {
        if (org == null || costaccount == null) {
            return;
        }
        // Reads the cost restore parameters for the organisation, cost account and app, and
        // returns without changes when the parameter record is missing.
        BasedataEdit prdorg = this.getControl("prdorg");
        DynamicObject costParam =
                CostReductHelper.getCostParam(org.getLong("id"), costaccount.getLong("id"),
                        this.getView().getFormShowParameter().getAppId());
        if (costParam == null) {
            return;
        }
        String restoredimension = costParam.getString("restoredimension");
        String restoreCalcRange = costParam.getString("restorecalcrange");
        this.getPageCache().put("restoredimension", restoredimension);
        this.getPageCache().put("restoreCalcRange", restoreCalcRange);
        // The production and storage organisation fields are shown only for the
        // org-and-manufacturing-org restore dimension. The production organisation is then
        // required unless the restore range contains the purchase-in or direct-transfer value.
        if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(restoredimension)) {
            // 还原维度为：核算组织和生产组织
            this.getView().setVisible(Boolean.TRUE, "prdorg");
            this.getView().setVisible(Boolean.TRUE, "storageorgunit");
            // 采购入库单或直接转移单: 不必须录入所属单据中的生产组织.
            if (!restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue())
                    && !restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
                prdorg.setMustInput(true);
            } else {
                prdorg.setMustInput(false);
            }
        } else {
            // 还原维度为：核算组织
            this.getModel().setValue("prdorg", null);
            this.getView().setVisible(Boolean.FALSE, "prdorg");
            this.getView().setVisible(Boolean.FALSE, "storageorgunit");
            prdorg.setMustInput(false);
        }
    }

    private boolean isShowProdOrg(Long orgId, Long costaccountId) {
        // True only when cost restore parameters exist and their dimension is the
        // org-and-manufacturing-org value.
        DynamicObject costParam = CostReductHelper.getCostParam(orgId, costaccountId,
                this.getView().getFormShowParameter().getAppId());
        if (costParam == null) {
            return false;
        }
        String restoredimension = costParam.getString("restoredimension");
        if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(restoredimension)) {
            return true;
        }
        return false;
    }

    /**
     * 设置成本要素是物料或者是物料费用时候,子项物料可编辑.
     *
     * @param element
     * @param rowIndex
     */
    private void setSubMatEnable(DynamicObject element, int rowIndex) {
        // Disables the row's sub-material fields for element types other than "001" and "002";
        // unlike setSubMaterialEnable, it neither clears values nor enables anything.
        if (element != null) {
            String type = element.getString("type");
            if (!"001".equals(type) && !"002".equals(type)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"submaterial", "",
                        "submaterialversion", "submaterialauxprop"});
            }
        }
    }

    /**
     * 设置子项版本,辅助属性是否可用
     *
     * @param submaterial
     */
    private void setSubMatVersionAndPropEnable(DynamicObject submaterial, int rowIndex) {
        // Row-level counterpart of setMatVersionAndPropEnable; it toggles only the enable state
        // and does not change whether the fields are required.
        if (submaterial == null) {
            return;
        }
        boolean isenablematerialversion = submaterial.getBoolean("isenablematerialversion");
        if (isenablematerialversion) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "submaterialversion");
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "submaterialversion");
        }
        boolean isuseauxpty = submaterial.getBoolean("isuseauxpty");

        if (isuseauxpty) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, "submaterialauxprop");
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "submaterialauxprop");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Row additions, insertions and deletions mark the bill as modified here, alongside the
        // field-level marking in propertyChanged.
        if (("newentry".equals(operateKey) || "deleteentry".equals(operateKey)
                || "insertentry".equals(operateKey))) {
            // 分录增删时标记单据已修改
            if (!this.getModel().getDataEntity().getBoolean("ismodify")) {
                this.getModel().setValue("ismodify", Boolean.TRUE);
            }
        }
    }
}
