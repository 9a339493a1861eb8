/*
 * Maintains material reduction parameter bills. It prefills the header from the opening parameters
 * and defaults the material group standard on load. It narrows the cost account, material,
 * material group and production org lookups by the chosen org, and validates the bill before save
 * or submit. Each entry row holds either a material or a material group: propertyChanged and
 * afterBindData keep the other field of that row disabled. The production org field is shown and
 * required only when the cost parameter's restore dimension matches
 * RESTOREDIMENSION_ORGANDMANUORG. beforeItemClick checks the header, the cost parameter from
 * CostReductHelper and existing sca_matreductset records, and cancels the click with a tip when a
 * rule fails.
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.CostReductHelper;

/**
 *
 * 物料还原参数维护插件
 */
public class MaterialReductParamSetPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Returns the entity name of the bound model. The production org lookup passes it to the
     * permission query, so allowed orgs are resolved for this bill type.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        // All four lookup fields share this plugin as their before-F7 listener; beforeF7Select
        // tells them apart by property name.
        super.registerListener(e);
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit materialsort = this.getControl("materialsort");
        materialsort.addBeforeF7SelectListener(this);
        BasedataEdit prdorg = this.getControl("prdorg");
        prdorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Custom params "org" and "costaccount" are copied into the header only when present; a
        // bill opened without them starts with both fields blank.
        BillShowParameter fsp = (BillShowParameter) this.getView().getFormShowParameter();
        Object org = fsp.getCustomParam("org");
        Object costaccount = fsp.getCustomParam("costaccount");
        if (org != null) {
            this.getModel().setValue("org", org);
        }
        if (costaccount != null) {
            this.getModel().setValue("costaccount", costaccount);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject value = (DynamicObject) this.getModel().getValue("materialgroupstandard");
        // A missing standard, or one whose id is 0, is replaced by a fixed default standard id.
        // beforeItemClick falls back to the same id when the header is empty.
        if ((value == null) || (value.getLong("id") == 0L)) {
            this.getModel().setValue("materialgroupstandard", 730148448254487552L);
        }
        // Clears the dirty flag so the default standard set above is not treated as an unsaved
        // user edit when the form is closed.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Filters are appended to the lookup list's existing filter list, so they combine with any
        // filters already there. Every handled field needs the accounting org first; without it
        // the lookup is cancelled with a tip.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");

        switch (name) {
            case "costaccount":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MaterialReductParamSetPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Offers only cost accounts belonging to the selected org.
                qFilters.add(new QFilter("org", "=", org.getLong("id")));
                break;
            case "material":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MaterialReductParamSetPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Hides materials already chosen in other rows, so one material cannot be entered
                // twice in the entry.
                setF7QFilter(qFilters, "material");
                // Adds the base data sharing filter of bd_material for the org, so only materials
                // usable by that org are listed.
                QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", org.getLong("id"));
                qFilters.add(qfMat);
                List<Long> orgsList = new ArrayList<>();
                orgsList.add(org.getLong("id"));
                // The org id is also passed to the lookup list as the "useOrgs" custom parameter.
                Map<String, Object> param = new HashMap<>(2);
                param.put("useOrgs", orgsList);
                lsp.setCustomParams(param);
                break;
            case "materialsort":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MaterialReductParamSetPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Material groups depend on the header standard, so the lookup is cancelled until
                // a standard is chosen.
                if (materialGroupStandard == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "MaterialReductParamSetPlugin_19", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter groupFilter;
                Set<Long> materGroupSet = getAllGroupByGroupStandard(materialGroupStandard);
                // Sets with fewer than 200000 ids become one "in" filter. Larger sets are built by
                // InFilterHelper with a batch size of 200000.
                if (materGroupSet.size() < 200000) {
                    groupFilter = new QFilter("id", "in", materGroupSet);
                } else {
                    groupFilter = InFilterHelper.getQFilterByBachSize("id", new ArrayList<>(materGroupSet), "in", 200000);
                }
                qFilters.add(groupFilter);
                // Hides groups already used in other rows, in the same way as for materials.
                setF7QFilter(qFilters, "materialsort");

                List<Long> orgList = new ArrayList<>();
                orgList.add(org.getLong("id"));
                //物料
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs",
                        new Object[]{"bd_material", orgList, null, true});
                qFilters.add(serviceResponse);
                Map<String, Object> params = new HashMap<>(2);
                params.put("useOrgs", orgList);
                lsp.setCustomParams(params);
                lsp.setF7ClickByFilter(false);
                break;
            case "prdorg":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MaterialReductParamSetPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Production orgs are limited to the ids that ImportServiceHelper returns for the
                // accounting org and this bill entity.
                qFilters.add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getLong("id"), this.getBillEntityId())));
                break;
            default:
                break;
        }
    }

    /**
     * Collects the materialgroup values of every row that MaterialGroupHelper returns for the
     * standard. The HashSet keeps each group id once, even when many rows share a group.
     */
    private Set<Long> getAllGroupByGroupStandard(DynamicObject groupStandard) {
        Set<Long> groups = new HashSet<>(1024);
        DataSet classifiedMaterialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(groupStandard, null, null);
        for (Row row : classifiedMaterialDataSet) {
            groups.add(row.getLong("materialgroup"));
        }
        return groups;
    }

    private void setF7QFilter(List<QFilter> qFilters, String f7Key) {
        // Gathers the ids held in field f7Key across all entry rows; rows with that field blank
        // are skipped. If no row has a value, no filter is added. For example, rows with materials
        // 11, 12 and a blank row add "id not in {11, 12}".
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entryentity)) {
            return;
        }
        Set<Long> existsSet = new HashSet<>(8);
        entryentity.forEach(r -> {
            DynamicObject matDyn = r.getDynamicObject(f7Key);
            if (matDyn != null) {
                existsSet.add(matDyn.getLong("id"));
            }
        });

        if (existsSet.size() >= 1) {
            qFilters.add(new QFilter("id", "not in", existsSet));
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only bar_save, bar_submit and bar_submitandnew are validated; other toolbar items pass
        // through unchanged.
        String itemKey = evt.getItemKey();
        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
        Integer statusValue = bsp.getBillStatusValue();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
        // The failure prefix reads "save failed" by default and is switched to "submit failed" for
        // the submit items. Every tip below is formatted with it.
        String oper = ResManager.loadKDString("保存失败。", "MaterialReductParamSetPlugin_1", "macc-sca-form", new Object[0]);
        // Falls back to the same default standard id as afterLoadData when the header standard is
        // empty.
        Long materialGroupStandardId = materialGroupStandard == null ? 730148448254487552L : materialGroupStandard.getLong("id");

        if ("bar_submitandnew".equals(itemKey) || "bar_submit".equals(itemKey)) {
            oper = ResManager.loadKDString("提交失败。", "MaterialReductParamSetPlugin_2", "macc-sca-form", new Object[0]);
        }

        if ("bar_save".equals(itemKey) || "bar_submitandnew".equals(itemKey) || "bar_submit".equals(itemKey)) {

            if (org == null || costaccount == null) {
                this.getView().showTipNotification(org == null ? ResManager.loadKDString("请先选择核算组织。", "MaterialReductParamSetPlugin_0", "macc-sca-form", new Object[0])
                        : String.format(ResManager.loadKDString("%s请先选择成本账簿。", "MaterialReductParamSetPlugin_22", "macc-sca-form", new Object[0]), oper));
                evt.setCancel(true);
                return;
            }

            //校验成本账簿下是否维护了成本还原计算维度的实际成本计算方案
            DynamicObject costParam = CostReductHelper.getCostParam((Long) org.getLong("id"), (Long) costaccount.getLong("id"), this.getView().getFormShowParameter().getAppId());
            if (costParam == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s当前成本账簿没有维护实际成本还原计算维度，请先在成本参数-成本核算参数进行维护。", "MaterialReductParamSetPlugin_12", "macc-sca-form", new Object[0]), oper));
                evt.setCancel(true);
                return;
            }

            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // A bill with no entry rows at all is rejected before any database lookups.
            if (CadEmptyUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s参数设置不能为空。", "MaterialReductParamSetPlugin_13", "macc-sca-form", new Object[0]), oper));
                evt.setCancel(true);
                return;
            }

            if (costaccount != null) {
                // Searches enabled sca_matreductset records for the same cost account. When a
                // production org is chosen, the search is narrowed to records of that org. A match
                // blocks the save only when the bill status value is 0.
                QFilter qFilter = new QFilter("costaccount", "=", costaccount.getLong("id"));
                qFilter.and("enable", "=", "1");
                DynamicObject prdorg = (DynamicObject) this.getModel().getValue("prdorg");
                boolean exists;
                String prdOrgName = "";
                QFilter prdOrgFilter = null;
                if (prdorg != null) {
                    //只校验生产组织
                    prdOrgName = prdorg.getString("name");
                    prdOrgFilter = new QFilter("prdorg", "=", prdorg.getLong("id"));
                }
                prdOrgFilter = prdOrgFilter == null ? qFilter : prdOrgFilter.and(qFilter);
                exists = QueryServiceHelper.exists("sca_matreductset", prdOrgFilter.toArray());
                if (exists && statusValue == 0) {
                    String tipMsg = prdorg != null ?
                            String.format(ResManager.loadKDString("“%1$s”当前成本账簿下生产组织“%2$s”已经设置了物料还原参数。",
                                    "MaterialReductParamSetPlugin_14",
                                    "macc-sca-form", new Object[0]),
                                    oper, prdOrgName) :
                            String.format(ResManager.loadKDString("%s当前成本账簿已经设置了物料还原参数。", "MaterialReductParamSetPlugin_15", "macc-sca-form", new Object[0]), oper);
                    this.getView().showTipNotification(tipMsg);
                    evt.setCancel(true);
                    return;
                } else {
                    if (prdorg != null) {
                        // With a production org chosen, another enabled record of the same cost
                        // account that uses a different material group standard also blocks
                        // saving. This keeps one standard per cost account.
                        exists = QueryServiceHelper.exists("sca_matreductset", qFilter.and("materialgroupstandard", "!=", materialGroupStandardId).toArray());
                        if (exists) {
                            String tipMsg = String.format(ResManager.loadKDString("%s同一核算组织和成本账簿下只能设置一种物料分类标准。", "MaterialReductParamSetPlugin_21", "macc-sca-form", new Object[0]), oper);
                            this.getView().showTipNotification(tipMsg);
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }
            String number = String.valueOf(this.getModel().getValue("number"));
            if (number != null) {
                // A blank or whitespace-only bill number is rejected. A non-blank number is then
                // checked against existing records, again only when the status value is 0.
                if (number.trim().length() == 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s请按要求填写“单据编号”。", "MaterialReductParamSetPlugin_16", "macc-sca-form", new Object[0]), oper));
                    evt.setCancel(true);
                    return;
                }

                //判断单据编号是否重复
                QFilter qFilter = new QFilter("number", "=", number);
                boolean exists = QueryServiceHelper.exists("sca_matreductset", qFilter.toArray());
                if (exists && statusValue == 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s编码已存在。", "MaterialReductParamSetPlugin_17", "macc-sca-form", new Object[0]), oper));
                    evt.setCancel(true);
                    return;
                }
            }

            //校验参数设置物料、物料分类是否为空
            DynamicObject dyn;
            DynamicObject materialsort;
            DynamicObject material;
            String reductparaset;

            // Walks rows from last to first, so removing row i does not shift rows that are still
            // to be visited. A row with neither material nor group is removed when its
            // reductparaset is empty. If reductparaset is filled, the row is reported by its
            // 1-based number. For example, three rows where index 2 is fully blank leaves two
            // rows.
            for (int i = entryentity.size() - 1; i >= 0; i--) {
                dyn = entryentity.get(i);
                material = dyn.getDynamicObject("material");
                materialsort = dyn.getDynamicObject("materialsort");
                reductparaset = dyn.getString("reductparaset");
                if (material == null && materialsort == null) {
                    if (!StringUtils.isEmpty(reductparaset)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s第%2$s行物料和物料分类全部为空，请至少维护一项。", "MaterialReductParamSetPlugin_18", "macc-sca-form", new Object[0]), oper, i + 1));
                        evt.setCancel(true);
                        break;
                    }
                    entryentity.remove(dyn);
                }
            }
            // If every row was blank and removed above, the bill is refused as having no parameter
            // settings.
            if (entryentity.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s参数设置不能为空。", "MaterialReductParamSetPlugin_13", "macc-sca-form", new Object[0]), oper));
                evt.setCancel(true);
                return;
            }

            // Each row's material group must belong to the header standard, or to the default one.
            // The first mismatch is reported by its 1-based row number.
            for (int i = 0; i < entryentity.size(); i++) {
                dyn = entryentity.get(i);
                DynamicObject materialSort = dyn.getDynamicObject("materialsort");
                if (materialSort != null) {
                    if (!materialGroupStandardId.equals(materialSort.getLong("standard.id"))) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s第%2$s行物料分类与物料分类标准不匹配。", "MaterialReductParamSetPlugin_20", "macc-sca-form", new Object[0]), oper, i + 1));
                        evt.setCancel(true);
                        return;
                    }
                }
            }


            // Refreshes the entry grid so rows removed during validation disappear from the view
            // before the operation runs.
            this.getView().updateView("entryentity");

            return;
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        // Only the first change entry is read, so its row index decides which row is updated.
        int rowIndex = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        switch (key) {
            // Keeps material and material group exclusive within a row. Filling one disables the
            // other in the same row, and clearing it enables the other again.
            case "material":
                if (newValue != null) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"materialsort"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"materialsort"});
                }
                break;
            case "materialsort":
                if (newValue != null) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"material"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"material"});
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reapplies the row exclusivity for loaded data, because propertyChanged fires only on
        // edits. An empty entry returns early, so production org visibility is left unchanged
        // then.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entryentity)) {
            return;
        }

        setPrdOrgVisible(this.getModel().getDataEntity().getDynamicObject("org"), this.getModel().getDataEntity().getDynamicObject("costaccount"));

        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject row = entryentity.get(i);
            DynamicObject material = row.getDynamicObject("material");
            DynamicObject materialsort = row.getDynamicObject("materialsort");
            if (material != null) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"materialsort"});
            } else {
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"materialsort"});
            }
            if (materialsort != null) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"material"});
            } else {
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"material"});
            }
        }
    }

    /**
     * Leaves the field untouched when the org, the cost account or the cost parameter is missing.
     */
    private void setPrdOrgVisible(DynamicObject org, DynamicObject costaccount) {
        if (org == null || costaccount == null) {
            return;
        }
        BasedataEdit prdorg = this.getControl("prdorg");
        DynamicObject costParam = CostReductHelper.getCostParam((Long) org.getLong("id"), (Long) costaccount.getLong("id"), this.getView().getFormShowParameter().getAppId());
        if (costParam == null) {
            return;
        }
        String restoredimension = costParam.getString("restoredimension");
        // Shows prdorg and makes it required when the restore dimension equals
        // RESTOREDIMENSION_ORGANDMANUORG's value. Otherwise it is cleared, hidden and made
        // optional, so the hidden field cannot carry a stale production org into the saved bill.
        if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(restoredimension)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"prdorg"});
            prdorg.setMustInput(true);
        } else {
            this.getModel().setValue("prdorg", null);
            this.getView().setVisible(Boolean.FALSE, new String[]{"prdorg"});
            prdorg.setMustInput(false);
        }
    }
}
