/*
 * Sets the business status of the cost change records (sca_costchangerecord) that belong to a
 * batch of cost accounting confirmations. It collects the org, cost account and cost object ids
 * from all confirmations and loads the candidate records in one query. A main cost object is
 * replaced by its mapped object list. The records are grouped by cost object. Each confirmation
 * then picks the records of its objects that share its org, do not already have the target status,
 * and have a source business time inside its period. All picked records are saved in one batch.
 * The mapping argument must not be null.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 处理成本变更单
 */
class CostConfirm_ChangeRecord {
    private static final Log logger = LogFactory.getLog(CostConfirm_ChangeRecord.class);
    
    /**
     * 更新成本变更单状态。
     * @param costConfirms 成本核算确认单
     * @param mainjoinSideCbIds 主辅对象对应关系
     * @param status 目标状态
     */
    public void updateStatus(DynamicObject[] costConfirms, Map<Long, List<Long>> mainjoinSideCbIds, String status) {
        // An empty batch returns before any query, so nothing is loaded or logged.
        if(costConfirms == null || costConfirms.length == 0) {
            return;
        }
        Set<Long> costObjectIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(10);
        Set<Long> costaccountIds = new HashSet<>(10);

        for(DynamicObject costConfirm : costConfirms) {
            orgIds.add(costConfirm.getLong("org.id"));
            long costObjectId = costConfirm.getLong("costobject.id");
            costaccountIds.add(costConfirm.getLong("costaccount.id"));
            // When a mapping exists, only the mapped ids are queried; the confirmation's own id is
            // included only if the list contains it.
            if(mainjoinSideCbIds.containsKey(costObjectId)) {
                costObjectIds.addAll(mainjoinSideCbIds.get(costObjectId));
            } else {
                costObjectIds.add(costObjectId);
            }
        }
        // 成本账簿可能为0
        costaccountIds.add(0L);
        
        // The three filters are built from the whole batch, so a record can match one
        // confirmation's org and another's cost object; the per-confirmation org check below
        // narrows this.
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("costaccount", "in", costaccountIds));
        filters.add(new QFilter("costobject", "in", costObjectIds));
        // The filter text is built once and used in both the "nothing found" log and the final
        // summary log.
        StringBuilder sbFilters = new StringBuilder();
        sbFilters.append(ResManager.loadKDString("没有取到符合条件的成本变更单，取数条件：", "CostConfirm_ChangeRecord_0", "macc-sca-form"));
        for (QFilter filter : filters) {
            sbFilters.append("\r\n ").append(filter.toString());
        }
        
        String selectedFields = "id, org, costobject, createtime, bizstatus , sourcebiztime";
        DynamicObject[] changeRecords = BusinessDataServiceHelper
                .load("sca_costchangerecord", selectedFields, filters.toArray(new QFilter[0]));
        if (changeRecords == null || changeRecords.length == 0) {
            logger.info(sbFilters.toString());
            return;
        }
        
        // 变更记录按成本对象分组
        Map<Long, List<DynamicObject>> groupByCostObjects = new HashMap<>(changeRecords.length);
        for (DynamicObject changeRecord : changeRecords) {
            Long costObjectId = changeRecord.getLong("costobject.id");
            List<DynamicObject> list = groupByCostObjects.computeIfAbsent(costObjectId, s -> new ArrayList<>(1));
            list.add(changeRecord);
        }
        
        List<DynamicObject> saveChangeRecords = new ArrayList<>(changeRecords.length); // 需要保存的变更单
        
        // 遍历成本核算确认单
        for(DynamicObject costConfirm : costConfirms) {
            
            Long costObjectId = costConfirm.getLong("costobject.id");
            // Groups are keyed by each record's own cost object, so a confirm gathers the records
            // of every object queried for it: its own or those of its mapped list.
            List<Long> matchIds = mainjoinSideCbIds.containsKey(costObjectId)
                    ? mainjoinSideCbIds.get(costObjectId) : Collections.singletonList(costObjectId);
            List<DynamicObject> list = new ArrayList<>(4);
            for (Long matchId : matchIds) {
                List<DynamicObject> group = groupByCostObjects.get(matchId);
                if (group != null) {
                    list.addAll(group);
                }
            }
            // A confirmation whose objects have no loaded records is skipped before its period is
            // read.
            if(list.isEmpty()) {
                continue;
            }
            Long orgId = costConfirm.getLong("org.id");
            // A period loaded without begindate or enddate is reloaded by primary key from cache
            // using its entity name, so the date reads below find the fields.
            DynamicObject period = costConfirm.getDynamicObject("period");
            // 期间未包含开始、结束日期时从缓存重新加载
            if(!period.getDataEntityType().getProperties().containsKey("begindate") || !period.getDataEntityType().getProperties().containsKey("enddate")) {
                period = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), period.getDynamicObjectType().getName());
            }
            
            Date periodStartDate = period.getDate("begindate");
            Date periodEndDate = period.getDate("enddate");
            // 遍历成本变更单
            for(DynamicObject changeRecord : list) {
                // Records are matched on org as well as cost object, because the query mixed orgs
                // from the whole batch.
                if(Long.compare(orgId, changeRecord.getLong("org.id")) !=0) {
                    continue;
                }
                String oldStatus = changeRecord.getString("bizstatus");
                // The status is set on the record in place. A later confirmation that reaches the
                // same record sees the target status and skips it, so each record enters the save
                // list at most once.
                if (StringUtils.equals(status, oldStatus)) {
                    continue;
                }
                
                Date sourceBizTime = changeRecord.getDate("sourcebiztime");
                // A missing date cannot be compared, so the record is logged with the period and
                // record keys and left unchanged.
                if(periodStartDate == null || periodEndDate == null || sourceBizTime== null) {
                    logger.warn(String.format("期间开始时间、结束时间，或成本变更单源单业务日期为null，无法比较。期间 = %s, "
                            + "期间开始时间 = %s，期间结束时间 = %s，成本更新单 =%s, 源单业务日期 = %s",
                            period.getPkValue(), periodStartDate, periodEndDate, changeRecord.getPkValue(), sourceBizTime));
                    continue;
                }
                // Both bounds are inclusive. For a period from the 1st to the 31st, a source time
                // exactly equal to begindate or enddate is updated, and one a millisecond after
                // enddate is not.
                if(sourceBizTime.getTime() >= periodStartDate.getTime() && sourceBizTime.getTime() <= periodEndDate.getTime()) {
                    changeRecord.set("bizstatus", status);
                    saveChangeRecords.add(changeRecord);
                }
            }
        }
        
        // The save runs only when at least one record changed.
        if(!saveChangeRecords.isEmpty()) {
            SaveServiceHelper.save(saveChangeRecords.toArray(new DynamicObject[0]));
        }
        
        logger.info(String.format("共取出 %s 张成本变更单，更新了 %s 张变更单的状态，变更单取数条件：%s", changeRecords.length, saveChangeRecords.size(), sbFilters.toString()));
    }
}
