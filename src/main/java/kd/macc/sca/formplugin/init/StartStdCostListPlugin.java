/*
 * Drives the list of standard cost start records and fills its current-period column. setFilter
 * limits rows to the current application. For sca, aca and eca it also hides rows whose cost
 * account is already enabled or initialized under one of the other two. beforeBindData shows the
 * new button only when the chosen organization has no start record yet. Each page loads through
 * CurrentPeriodDataProvider, whose getData rebuilds the shared orgCostAccountIdAndCurrentPeriodMap
 * from the page's organizations; packageData then reads that map to format the
 * "currentperiod.name" cells. Periods come from the pct period table when the app id is "pct", and
 * from system control parameters otherwise.
 */
package kd.macc.sca.formplugin.init;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * StartStdCost list plugin
 */
public class StartStdCostListPlugin extends BaseOrgAndCostAccountListPlugin {


    /**
     * Maps organization id to cost account id to current period name; replaced whole on each page
     * load and left unchanged if that load fails.
     */
    private Map<Long,Map<Long,String>> orgCostAccountIdAndCurrentPeriodMap = new HashMap<>(16);

    protected static final Log logger = LogFactory.getLog(StartStdCostListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));

        //本系统不显示已启用或已初始化的其他业务系统成本账簿下的核算组织的数据
        List<Long> scaCostAccountId = new ArrayList<>(10);
        List<Long> acaCostAccountId = new ArrayList<>(10);
        List<Long> ecaCostAccountId = new ArrayList<>(10);
        //查询标准成本已启用的成本账簿和单据业务系统
        getCostAccountByAppId(scaCostAccountId, acaCostAccountId, ecaCostAccountId);
        String appId = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
        // Collects the accounts claimed by the other applications. For example, under "aca" the
        // accounts of sca and eca are excluded; any app number other than the three leaves this
        // empty and adds no filter.
        List<Long> notInApp = new ArrayList<>(16);
        switch (appId) {
            case "sca":
                notInApp.addAll(acaCostAccountId);
                notInApp.addAll(ecaCostAccountId);
                break;
            case "aca":
                notInApp.addAll(scaCostAccountId);
                notInApp.addAll(ecaCostAccountId);
                break;
            case "eca":
                notInApp.addAll(acaCostAccountId);
                notInApp.addAll(scaCostAccountId);
                break;
            default:
                break;
        }
        if (!notInApp.isEmpty()) {
            e.getQFilters().add(new QFilter("entryentity.costaccount.id", "not in", notInApp));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String acctOrg = this.getPageCache().get(ORG_FIELD);
        // With no cached organization the button visibility is left unchanged.
        if (!CadEmptyUtils.isEmpty(acctOrg)) {
            List<String> orgList = SerializationUtils.fromJsonString(acctOrg, List.class);
            // An empty list, or a single blank entry, means no organization is chosen, and the new
            // button stays visible.
            if (CadEmptyUtils.isEmpty(orgList)
                    || orgList.size() == 0
                    || ((orgList.size() == 1) && CadEmptyUtils.isEmpty(orgList.get(0)))) {
                this.getView().setVisible(true, "tblnew");
                return;
            }
            // Only the first organization is checked, and the button is hidden when a start record
            // already exists for it in the current application.
            QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgList.get(0)));
            orgFilter.and(AppIdHelper.getAppIdFilter(this.getView()));
            boolean exists = QueryServiceHelper.exists("sca_startstdcost", new QFilter[]{orgFilter});
            this.getView().setVisible(!exists, "tblnew");
        }
    }

    /**
     * 获取各应用成本账簿
     */
    private void getCostAccountByAppId(List<Long> scaCostAccountId, List<Long> acaCostAccountId, List<Long> ecaCostAccountId) {
        // Enabled or initialized entries both count, and no application filter is applied; rows
        // with an app number other than sca, aca or eca are ignored.
        QFilter useFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        useFilter.or("entryentity.isinit", "=", Boolean.TRUE);
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", "appnum,entryentity.costaccount costaccount", new QFilter[]{useFilter});
        for (DynamicObject startStdCost : startStdCosts) {
            switch (startStdCost.getString("appnum")) {
                case "sca":
                    scaCostAccountId.add(startStdCost.getLong("costaccount"));
                    break;
                case "aca":
                    acaCostAccountId.add(startStdCost.getLong("costaccount"));
                    break;
                case "eca":
                    ecaCostAccountId.add(startStdCost.getLong("costaccount"));
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void packageData(PackageDataEvent e) {
        this.setCurrentPeriod(e);
    }

    private void setCurrentPeriod(PackageDataEvent e) {
        if(e.getSource() instanceof ColumnDesc){
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            String key = columnDesc.getKey();
            DynamicObject rowData = e.getRowData();
            // Only this column is formatted, and only when the row has a start period, an
            // organization and a cost account.
            if( "currentperiod.name".equals(key) && rowData.get("entryentity.startperiod")!=null
                    &&rowData.get("org")!=null&&  rowData.get("entryentity.costaccount")!=null) {
                Long orgId = (Long)rowData.getDynamicObject("org").getPkValue();
                Long costAccountId = (Long) rowData.getDynamicObject("entryentity.costaccount").getPkValue();
                // An organization missing from the map leaves the cell unchanged, while a cost
                // account missing under a known organization sets the cell to null.
                if(orgCostAccountIdAndCurrentPeriodMap.get(orgId)==null){
                    return;
                }
                String currentPeriodName = orgCostAccountIdAndCurrentPeriodMap.get(orgId).get(costAccountId);
                e.setFormatValue(currentPeriodName);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        //使用自定义的数据提供者来查询
        args.setListDataProvider(new CurrentPeriodDataProvider(getAppId()));
    }

    /**
     * Wraps the standard list query so that each page load also refreshes the current-period map
     * of the enclosing plugin.
     */
    private class CurrentPeriodDataProvider extends ListDataProvider {
        String appId;
        public CurrentPeriodDataProvider(String appId) {
            this.appId = appId;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);

            //统计当前页的核算组织，来获取对应当前期
            java.util.Set<Long> orgIds = new HashSet<>();

            for(DynamicObject row : rows){
                Long orgId = row.getLong("org.id");
                orgIds.add(orgId);
            }
            // A failed lookup is logged, the rows are still returned, and the previous map stays
            // in place.
            try{
                orgCostAccountIdAndCurrentPeriodMap = getOrgCostAccountIdAndCurrentPeriod(orgIds,appId);
            }catch (Exception e) {
                logger.error("启用标准成本核算列表获取当前期间失败" + e);
            }
            return rows;
        }
    }

    private Map<Long,Map<Long,String>> getOrgCostAccountIdAndCurrentPeriod(java.util.Set<Long> orgIds,String appId){
        // Returns null for an empty set; "pct" selects the period-table path and any other app id
        // the system-control path.
        if(CollectionUtils.isEmpty(orgIds)){
            return null;
        }
        if("pct".equals(appId)){
            return getCurrentPeriodFromPct(orgIds);
        }else{
            return getCurrentPeriodFromSysCtrl(orgIds);
        }
    }

    /**
     * Runs one query per organization and skips null ids; organizations without enabled cost
     * account entries get no inner map.
     */
    private Map<Long,Map<Long,String>> getCurrentPeriodFromSysCtrl(java.util.Set<Long> orgIds){
        Map<Long,Map<Long,String>> resultMap = new HashMap<>(16);
        //查询每个核算组织+成本账簿下的当前期
        for(Long orgId : orgIds){
            if(orgId == null){
                continue;
            }
            QFilter orgFilter = new QFilter("org.id", "=", orgId);

            //只使用启用的成本账簿的系统控制参数
            QFilter enableFilter = new QFilter("entry.costaccount.enable", "=", Boolean.TRUE);
            String selectedFields = "id, entry.costaccount.id as cost_account_id, entry.currentperiod.name as currentperiod_name";
            DynamicObjectCollection costAccountList = QueryServiceHelper.query("cal_sysctrlentity", selectedFields, new QFilter[]{orgFilter, enableFilter});
            if(CollectionUtils.isEmpty(costAccountList)){
                continue;
            }
            //key为 成本账簿id，value为当前期名称
            Map<Long,String> periodMap = Maps.newHashMapWithExpectedSize(costAccountList.size());
            // When two entries name the same cost account, the later period name overwrites the
            // earlier one.
            for (DynamicObject record : costAccountList) {
                periodMap.put(record.getLong("cost_account_id"),record.getString("currentperiod_name"));
            }
            resultMap.put(orgId,periodMap);
        }
        return resultMap;
    }

    /**
     * Works in three lookups (cost account to organization, cost account to period id, period id
     * to name), returning an empty map when either of the first two finds nothing.
     */
    private Map<Long,Map<Long,String>> getCurrentPeriodFromPct(java.util.Set<Long> orgIds){
        Map<Long, Long> costAccountToOrgMap = this.queryEnabledCostAccountOrgMap(orgIds);
        if (costAccountToOrgMap.isEmpty()) {
            return new HashMap<>(0);
        } else {
            Map<Long, Long> costAccountToPeriodMap = this.queryPctCurrentPeriod(costAccountToOrgMap.keySet());
            if (costAccountToPeriodMap.isEmpty()) {
                return new HashMap<>(0);
            } else {
                Map<Long, String> periodNameMap = this.queryPeriodNames(new HashSet<>(costAccountToPeriodMap.values()));
                return this.buildPctResultMap(costAccountToOrgMap, costAccountToPeriodMap, periodNameMap);
            }
        }
    }
    private Map<Long, Long> queryEnabledCostAccountOrgMap(Set<Long> orgIds) {
        QFilter filter = new QFilter("calorg.id", "in", orgIds);
        // No enable condition is applied here, so every cost account of the given organizations is
        // mapped.
        DynamicObjectCollection records = QueryServiceHelper.query("cal_bd_costaccount", "calorg.id as org_id, id as cost_account_id", new QFilter[]{filter});
        Map<Long, Long> map = new HashMap<>(16);
        if (records != null) {
            for (DynamicObject record : records) {
                map.put(record.getLong("cost_account_id"), record.getLong("org_id"));
            }
        }

        return map;
    }

    private Map<Long, Long> queryPctCurrentPeriod(Set<Long> costAccountIds) {
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        DynamicObjectCollection records = QueryServiceHelper.query("pct_costaccountperiod", "costaccount, period", new QFilter[]{filter}, (String)null);
        Map<Long, Long> map = new HashMap<>(16);
        if (records != null) {
            for (DynamicObject record : records) {
                // A cost account with several period rows keeps the last one read.
                map.put(record.getLong("costaccount"), record.getLong("period"));
            }
        }

        return map;
    }

    private Map<Long, String> queryPeriodNames(Set<Long> periodIds) {
        // An empty id set returns at once without querying.
        if (periodIds.isEmpty()) {
            return new HashMap<>(0);
        } else {
            QFilter filter = new QFilter("id", "in", periodIds);
            DynamicObjectCollection records = QueryServiceHelper.query("bd_period", "id, name", filter.toArray());
            Map<Long, String> map = new HashMap<>(records.size());
            for (DynamicObject record : records) {
                map.put(record.getLong("id"), record.getString("name"));
            }

            return map;
        }
    }

    private Map<Long, Map<Long, String>> buildPctResultMap(Map<Long, Long> costAccountToOrgMap, Map<Long, Long> costAccountToPeriodMap, Map<Long, String> periodNameMap) {
        Map<Long, Map<Long, String>> resultMap = new HashMap<>(16);
        // Groups the results by organization: cost account 11 of organization 1 with period 201
        // named "P01" gives {1: {11: "P01"}}. Cost accounts without a known organization are
        // dropped, and a period with no name stores null.
        for (Map.Entry<Long, Long> entry : costAccountToPeriodMap.entrySet()) {
            Long costAccountId = entry.getKey();
            Long orgId = costAccountToOrgMap.get(costAccountId);
            if (orgId == null) {
                continue;
            }

            String periodName = periodNameMap.get(entry.getValue());
            resultMap.computeIfAbsent(orgId, k -> new HashMap<>(16)).put(costAccountId, periodName);
        }

        return resultMap;
    }

}
