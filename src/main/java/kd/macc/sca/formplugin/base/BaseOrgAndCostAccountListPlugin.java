/*
 * Keeps a list page's filter panel consistent across dependent fields: accounting org, cost
 * account, period, production org and cost center, where each field's choices depend on the ones
 * before it. Current selections live in the page cache. The org is stored as a JSON list and the
 * others as plain strings. filterContainerInit rebuilds combo items and defaults from the cache,
 * filterContainerSearchClick writes submitted values back and reruns init for the dependent
 * columns, filterContainerBeforeF7Select turns the cache into lookup QFilters, and beforeShowBill
 * forwards it to opened bills. putOrgCache removes the cached cost account, so the org must be
 * written before the cost account is resolved again.
 */
package kd.macc.sca.formplugin.base;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CollectRangeHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;

/**
 * 包含组织字段、成本账簿字段的列表过滤插件基类
 */
public abstract class BaseOrgAndCostAccountListPlugin extends BaseListPlugin {

    /**
     * Shared with subclasses; records reflection failures in dealSelectVal, period lookup errors
     * and failed cost account assignment in afterBindData.
     */
    protected static final Log logger = LogFactory.getLog(BaseOrgAndCostAccountListPlugin.class);

    /**
     * When true, resetCostAccount still works out a default but then replaces it with "", so the
     * column starts blank and the cache key "costaccount" holds "".
     */
    protected Boolean isCostAccountDef = false;// 成本账簿是否没有默认值
    /**
     * When false, resetOrg hands off to resetOrgNoPerm, and the org branch of
     * filterContainerBeforeF7Select returns from the whole handler without adding any permission
     * filter.
     */
    private boolean orgNeedPerm = true;
    /**
     * Saved so filterContainerSearchClick can rerun filterContainerInit and initClickEvent on the
     * same columns after a search.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * Set only by initClickEvent: true when the org column's current selection differs from the
     * first cached org id; read on search to drop filters that depended on the old org.
     */
    private volatile boolean orgClick = false;
    /**
     * Period items last built by resetPeriod; setPeriodValue checks a submitted period against
     * them.
     */
    private List<ComboItem> comboItems;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        this.filterContainerInitArgs = args;
        // initClickEvent must run before the init below, because resetOrg rewrites the cached org
        // through putOrgCache, and the comparison needs the previous value.
        initClickEvent(args);
        this.filterContainerInit(args, null);
    }

    /**
     * A subclass calls this before the filter panel initialises, so that resetOrg and the org F7
     * branch use the no-permission path.
     */
    protected void setOrgNeedPerm(boolean orgNeedPerm) {
        this.orgNeedPerm = orgNeedPerm;
    }

    /**
     * initName null resets every supported column; a non-empty initName limits the pass to columns
     * whose field name contains it as a substring, e.g. "period" rebuilds only columns whose name
     * includes "period" after the cost account changes.
     */
    private void filterContainerInit(FilterContainerInitArgs args, String initName) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup lists keep the columns as configured; neither the saved args nor the cache are
        // touched.
        if (listShowParameter.isLookUp()) {
            return;
        }
        this.filterContainerInitArgs = args;
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // Read again for each column because resetOrg can write a new org list into the cache
            // partway through the loop, and later columns such as cost account must see it.
            List<Object> orgIdList = getOrgCache();

            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) {
                continue;
            }
            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                this.resetOrg(commonFilterColumn, orgIdList);
            }
            if (fieldName.startsWith(String.format("%s.", COSTACCOUNT_FIELD))) {
                this.resetCostAccount(commonFilterColumn, orgIdList);
            }
            if (fieldName.startsWith("period.")) {
                // The period column takes its choices from the cost account cached under
                // COSTACCOUNT_FIELD, so a cost account column processed earlier in this loop
                // affects it.
                String costAccoutId = getPageCache().get(COSTACCOUNT_FIELD);
                this.resetPeriod(commonFilterColumn, costAccoutId);
            }
            // 设置生产工厂默认值
            if (fieldName.startsWith(String.format("%s.", MANUORG_FIELD))
                || fieldName.startsWith("costobject.manuorg.")) {
                this.resetManuorg(commonFilterColumn, orgIdList);
            }
            if (fieldName.startsWith(String.format("%s.", COSTCENTER_FIELD))) {
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                String manuOrgCache = getPageCache().get(MANUORG_FIELD);
                // A single space replaces a missing manuorg or org, so the helper always receives
                // a non-null id string.
                String manuOrgId = manuOrgCache == null || CadEmptyUtils.isEmpty(manuOrgCache) ? " " : manuOrgCache;
                List<ComboItem> comboItems = this.getCostCenterComboItemListByManuOrg(
                        orgIdList == null || CadEmptyUtils.isEmpty(orgIdList) ? " " : orgIdList.get(0).toString(),
                        manuOrgId);
                // With no cost centers found, the column keeps the empty item list produced by
                // clear() above, and neither its default nor the cache is changed.
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                    // 成本中心不设默认值
                    String defVal = "";
                    commonFilterColumn.setDefaultValue(defVal);
                    getPageCache().put(COSTCENTER_FIELD, defVal);
                }
            }

        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The branches below are independent ifs, so one field name can receive filters from more
        // than one branch.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 成本中心字段标签
        if (fieldName.startsWith(COSTCENTER_FIELD)) {
            // Matches any field name starting with COSTCENTER_FIELD, with no dot required.
            QFilter filter = null;
            String orgId = getPageCache().get(ORG_FIELD);
            // The org cache holds a JSON array of ids; it is parsed before the empty check below.
            List<String> orgIdList = SerializationUtils.fromJsonString(orgId, List.class);
            // With no usable org, candidate accounting orgs are the user's permitted orgs narrowed
            // by OrgUnitServiceHelper.filterOrgDuty with duty "10".
            if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
                // orgId为空或者为"0":取用户有权限的组织来查询
                List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId())
                    .getHasPermOrgs();

                List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
                filter = new QFilter("accountorg", "in", orgIds);

            } else {
                // Holds the cached production org when present, otherwise stays empty; the same
                // list is passed for each org.
                List<Long> manuOrgList = new ArrayList<>();
                String manuOrgId = getPageCache().get(MANUORG_FIELD);
                if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                    manuOrgList.add(Long.parseLong(manuOrgId));
                }
                // The per-org cost center filters are OR'ed, so a cost center belonging to any
                // selected org qualifies.
                for (String org : orgIdList) {
                    if (filter == null) {
                        filter = CostCenterHelper.getCostCenterFilter(Long.parseLong(org), manuOrgList,
                            getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    } else {
                        filter = filter.or(CostCenterHelper.getCostCenterFilter(Long.parseLong(org), manuOrgList,
                            getView().getFormShowParameter().getAppId(), this.getBillEntityId()));
                    }
                }
            }

            String entityId = this.getBillEntityId();
            // Adds an orgduty restriction by entity: sca_workqtycollec needs 5, aca_matusecollect
            // excludes 5, the listed exceptions add nothing, and every other entity needs 4.
            if ("sca_workqtycollec".equals(entityId)) {
                filter.and("orgduty", "=", 5L);
            } else if ("aca_matusecollect".equals(entityId)) {
                filter.and("orgduty", "!=", 5L);
            } else if ("sca_mfgfeeallocstdnew".equals(entityId) || "sca_diycostdriver".equals(entityId) || ("pct"
                .equals(this.getAppId()) && "sca_overheadallotcost".equals(entityId))) {
                // 这些单据不按组织职能过滤
            } else {
                filter.and("orgduty", "=", 4L);
            }
            args.getQfilters().add(filter);
        }
        if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
            if (!this.orgNeedPerm) {
                return;
            }
            // 有权限的核算组织
            List<ComboItem> acctOrgs = getORGComboItemList();
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                args.getQfilters().add(QFilter.of("1=0"));
            }

        }
        if (fieldName.startsWith("costaccount")) {
            // Cost accounts depend on the first cached org only; with no cached org the lookup is
            // emptied with "1=0".
            List<Object> orgIdList = getOrgCache();
            if (!CadEmptyUtils.isEmpty(orgIdList)) {
                Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
                if (!CadEmptyUtils.isEmpty(orgId)) {
                    getCostAccountIdsFilter(args, orgId);
                } else {
                    args.getQfilters().add(QFilter.of("1=0"));
                }
            } else {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        }
        // manuorg 生产工厂:按用户有权限的、与核算组织关联的工厂过滤
        if (fieldName.startsWith("manuorg.") || fieldName.startsWith("costobject.manuorg.")) {
            // Limits production orgs to those the user may use under the first cached org. When
            // there are none, only id 0 is left in the filter; when there is no cached org, "1=0"
            // empties the lookup.
            List<Object> orgIdList = getOrgCache();
            if (!CadEmptyUtils.isEmpty(orgIdList)) {
                Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
                if (!CadEmptyUtils.isEmpty(orgId)) {
                    List<Long> filterManuOrg = new ArrayList<>();
                    List<Long> userHasPermProOrgsByAccOrg =
                        ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, this.getBillEntityId(),
                            AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        filterManuOrg.addAll(userHasPermProOrgsByAccOrg);
                    } else {
                        // 没有有权限的工厂时只保留id为0的条件
                        filterManuOrg.add(0L);
                    }
                    args.getQfilters().add(new QFilter("id", "in", filterManuOrg));
                }
            } else {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        }
        // 起始期间过滤条件:排除调整期
        if (fieldName.startsWith("startperiod.")) {
            args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
        }
        // Periods depend on the cost account: each period must have an id of at least the
        // account's start period and share its calendar policy's period type; with no cost account
        // the lookup is emptied.
        if (fieldName.startsWith("period.")) {
            // 期间过滤
            String beforeCostAccount = getPageCache().get("beforeCostAccount");
            String costAccoutId;
            if (StringUtils.isNotEmpty(beforeCostAccount)) {
                costAccoutId = beforeCostAccount;
            } else {
                costAccoutId = getPageCache().get("costaccount");
            }
            if (!CadEmptyUtils.isEmpty(costAccoutId)) {
                DynamicObject sysCtrlEntity = getPeriodSetDynamicObject(Long.valueOf(costAccoutId));
                if (sysCtrlEntity != null) {
                    Long startPeriod = sysCtrlEntity.getLong("startperiod");
                    QFilter idQf = new QFilter("id", ">=", startPeriod);
                    idQf.and("periodtype", "=", sysCtrlEntity.getLong("periodtype"));
                    args.getQfilters().add(idQf);
                }
            } else {
                args.getQfilters().add(QFilter.of("1=0"));
            }

        }

    }

    /**
     * Overridable hook; restricts the cost account lookup to the accounts that StartCostHelper
     * reports as enabled for the org and the app number from AppIdHelper.
     */
    protected void getCostAccountIdsFilter(BeforeFilterF7SelectEvent args, Long orgId) {
        if (!CadEmptyUtils.isEmpty(orgId)) {
            QFilter enabledCostAccountIdsFilter = StartCostHelper
                .getEnabledCostAccountIdsFilter(orgId, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            args.getQfilters().add(enabledCostAccountIdsFilter);
        }
    }

    /**
     * Returns the first cal_sysctrlentity row with an entry for this cost account, with entry
     * fields aliased as startperiod, currentperiod and periodtype; queryOne gives null when none
     * match.
     */
    private DynamicObject getPeriodSetDynamicObject(Long costaccountId) {
        QFilter costaccountFilter = new QFilter("entry.costaccount", "=", costaccountId);
        return QueryServiceHelper.queryOne("cal_sysctrlentity",
            "id,entry.startperiod startperiod,entry.currentperiod currentperiod,entry.calpolicy.periodtype periodtype",
            new QFilter[] {costaccountFilter});
    }

    /**
     * For org columns, reads the selection through ClickEventHelper.getSelectValue and compares
     * its first value with the first cached org id. orgClick is left as it was when no org is
     * cached or no org column exists.
     */
    private void initClickEvent(FilterContainerInitArgs args) {

        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> filterColumnIterator = filterColumns.iterator();
        String org = getPageCache().get(ORG_FIELD);
        while (filterColumnIterator.hasNext()) {
            FilterColumn filterColumn = filterColumnIterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            Object defaultValue = "";
            if (selNotNull) {
                defaultValue = selectValue.get(0);
                // Converted to a string so it compares equal to the string id parsed from the
                // cache; a missing or null selection becomes "", which sets orgClick to true
                // whenever an org is cached.
                defaultValue = defaultValue != null ? defaultValue.toString() : "";

            }

            // 核算组织
            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                if (org != null && !"".equals(org)) {
                    List<String> list = (List) SerializationUtils.fromJsonString(org, List.class);
                    String oldOrgId = list.get(0);
                    if (!defaultValue.equals(oldOrgId)) {
                        orgClick = true;
                    } else {
                        orgClick = false;
                    }
                }
            }
        }
    }

    /*
     * 重置生产工厂
     */
    public void resetManuorg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // Always clears the items first. With an org, it lists the permitted production orgs of
        // the first org id, then sets an empty default and cache value so no factory is
        // preselected. With no org or no items, the column stays empty.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if (!CollectionUtils.isEmpty(orgIdList)) {
            Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
            List<ComboItem> comboItems =
                ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(), this.getAppId());

            if (!CollectionUtils.isEmpty(comboItems)) {
                commonFilterColumn.setComboItems(comboItems);
                String defVal = "";
                commonFilterColumn.setDefaultValue(defVal);
                getPageCache().put("manuorg", defVal);

            }
        }
    }

    /**
     * 重置核算组织
     *
     * @param commonFilterColumn
     * @param orgIdList
     */
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // resetOrgNoPerm takes over when permission checks are off; it keeps the existing column
        // items instead of querying permitted orgs.
        if (!this.orgNeedPerm) {
            this.resetOrgNoPerm(commonFilterColumn, orgIdList);
            return;
        }
        String defOrgId;
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();

        // 有权限的核算组织
        List<ComboItem> acctOrgs = getORGComboItemList();

        // With no permitted org, the column gets default "0" and no items, and the org cache is
        // left unchanged.
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            commonFilterColumn.setDefaultValue("0");
            commonFilterColumn.setComboItems(new ArrayList<>(0));
            return;
        }
        ComboItem item = acctOrgs.get(0);
        commonFilterColumn.setComboItems(acctOrgs);
        // Default precedence: a non-empty orgIdList passed in wins, then the "org" custom
        // parameter, then the first permitted org. Example: items [1001, 1002], no parameter and
        // nothing cached gives default list ["1001"].
        defOrgId = getCustomParam("org");
        defOrgId = StringUtils.isEmpty(defOrgId) ? item.getValue() : defOrgId;
        orgIdList = CadEmptyUtils.isEmpty(orgIdList) ? Collections.singletonList(defOrgId) : orgIdList;
        commonFilterColumn.setDefaultValues(orgIdList);
        // Read before putOrgCache removes it; the loop below writes it back only if it is still
        // among the new org's cost accounts. Example: cached "55" but the new org's accounts are
        // [61, 62], so the key stays removed and resetCostAccount later picks 61.
        String costaccount = getPageCache().get("costaccount");

        this.putOrgCache(orgIdList);

        if (!CadEmptyUtils.isEmpty(costaccount)) {
            List<ComboItem> accountItems = this.getCostAccountComboItemListBy(orgIdList);
            for (ComboItem cbitem : accountItems) {
                if (cbitem.getValue().equals(costaccount)) {
                    this.getPageCache().put("costaccount", costaccount);
                    break;
                }
            }
        }
    }

    /**
     * 重置核算组织(不校验权限),当前组织排在首位
     *
     * @param commonFilterColumn
     * @param orgIdList
     */
    protected void resetOrgNoPerm(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // Moves the item whose value equals the request context's current org id to the front, so
        // that org becomes the fallback default when neither a custom parameter nor a cached org
        // supplies one.
        String defOrgId;
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        // With no configured items, the default is "0" and the cache is not written.
        if (CadEmptyUtils.isEmpty(listcomitem)) {
            commonFilterColumn.setDefaultValue("0");
            return;
        }
        Long orgId = RequestContext.get().getOrgId();
        ComboItem defcomb = null;
        for (ComboItem comb : listcomitem) {
            if (comb.getValue().equals(String.valueOf(orgId))) {
                defcomb = comb;
                break;
            }
        }
        if (defcomb != null) {
            // Removing and reinserting at index 0 requires the column's item list to be mutable.
            listcomitem.remove(defcomb);
            listcomitem.add(0, defcomb);
        }

        List<ComboItem> acctOrgs = listcomitem;
        commonFilterColumn.setComboItems(acctOrgs);
        ComboItem item = acctOrgs.get(0);
        defOrgId = getCustomParam("org");
        defOrgId = StringUtils.isEmpty(defOrgId) ? item.getValue() : defOrgId;
        orgIdList = CadEmptyUtils.isEmpty(orgIdList) ? Collections.singletonList(defOrgId) : orgIdList;
        commonFilterColumn.setDefaultValues(orgIdList);
        // Same cost account restore as in resetOrg: read before putOrgCache clears it, and written
        // back only if still offered.
        String costaccount = getPageCache().get("costaccount");

        this.putOrgCache(orgIdList);

        if (!CadEmptyUtils.isEmpty(costaccount)) {
            List<ComboItem> accountItems = this.getCostAccountComboItemListBy(orgIdList);
            for (ComboItem cbitem : accountItems) {
                if (cbitem.getValue().equals(costaccount)) {
                    this.getPageCache().put("costaccount", costaccount);
                    break;
                }
            }
        }
    }

    /**
     * 重置成本账簿
     *
     * @param commonFilterColumn
     * @param orgIdList
     */
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // Default precedence: the "costaccount" custom parameter as given (not checked against the
        // items), then the cached account if it is among the items, then the first item;
        // isCostAccountDef then forces "". Example: items [11, 12], cache "12", no parameter gives
        // 12.
        String defVal;
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        // Without an org, the column is left with its cleared items and the cache is not touched.
        if (!CollectionUtils.isEmpty(orgIdList)) {
            List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIdList);
            // No cost account for these orgs: default "0", and the cached value is left as is.
            if (CollectionUtils.isEmpty(comboItems)) {
                commonFilterColumn.setDefaultValue("0");
                return;
            }
            commonFilterColumn.setComboItems(comboItems);
            ComboItem item = comboItems.get(0);

            defVal = getCustomParam("costaccount");
            if (!CadEmptyUtils.isEmpty(defVal)) {
                // 使用自定义参数传入的成本账簿
            } else { // costaccount
                String costaccount = this.getPageCache().get("costaccount");
                for (ComboItem cbitem : comboItems) {
                    if (cbitem.getValue().equals(costaccount)) {
                        defVal = costaccount;
                        break;
                    }
                }
                if (CadEmptyUtils.isEmpty(defVal)) { // 如果还是空
                    defVal = item.getValue();
                }
            }

            // 成本账簿不设默认值
            if (this.isCostAccountDef) {
                defVal = "";
            }
            commonFilterColumn.setDefaultValue(defVal);
            getPageCache().put("costaccount", defVal);
        }
    }

    /**
     * A blank id becomes 0 before the lookup. The resulting items are also kept in the comboItems
     * field, so setPeriodValue later blanks a submitted period when the list is empty.
     */
    protected void resetPeriod(CommonFilterColumn commonFilterColumn, String costAccoutId) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        Long costAccout = 0L;
        if (StringUtils.isNotEmpty(costAccoutId)) {
            costAccout = Long.parseLong(costAccoutId);
        }

        this.comboItems = getPeriodComboItemsByLast(costAccout);
        if (CollectionUtils.isEmpty(comboItems)) {
            commonFilterColumn.setDefaultValue("");
            return;
        }
        // Runs before setComboItems so that a period the user already chose, appended by
        // dealSelectVal, is included in the column's choices.
        this.dealSelectVal(comboItems, commonFilterColumn);
        commonFilterColumn.setComboItems(comboItems);
        // The first item becomes both the default and the cached period; a chosen period appended
        // by dealSelectVal goes at the end, so it never becomes the default.
        commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
        this.getPageCache().put("period", comboItems.get(0).getValue());

    }

    private void dealSelectVal(List<ComboItem> listcomitem, CommonFilterColumn commonFilterColumn) {
        // Lists with fewer than three items are returned unchanged.
        if (listcomitem.size() < 3) {
            return;
        }

        Map<String, List<Object>> valuemap = null;
        try {
            // The column's current selection is held in a non-public "commonFilters" map keyed by
            // field name and is read by reflection; if that fails the error is logged and the
            // method returns below because the map is null.
            Field field = ReflectionUtils.findField(commonFilterColumn.getClass(), "commonFilters");
            AccessibleObject.setAccessible(new AccessibleObject[] {field}, Boolean.TRUE.booleanValue());
            valuemap = (Map<String, List<Object>>)field.get(commonFilterColumn);
        } catch (Exception e) {
            logger.error("反射获取属性失败", e);
        }
        if (valuemap == null || !valuemap.containsKey(commonFilterColumn.getFieldName())) {
            return;
        }
        List<Object> obj = valuemap.get(commonFilterColumn.getFieldName());
        if (CadEmptyUtils.isEmpty(obj) || obj.get(0) == null) {
            return;
        }

        try {
            // If the first selected value, read as a period id, is not among the items, the
            // bd_period record is loaded from cache and appended with its name and id so the
            // selection stays valid; parse or load errors are only logged.
            Long periodId = Long.valueOf(obj.get(0).toString());
            boolean contain = false;
            for (ComboItem item : listcomitem) {
                if (item.getValue().equals(String.valueOf(periodId))) {
                    contain = true;
                }
            }
            if (!contain) {
                DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
                if (periodDyn != null) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(periodDyn.getString("name")));
                    item.setValue(periodDyn.getString("id"));
                    listcomitem.add(item);
                }
            }
        } catch (Exception ex) {
            logger.info("处理出错", ex);
        }

    }

    /**
     * 单据列表界面过滤条件点展开框后，点查询按钮，列表重载刷新时触发此事件
     *
     * @param e 参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        // The string "null" from getOrgFileName triggers a fresh initClickEvent with the saved
        // args, so orgClick reflects the current selection before it is used below.
        if ("null".equals(getOrgFileName())
            && filterContainerInitArgs != null) {
            initClickEvent(filterContainerInitArgs);
        }
        // After an org change, the production org, cost center, cost account and period filters
        // are dropped so values chosen under the old org are not applied.
        if (this.orgClick) {
            ClickEventHelper.deleteCustomFilter(e, MANUORG_FIELD + ".id");
            ClickEventHelper.deleteCustomFilter(e, COSTCENTER_FIELD + ".id");
            ClickEventHelper.deleteCustomFilter(e, COSTACCOUNT_FIELD + ".id");
            ClickEventHelper.deleteCustomFilter(e, "period.id");

        }
        // When the field just changed is the cost account, the period filter is dropped because
        // its choices depend on that account.
        if (!CadEmptyUtils.isEmpty(e.getCurrentCommonFilter()) && "costaccount.id"
            .equals(((List)e.getCurrentCommonFilter().get("FieldName")).get(0))) {
            ClickEventHelper.deleteCustomFilter(e, "period.id");

        }
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        // With no custom filters the method returns before the period check, so a stale period is
        // not corrected.
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        // Appends the filter the user just changed so the loop below processes it as well.
        customfilter.add(e.getCurrentCommonFilter());
        Map<String, List<Object>> nowPeriodMap = Maps.newHashMapWithExpectedSize(16);

        // One pass per submitted field. The org is cached and a full init rerun; the cost account
        // is cached and the period and production org columns rebuilt; the production org is
        // cached and the cost center column rebuilt; cost center and period are only cached.
        // Entries whose Value list is empty are skipped.
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (CadEmptyUtils.isEmpty(vals)) {
                    continue;
                }
                // The cache must be written before the init so resetOrg and resetCostAccount
                // rebuild from the new org; putOrgCache also clears the old cost account.
                this.putOrgCache(vals);// 核算组织
                this.filterContainerInit(this.filterContainerInitArgs, null);
            }
            if (String.format("%s.id", COSTACCOUNT_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value"); // 成本账簿

                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                String val = String.valueOf(vals.get(0));
                getPageCache().put(COSTACCOUNT_FIELD, val);
                // Stored under a second key that putOrgCache never removes, so the period F7
                // filter can still find the account.
                getPageCache().put("beforeCostAccount", val);
                this.filterContainerInit(this.filterContainerInitArgs, "period");
                this.filterContainerInit(this.filterContainerInitArgs, MANUORG_FIELD);
            }
            if (String.format("%s.id", COSTCENTER_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value"); // 成本中心
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                this.getPageCache().put(COSTCENTER_FIELD, String.valueOf(vals.get(0)));
            }
            if (String.format("%s.id", MANUORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value"); // 生产工厂
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                this.getPageCache().put(MANUORG_FIELD, String.valueOf(vals.get(0)));
                this.filterContainerInit(this.filterContainerInitArgs, COSTCENTER_FIELD);
            }
            if ("period.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value"); // 期间 = period
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                nowPeriodMap = map;
                String val = String.valueOf(vals.get(0));
                this.getPageCache().put("period", val);
            }
        }
        // Checks the last submitted period against the items that resetPeriod produced during this
        // search.
        setPeriodValue(nowPeriodMap);

    }

    /**
     * Changes the submitted period value list in place so the search uses the corrected value.
     * With no period items the value becomes "". A "" value is kept and only cached. A value
     * missing from the items is replaced by the first item. Example: items [201, 202] and
     * submitted "199" give "201".
     */
    private void setPeriodValue(Map<String, List<Object>> nowPeriodMap) {
        if (CadEmptyUtils.isEmpty(nowPeriodMap)) {
            return;
        }
        if (CadEmptyUtils.isEmpty(comboItems)) {
            List<Object> value = nowPeriodMap.get("Value");
            if (!CadEmptyUtils.isEmpty(value)) {
                value.clear();
                value.add("");
                this.getPageCache().put("period", "");
            }
        } else {
            List<Object> values = nowPeriodMap.get("Value");
            if (!CadEmptyUtils.isEmpty(values)) {
                Set<String> collect =
                    comboItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
                if ("".equals(values.get(0))) {
                    this.getView().getPageCache().put("period", "");
                } else if (!collect.contains(values.get(0))) {
                    values.clear();
                    values.add(comboItems.get(0).getValue());
                    this.getView().getPageCache().put("period", comboItems.get(0).getValue());
                }
            }

        }

    }

    /**
     * Returns null when a production org is cached, when no org is cached, or when the first org
     * does not have multi-factory enabled. Otherwise it matches the permitted production orgs plus
     * 0, or only 0 when none are permitted.
     */
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        String manuOrgId = getPageCache().get(MANUORG_FIELD);
        List<Object> orgIdList = this.getOrgCache();
        if (StringUtils.isEmpty(manuOrgId) && !CadEmptyUtils.isEmpty(orgIdList)) {
            Long orgIdL = Long.valueOf(String.valueOf(orgIdList.get(0)));
            // 核算组织是否启用多工厂，以及核算组织建立的生产工厂;
            if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
                List<Long> userHasPermProOrgsByAccOrg =
                    ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL, this.getBillEntityId());
                if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                    userHasPermProOrgsByAccOrg.add(0L);
                    manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                } else {
                    manuOrgQf = new QFilter("manuorg", "=", 0L);
                }
            }
        }
        return manuOrgQf;
    }

    /**
     * Stores the org list as JSON and drops the cached cost account so an account from the
     * previous org is not reused; resetOrg and resetOrgNoPerm write it back when it is still
     * valid.
     */
    protected void putOrgCache(List<Object> vals) {
        getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(vals));
        getPageCache().remove("costaccount");
    }

    /**
     * Returns null when nothing is cached; callers turn elements into ids through String.valueOf
     * because the list holds whatever was serialised, strings or numbers.
     */
    protected List<Object> getOrgCache() {
        String orgId = getPageCache().get(ORG_FIELD);
        if (StringUtils.isNotEmpty(orgId)) {
            return SerializationUtils.fromJsonString(orgId, List.class);
        } else {
            return null;
        }
    }

    // 监听打开的单据
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        String acctOrg = getPageCache().get(ORG_FIELD);
        String costAccount = getPageCache().get(COSTACCOUNT_FIELD);
        String manuorg = getPageCache().get(MANUORG_FIELD);
        String costCenter = getPageCache().get(COSTCENTER_FIELD);
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        if (!StringUtils.isEmpty(acctOrg)) {
            List<Object> orgList = SerializationUtils.fromJsonString(acctOrg, List.class);
            if (orgList != null && !orgList.isEmpty()) {
                bsp.setCustomParam("orgId", orgList.get(0));
            }
        }
        bsp.setCustomParam(COSTACCOUNT_FIELD, costAccount);
        bsp.setCustomParam(MANUORG_FIELD, manuorg);
        bsp.setCustomParam(COSTCENTER_FIELD, costCenter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {
            List<Object> orgCache = this.getOrgCache();
            Object org = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : orgCache.get(0);
            Object costAccount = this.getPageCache().get(COSTACCOUNT_FIELD);
            String entityId = this.getBillEntityId();
            if ("sca_resourceuse".equals(entityId) || "sca_matusecollect".equals(entityId) || "aca_matusecollect"
                .equals(entityId) || "sca_diycostdriver".equals(entityId) || "sca_workqtycollec".equals(entityId)) {
                if (costAccount != null && !CadEmptyUtils.isEmpty(costAccount.toString())) {
                    CollectRangeHelper.assignCostAccount(Long.parseLong(org.toString()),
                        Long.parseLong(costAccount.toString()), entityId);
                }
            }
        } catch (Exception exp) {
            logger.info("成本账簿为空的数据升级失败",exp);
        }
    }

    /**
     * Returns null when a cost center is cached. Otherwise it matches the cost centers listed for
     * the first cached org ("0" if none) plus id 0, or returns null if that list is empty.
     */
    protected QFilter getCostCenterFilter() {
        QFilter qfCostCenter = null;
        String costCenterId = getPageCache().get(COSTCENTER_FIELD);
        if (StringUtils.isEmpty(costCenterId)) {
            List<Object> orgCache = getOrgCache();
            String orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0"
                : String.valueOf(orgCache.get(0));
            List<ComboItem> costCenterComboItems = getCostCenterComboItemListBy(orgId);
            if (!CollectionUtils.isEmpty(costCenterComboItems)) {
                List<Long> costCenterIds = costCenterComboItems.stream().map(s -> Long.parseLong(s.getValue()))
                    .collect(Collectors.toList());
                // Id 0 is added so rows whose cost center is 0 also match.
                costCenterIds.add(0L);
                qfCostCenter = new QFilter(COSTCENTER_FIELD, "in", costCenterIds);
            }
        }
        return qfCostCenter;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // For these four entities, the cost account and collection cost account number and name
        // columns are passed to ListViewUtils.hiddenListColumn before the list columns are built.
        if ("sca_resourceuse".equals(this.getBillEntityId()) || "sca_matusecollect".equals(this.getBillEntityId())
            || "aca_matusecollect".equals(this.getBillEntityId()) || "sca_workqtycollec".equals(this.getBillEntityId())) {
            List<String> toVisibleColList =
                Lists.newArrayList("costaccount.number", "costaccount.name", "collcostaccount.number",
                    "collcostaccount.name");
            ListViewUtils.hiddenListColumn(args, new HashSet<>(toVisibleColList));

        }

    }
}
