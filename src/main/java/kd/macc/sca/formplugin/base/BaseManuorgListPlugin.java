/*
 * Hides the manufacturing-organization filter fields and list columns of a list view when the
 * accounting organization chosen in the filter is not set up for multiple factories and the
 * background parameter for showing them is not "1". The chosen organization id is kept as a string
 * in the page cache under changeManuorgFlag. filterContainerInit fills it with a default,
 * filterContainerSearchClick replaces it with the filtered value, and both a search click and a
 * "refresh" operation rerun the column setup with isDeleteFlag raised so columns are hidden or
 * restored. Subclasses can switch the behaviour off through getIsEnableManuorgHidden or change the
 * organization field prefix through getOrgFileName.
 */
package kd.macc.sca.formplugin.base;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;

public abstract class BaseManuorgListPlugin extends PermissionListPlugin {


    protected static final Log logger = LogFactory.getLog(BaseManuorgListPlugin.class);
    /**
     * Kept from the last filterContainerInit call so filterContainerSearchClick can run the filter
     * setup again with the same arguments.
     */
    protected FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Kept from the last beforeCreateListColumns call so a search click or a "refresh" operation
     * can rebuild the columns without a new framework event.
     */
    private BeforeCreateListColumnsArgs beforeCreateListColumnsArgs = null;
    protected String ORG_FIELD = "org";
    protected String MANUORG_FIELD = "manuorg";
    /**
     * Page-cache key under which the chosen organization id is stored as a string, with "0" when
     * no organization applies.
     */
    private static String changeManuorgFlag = "changeManuorgFlag";
    /**
     * Columns returned by the first hide, used to put the manufacturing-organization columns back
     * once an organization with multiple factories is chosen.
     */
    private List<IListColumn> iListColumns = null;
    /**
     * True only while a search click or refresh reruns the setup methods. It makes
     * filterContainerInit drop the manufacturing-organization fields again and lets
     * beforeCreateListColumns take its hide or restore branches.
     */
    private Boolean isDeleteFlag = false;

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Filter fields whose names start with "period" offer only periods that are not adjustment
        // periods.
        if (fieldName.startsWith("period")) {
            args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        if (!this.getIsEnableManuorgHidden()) {
            return;
        }
        this.filterContainerInitArgs = args;
        boolean fmFlag = false;
        // The value under "fm" is compared with the filter mode recorded on the previous call. A
        // change sets fmFlag, so the manufacturing-organization fields are removed again for the
        // new mode.
        String currentFilterMode = this.getPageCache().get("fm");
        String filterMode = this.getPageCache().get("filterMode");
        if (StringUtils.isEmpty(filterMode)) {
            this.getPageCache().put("filterMode", currentFilterMode);
        } else if (!currentFilterMode.equals(filterMode)) {
            fmFlag = true;
            this.getPageCache().put("filterMode", currentFilterMode);
        }
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // Read on each pass because an earlier pass of this loop may have cached a default
            // organization.
            String orgId = getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // When no organization is cached, a default is picked for the first organization
            // field. With no combo items it is "0". Otherwise it is the "org" custom parameter if
            // one was passed, and the first combo item if not. For example, items 101 and 205 with
            // no parameter give "101".
            if(fieldName.startsWith(String.format("%s.",getOrgFileName()))  && CadEmptyUtils.isEmpty(orgId)){
                List<ComboItem> comboItem = getORGComboItemList();
                String defOrg = null;
                if(CadEmptyUtils.isEmpty(comboItem)){
                    defOrg = "0";
                }else {
                    String pageOrg = getCustomParam("org");
                    if(!CadEmptyUtils.isEmpty(pageOrg)){
                        defOrg = pageOrg;
                    }else {
                        defOrg = comboItem.get(0).getValue();
                    }
                }
                orgId = defOrg;
                this.putOrgCache(orgId);
            }
            // In the "pct" app these fields are always removed. Elsewhere they are removed when an
            // organization is cached and it lacks multiple factories, but only on the first init,
            // on a rerun, or after a filter-mode change.
            if (fieldName.startsWith("manuorg.") || fieldName.equals("costobject.manuorg.number") || fieldName.equals("costobject.manuorg.name")) {
                if ("pct".equals(this.getView().getFormShowParameter().getAppId())) {
                    iterator.remove();
                    continue;
                }
                String useOrg = this.getPageCache().get(changeManuorgFlag);
                if (StringUtils.isNotBlank(useOrg) && (this.getPageCache().get("flag") == null || isDeleteFlag || fmFlag) && !OrgHelper.isOrgEnableMultiFactory(Long.valueOf(useOrg))) {
                    // 隐藏生产组织
                    iterator.remove();
                }
            }
        }
        // Marks that the first init has run, so later plain inits keep the
        // manufacturing-organization fields.
        this.getPageCache().put("flag", "notnull");
    }
    /**
     * Returns null when the parameter is missing, blank, or when reading it throws; the exception
     * is logged.
     */
    protected String getCustomParam(String key) {
        try {
            Object pageOrg = this.getView().getFormShowParameter().getCustomParam(key);
            if(pageOrg == null || CadEmptyUtils.isEmpty(pageOrg.toString())){
                return null;
            }else {
                return String.valueOf(pageOrg);
            }
        }catch (Exception ex){
            logger.error("转换报错：", ex);
        }
        return null;
    }

    /**
     * Hook returning true here; when false, every manufacturing-organization handler in this class
     * returns at once.
     */
    protected Boolean getIsEnableManuorgHidden() {
        return true;
    }
    /**
     * Prefix for the organization filter field. With "org", filter columns starting with "org."
     * get the default organization and the search value under "org.id" is cached.
     */
    protected String getOrgFileName(){
        return "org";
    }

    private String getOrgCache() {
        return this.getPageCache().get(changeManuorgFlag);
    }

    private void putOrgCache(String vals) {
        this.getPageCache().put(changeManuorgFlag, vals);
    }

    /**
     * Organization choices offered for this list's entity and app, taken from OrgHelper.
     */
    private List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        if (!this.getIsEnableManuorgHidden()) {
            return;
        }
        // Looks for the custom filter entry whose first FieldName is "<prefix>.id" and caches its
        // first value, or "0" when it has none. The columns are then rebuilt before the filter
        // init runs, both with isDeleteFlag raised.
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        Iterator<Map<String, List<Object>>> iterator = customfilter.iterator();
        while (iterator.hasNext()) {
            Map<String, List<Object>> map = iterator.next();
            List<Object> names = map.get("FieldName");
            if (String.format("%s.id",getOrgFileName()).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if(CadEmptyUtils.isEmpty(vals)){
                    this.putOrgCache("0");
                }else {
                    this.putOrgCache(String.valueOf(vals.get(0)));
                }

                isDeleteFlag = true;
                if (beforeCreateListColumnsArgs != null) {
                    beforeCreateListColumns(beforeCreateListColumnsArgs);
                }
                filterContainerInit(this.filterContainerInitArgs);
                isDeleteFlag = false;

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!this.getIsEnableManuorgHidden()) {
            return;
        }
        // Only the "refresh" operation reruns the column setup; the filter fields are left as they
        // are.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 刷新
        if ("refresh".equals(operateKey)) {
            isDeleteFlag = true;
            if (beforeCreateListColumnsArgs != null) {
                beforeCreateListColumns(beforeCreateListColumnsArgs);
            }
            isDeleteFlag = false;


        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (!this.getIsEnableManuorgHidden()) {
            return;
        }
        this.beforeCreateListColumnsArgs = args;
        // With no cached organization nothing is hidden or restored.
        String orgId = getOrgCache();
        if (CadEmptyUtils.isEmpty(orgId)) {
            return;
        }

        // In the "pct" app the organization is treated as single-factory. Elsewhere it counts as
        // multi-factory if it, or any organization from GroupCostHelper.getGroupCropOrgIds, has
        // multiple factories enabled. For example, organization 7 without the setting, whose group
        // list holds 12 with it, counts as multi-factory.
        boolean orgEnableMultiFactory = false;
        if (!"pct".equals(this.getView().getFormShowParameter().getAppId())) {
            orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));
            boolean isEnableGroupOrg = false;
            if(!orgEnableMultiFactory){
                List<Long> groupOrgIds = GroupCostHelper.getGroupCropOrgIds(Long.valueOf(orgId));
                for (Long groupOrgId: groupOrgIds){
                    if(OrgHelper.isOrgEnableMultiFactory(groupOrgId)){
                        isEnableGroupOrg = true;
                        break;
                    }
                }
                orgEnableMultiFactory = isEnableGroupOrg;
            }
        }
        // The background parameter defaults to "0". Only "1" forces the columns to stay visible.
        String showManuorg = CadBgParamUtils.getCadBgParamForString(BgParamEnum.IS_SHOW_MANUORG.getKey(), "0");
        boolean isShowManuorg = "1".equals(showManuorg);
        boolean isHideManuOrg = !orgEnableMultiFactory && !isShowManuorg;
        if (isHideManuOrg) {
            List<IListColumn> columns = ListViewUtils.hiddenListColumn(args, Sets.newHashSet("manuorg.number", "manuorg.name", "prdorg.number", "prdorg.name", "costobject.manuorg.number", "costobject.manuorg.name"));
            // Only the columns from before the first hide are kept: a rerun while hidden would
            // otherwise keep the hidden ones and leave nothing to restore.
            if (!"N".equals(this.getPageCache().get("notHidden"))) {
                iListColumns = columns;
            }
            this.getPageCache().put("notHidden", "N");
        }

        // Rerun branches. A hiding organization hides the columns again and keeps "notHidden" at
        // "N". A multi-factory organization restores the saved columns if they were hidden and
        // clears the marker. For example, org A hides the columns and sets "N"; a search for
        // multi-factory org B restores iListColumns and sets "notHidden" to "".
        if (isDeleteFlag && isHideManuOrg) {
            ListViewUtils.hiddenListColumn(args, Sets.newHashSet("manuorg.number", "manuorg.name", "prdorg.number", "prdorg.name", "costobject.manuorg.number", "costobject.manuorg.name"));
            this.getPageCache().put("notHidden", "N");
        } else if (isDeleteFlag && orgEnableMultiFactory && "N".equals(this.getPageCache().get("notHidden"))) {
            if (iListColumns != null) {
                args.setListColumns(iListColumns);
            }
            this.getPageCache().put("notHidden", "");
        } else if (isDeleteFlag) {
            this.getPageCache().put("notHidden", "");
        }


    }

}
