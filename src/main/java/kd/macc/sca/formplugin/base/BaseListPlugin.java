/*
 * Abstract list-page plugin that builds drop-down option lists for cost centers, cost accounts and
 * periods by querying the bos_costcenter, cal_bd_costaccount and cal_sysctrlentity entities. Every
 * lookup takes its context from the open list: the app id from the form show parameter and the
 * entity name from the list model, and both steer which filters the cost helpers build. The option
 * builders return null when a query finds no rows, except the recent-period builder, which returns
 * an empty list. Subclasses may rename the cost center and cost account field keys through the
 * setCommonFelds hook, which the constructor calls once per instance.
 */
package kd.macc.sca.formplugin.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class BaseListPlugin extends BaseManuorgListPlugin {

    /**
     * Field keys subclasses may reassign in setCommonFelds; COSTACCOUNT_FIELD is also what
     * getCostAccountCacheKey returns.
     */
    protected String COSTCENTER_FIELD = "costcenter";
    protected String COSTACCOUNT_FIELD = "costaccount";


    /**
     * The hook runs inside this constructor, so an override executes before any field initializers
     * declared in the subclass have run.
     */
    public BaseListPlugin(){
        doSetCommonFelds();
    }


    protected List<ComboItem> getORGComboItemList() {
        // Options come from OrgHelper, keyed by the current list entity and app id.
        return OrgHelper.getOrgComboItems( getBillEntityId(),getAppId());
    }

    /**
     * 得到当前单据的实体标识
     */
    @Override
    protected String getBillEntityId() {
        // Casts the view to IListView, so this only works on a list form; any other view type
        // throws ClassCastException.
        return ((IListView) getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * Adds nothing to the parent behaviour; subclasses can override it and still reach the base
     * logic through super.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }


    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
        QFilter filter = null;
        // An empty or "0" org id means no org is chosen; the query then falls back to every org
        // the current user has permission on, narrowed to those with duty "10".
        if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
            filter = CostCenterHelper.getCostCenterFilter( Long.parseLong(orgId), null, getAppId(), getBillEntityId());
        }else {
            // The user id from the request context is parsed as a long, so a non-numeric id would
            // throw NumberFormatException here.
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            List<Long> orgIds =  OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", "in", orgIds);
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        String entityId = getBillEntityId();
        // For these three entities any org duty is allowed; for any other entity only expense
        // centers (duty 4) are offered.
        if(!"sca_mfgfeeallocstdnew".equals(entityId) && !"sca_diycostdriver".equals(entityId) && !"aca_matusecollect".equals(entityId)){
            filter.and("orgduty", "=", 4L);//费用中心
        }
        // Only enabled cost centers are returned, sorted by number so the drop-down order is
        // stable.
        DynamicObjectCollection ccs = QueryServiceHelper.query(            "bos_costcenter",
                "id,name",
                new QFilter[]{
                        filter,
                        enableFilter
                },
                "number asc"
        );
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption( new LocaleString( cc.getString("name")));
            item.setValue( cc.getString("id") );

            // The duplicate check depends on how ComboItem defines equality for items with the
            // same caption and value.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });

        return acctItems;
    }

    /**
     * 根据核算组织、生产组织，获取成本中心
     * manuOrgId有可能为空
     */
    protected List<ComboItem> getCostCenterComboItemListByManuOrg(String orgId, String manuOrgId) {
        // Unlike getCostCenterComboItemListBy, an empty org falls back to the current accounting
        // orgs from OrgHelper rather than the user's permission orgs. An empty manuOrgId yields an
        // empty manufacturing org list, not a parse error.
        QFilter filter;
        if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
            List<Long> manuOrgList = new ArrayList<>();
            if(!CadEmptyUtils.isEmpty(manuOrgId)){
                manuOrgList.add(Long.parseLong(manuOrgId));
            }
            filter = CostCenterHelper.getCostCenterFilter( Long.parseLong(orgId), manuOrgList, getAppId(), getBillEntityId());
        }else {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getAppId());
            filter = new QFilter("accountorg", "in", orgIds);
        }
        String entityId = getBillEntityId();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Duty rules by entity: sca_workqtycollec keeps only work units (duty 5),
        // aca_matusecollect excludes them, while sca_mfgfeeallocstdnew, sca_diycostdriver and
        // sca_overheadallotcost under app "pct" get no duty filter. Every other entity keeps only
        // duty 4.
        if("sca_workqtycollec".equals(entityId)){
            filter.and("orgduty", "=", 5L);//作业单位
        }else if ("aca_matusecollect".equals(entityId)){
            filter.and("orgduty", "!=", 5L);//不可选择作业单位
        }else if(!"sca_mfgfeeallocstdnew".equals(entityId) && !"sca_diycostdriver".equals(entityId)
                && !("pct".equals(getAppId())&&"sca_overheadallotcost".equals(entityId))){
            filter.and("orgduty", "=", 4L);//费用中心
        }

        // No sort order is passed here, so items follow whatever order the query returns.
        DynamicObjectCollection ccs = QueryServiceHelper.query(
                "bos_costcenter",
                "id,name",
                new QFilter[]{
                        filter,
                        enableFilter
                }
        );
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption( new LocaleString( cc.getString("name")));
            item.setValue( cc.getString("id") );

            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });

        return acctItems;
    }

    /**
     * The caller picks the org duties directly; an empty or null duty list means no duty
     * restriction at all.
     */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId,List<Long> orgdutys) {
        QFilter filter = null;
        if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
            filter = CostCenterHelper.getCostCenterFilter( Long.parseLong(orgId), null, getAppId(), getBillEntityId());
        }else {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            List<Long> orgIds =  OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", "in", orgIds);
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter orgdutyFilter =CadEmptyUtils.isEmpty(orgdutys)?null: new QFilter("orgduty", "in", orgdutys);
        DynamicObjectCollection ccs = QueryServiceHelper.query(            "bos_costcenter",
                "id,name",
                new QFilter[]{
                        filter,
                        enableFilter,
                        orgdutyFilter,
                }
        );
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption( new LocaleString( cc.getString("name")));
            item.setValue( cc.getString("id") );
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });

        return acctItems;
    }


    /**
     * Builds audited (status "C"), enabled cost accounts for the given calculation orgs, listing
     * the main account first and then ordering by number. With no orgs, any account whose calorg
     * is greater than zero qualifies.
     */
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        QFilter filter =null;

        if (!CadEmptyUtils.isEmpty(orgId) ) {
            List<Long> lOrgIds =new ArrayList<>();
            // Ids that cannot be parsed as longs are logged and skipped, so ["100", "x"] yields
            // the org list [100] plus one error log entry.
            orgId.forEach(id->{
                try {
                    lOrgIds.add(Long.valueOf(id.toString()));
                } catch (Exception ex1) {
                   logger.error("获取成本账簿失败", ex1);
                }
            });
            filter =new QFilter("calorg", "in", lOrgIds);

        }else
            filter =new QFilter("calorg", ">", 0L);

        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");

        // Only the first org in the list is used to narrow the result to accounts enabled for this
        // app. If that first id cannot be parsed, or the helper throws, the error is logged and an
        // id = 0 condition is added in its place.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            Long org=0l;
            try{
                org=Long.parseLong(orgId.get(0).toString());
                filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(org, getAppId()));
            }catch (Exception ex){
                logger.error("获取成本账簿失败",ex);
                filter.and("id", "=", 0l);
            }
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query(
                "cal_bd_costaccount",
                "id,name",
                new QFilter[]{filter,statusFilter,
                      enableFilter
                }, "ismainaccount desc,number asc");

        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption( new LocaleString( cc.getString("name")));
            item.setValue( cc.getString("id") );

            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });

        return acctItems;
    }

    /**
     * Same flow as getCostAccountComboItemListBy, except the first org is passed to
     * StartCostHelper.getEnabledFilter as a one-element list.
     */
    protected List<ComboItem> getEnabledCostAccountComboItemListBy(List<Object> orgId) {
        QFilter filter =null;

        if (!CadEmptyUtils.isEmpty(orgId) ) {
            List<Long> lOrgIds =new ArrayList<>();
            orgId.forEach(id->{
                try {
                    lOrgIds.add(Long.valueOf(id.toString()));
                } catch (Exception ex1) {
                    logger.error("获取成本账簿失败", ex1);
                }
            });
            filter =new QFilter("calorg", "in", lOrgIds);

        }else
            filter =new QFilter("calorg", ">", 0L);

        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");

        if (!CadEmptyUtils.isEmpty(orgId)) {
            Long org=0l;
            try{
                org=Long.parseLong(orgId.get(0).toString());
                filter.and(StartCostHelper.getEnabledFilter(Collections.singletonList(org), getAppId()));
            }catch (Exception ex){
                logger.error("获取成本账簿失败",ex);
                filter.and("id", "=", 0l);
            }
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query(
                "cal_bd_costaccount",
                "id,name",
                new QFilter[]{filter,statusFilter,
                        enableFilter
                }, "ismainaccount desc,number asc");

        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption( new LocaleString( cc.getString("name")));
            item.setValue( cc.getString("id") );

            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });

        return acctItems;
    }

    protected String getAppId() {
        // Each lookup here re-reads the app id from the form show parameter; nothing is cached.
        return this.getView().getFormShowParameter().getAppId();
    }

   /**
    * Returns the current period id of the enabled control entry for the given cost account. An
    * empty id becomes a -1 account condition, and a non-numeric id throws NumberFormatException
    * from Long.valueOf.
    */
   protected Long getPeriodBy(String costAccountId) {
        QFilter filter = null;
        if (!StringUtils.isEmpty(costAccountId) ) {
            filter = new QFilter("entry.costaccount", "=", Long.valueOf(costAccountId) );
        } else
        { filter = new QFilter("entry.costaccount", "=", -1l );
        }
        QFilter enableFilter = new QFilter("entry.isenabled", "=", Boolean.TRUE);
        DynamicObject period = QueryServiceHelper.queryOne(
                "cal_sysctrlentity",
                "entry.currentperiod.id pid",
                new QFilter[]{
                        filter,enableFilter
                }

        );

        // queryOne yields a single row, so the result is null when no enabled entry matches.
        return period == null ?  null : period.getLong("pid");
    }


    /**
     * Same filter as getPeriodBy, but it collects every matching entry's current period as an
     * option instead of a single id.
     */
    protected List<ComboItem> getPeriodComboItemListBy(String costAccountId) {
        QFilter filter = null;
        if (!StringUtils.isEmpty(costAccountId) ) {
            filter = new QFilter("entry.costaccount", "=", Long.valueOf(costAccountId) );
        } else
        { filter = new QFilter("entry.costaccount", "=", -1l );
        }
        QFilter enableFilter = new QFilter("entry.isenabled", "=", Boolean.TRUE);
        DynamicObjectCollection ccs = QueryServiceHelper.query(
                "cal_sysctrlentity",
                "entry.currentperiod.id pid,entry.currentperiod.name pname",
                new QFilter[]{
                        filter,enableFilter
                }

        );

        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
                String name=cc.getString("pname");
            // Rows whose period has no name are skipped entirely, so their ids never appear as
            // options.
            if( StringUtils.isNotEmpty(name)) {
                item.setCaption(new LocaleString(name));
                item.setValue(cc.getString("pid"));
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
        });

        return acctItems;
    }

    /**
     * 获取期间:当前期间、上期、上上期
     * 过滤开始期间之前的期间
     */
    protected List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {
        // Walks back from the current period for at most three items (current, previous, the one
        // before) and stops early at the start period. For example, a current P5 with start P4
        // gives [P5, P4], and a start equal to P5 gives [P5]. When there is no start period, the
        // id stays 0, so only the three-item cap or a missing previous period ends the walk.
        List<ComboItem> periodComboItems = new ArrayList<>();
        DynamicObject curPeriodAndEnAblePeriod = PeriodHelper.getCurrentPeriodAndEnAblePeriod(costAccountId);
        if(curPeriodAndEnAblePeriod == null){
            // Never returns null; callers get an empty list when no control record or current
            // period exists.
            return periodComboItems;
        }
        DynamicObject currentperiod = curPeriodAndEnAblePeriod.getDynamicObject("currentperiod");
        if(currentperiod == null){
            return periodComboItems;
        }
        Long startperiodId = 0L;
        DynamicObject startperiod = curPeriodAndEnAblePeriod.getDynamicObject("startperiod");
        if(startperiod != null) {
            startperiodId = startperiod.getLong("id");
        }
        addCombItem(periodComboItems, null, currentperiod);
        if(Long.compare(startperiodId, (Long) currentperiod.getLong("id"))==0){
            return periodComboItems;
        }

        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(currentperiod.getPkValue());
        if(prePeriod == null){
            return periodComboItems;
        }
        addCombItem(periodComboItems, null, prePeriod);
        if(Long.compare(startperiodId, (Long) prePeriod.getLong("id"))==0){
            return periodComboItems;
        }

        DynamicObject prePrePeriod = PeriodHelper.getPreviousPeriod(prePeriod.getPkValue());
        if(prePrePeriod == null){
            return periodComboItems;
        }
        addCombItem(periodComboItems, null, prePrePeriod);
        return periodComboItems;
    }

    /**
     * 添加期间值域
     */
    private void addCombItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
        // A null period is ignored, so a missing period adds no option. All callers here pass a
        // null caption, so the period name is always used.
        if(null == period) {
            return;
        }
        ComboItem item = new ComboItem();
        String periodId = period.getString("id");
        if(StringUtils.isEmpty(caption)){
            item.setCaption(new LocaleString(period.getString("name")));
        }
        else {
            item.setCaption(new LocaleString(caption));
        }
        item.setValue( periodId );
        periodComboItems.add(item);
    }

    @Override
    public String getOrgCacheKey(){
        // ORG_FIELD and MANUORG_FIELD are not declared here; they are inherited from
        // BaseManuorgListPlugin.
        return ORG_FIELD;
    }

    @Override
    public String getManuOrgCacheKey() {
        return MANUORG_FIELD;
    }

    @Override
    public String getCostAccountCacheKey() {
        return COSTACCOUNT_FIELD;
    }

    private void doSetCommonFelds() {
        // This private wrapper is what the constructor calls; the overridable part is
        // setCommonFelds.
        setCommonFelds();
    }

    /**
     * Empty by default, so the field keys stay "costcenter" and "costaccount" unless a subclass
     * reassigns them here.
     */
    protected void setCommonFelds() {

    }



}
