/*
 * Creates or updates cost object–cost account link rows (cad_costobjectaccount) for a batch of
 * confirmations, keeping at most one row per account and object pair. It first queries existing
 * row ids for the batch's accounts and expanded cost objects, loads them, and indexes them by
 * account, then by object. Extra rows for a pair are marked for deletion. Each confirmation not
 * listed in the exclusion map then updates the indexed row or creates a new one. The rows are
 * saved in one batch, the duplicates are deleted, and the new, modified and deleted counts are
 * logged.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 更新：成本核算对象与成本账簿。
 */
class CostConfirm_Object2Account {
    private static final Log logger = LogFactory.getLog(CostConfirm_Object2Account.class);
    
    /**
     * 更新：成本对象与账簿
     * @param costConfirms 成本核算确认单
     * @param mainjoinSideCbIds 主辅对象对应关系
     * @param status 目标状态
     * @param notInAccountAndObject 缺少对照关系：账簿与对象
     */
    public void updateStatus(DynamicObject[] costConfirms, Map<Long, List<Long>> mainjoinSideCbIds, String status, Map<Long, Set<Long>> notInAccountAndObject) {
        if(costConfirms == null || costConfirms.length == 0) {
            return;
        }
        
        // The account and object ids form independent "in" filters. The query can therefore return
        // rows for any account paired with any object in the batch, not only the confirmed pairs.
        Set<Long> costAccountIds = new HashSet<>(10);
        Set<Long> costObjectIds = new HashSet<>(10);
        
        for(DynamicObject costConfirm : costConfirms) {
            costAccountIds.add(costConfirm.getLong("costaccount.id"));
            long costObjectId = costConfirm.getLong("costobject.id");
            if(mainjoinSideCbIds.containsKey(costObjectId)) {
                costObjectIds.addAll(mainjoinSideCbIds.get(costObjectId));
            } else {
                costObjectIds.add(costObjectId);
            }
        }
        
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("costaccount", "in", costAccountIds));
        filters.add(new QFilter("costobject", "in", costObjectIds));
       
        Set<Long> ids = new HashSet<>(costConfirms.length);
        // Try-with-resources closes the DataSet after only the id column has been read.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("CostConfirm_Object2Account.updateCostObject2Account", "cad_costobjectaccount", "id", filters.toArray(new QFilter[0]), null)) {
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
            }
        }
        
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("cad_costobjectaccount");
        // An empty array when nothing matched lets the grouping loop run zero times without a load
        // call.
        DynamicObject[] objs = new DynamicObject[0];
        if(!ids.isEmpty()) {
            objs = BusinessDataServiceHelper.load(ids.toArray(), mainType);
        }
        
        // 成本账簿分组。
        Map<Long, Map<Long, DynamicObject>> groupByCostObjects = new HashMap<>();
        Set<Long> deleteIds= new HashSet<>(0);
        for(DynamicObject obj : objs) {
            Long costAccountId = obj.getLong("costaccount.id");
            Long costObjectId = obj.getLong("costobject.id");
            Map<Long, DynamicObject> map = groupByCostObjects.computeIfAbsent(costAccountId, s->new HashMap<>());
            // The first row seen for an account and object pair is kept and every later one is
            // queued for deletion. Which row survives depends on the order returned by load.
            if (map.containsKey(costObjectId)) {
                deleteIds.add((Long) obj.getPkValue());
            } else {
                map.put(costObjectId, obj);
            }
        }
        
        // 参数
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Date createTime = TimeServiceHelper.now();
        int newCount = 0;
        int modifyCount = 0;
        
        List<DynamicObject> saveCostObject2Accounts = new ArrayList<>();
        for(DynamicObject costConfirm: costConfirms) {
            Long costAccountId = costConfirm.getLong("costaccount.id");
            Long costObjectId = costConfirm.getLong("costobject.id");
            // The exclusion is keyed by account, then by the confirmation's own cost object. A
            // confirmation is skipped only when both match.
            if(notInAccountAndObject != null && notInAccountAndObject.containsKey(costAccountId) && notInAccountAndObject.get(costAccountId).contains(costObjectId)) {
                continue;
            }
            // 先按照账簿取出，再按照对象取出。
            DynamicObject costObject2Account = null;
            // The lookup uses the confirmation's own cost object, not the mapped list. The
            // expansion therefore affects only which rows are loaded and checked for duplicates.
            Map<Long, DynamicObject> map = groupByCostObjects.get(costAccountId);
            if (map != null ) {
                costObject2Account = map.get(costObjectId);
            }
            // 确保成本账簿+成本对象唯一
            if(costObject2Account != null) {
                costObject2Account.set("bizstatus", status);
                // An existing row gets its creator and createtime overwritten with the current
                // user and time, as well as its status.
                costObject2Account.set("creator", userId);
                costObject2Account.set("createtime", createTime);
                modifyCount++;
            } else {
                costObject2Account = new DynamicObject(mainType);
                costObject2Account.set("costobject", costObjectId);
                costObject2Account.set("costaccount", costAccountId);
                costObject2Account.set("bizstatus", status);
                costObject2Account.set("creator", userId);
                costObject2Account.set("createtime", createTime);
                // Kept in the map so a later confirm of the same account and object reuses this row.
                groupByCostObjects.computeIfAbsent(costAccountId, s -> new HashMap<>()).put(costObjectId, costObject2Account);
                newCount++;
            }
            // The contains check stops a row reused by several confirmations from being saved
            // twice. It scans the list linearly.
            if (!saveCostObject2Accounts.contains(costObject2Account)) {
                saveCostObject2Accounts.add(costObject2Account);
            }
        }
        
        if(!saveCostObject2Accounts.isEmpty()) {
            SaveServiceHelper.save(saveCostObject2Accounts.toArray(new DynamicObject[0]));
        }
        
        // 删除重复的成本对象与成本账簿
        if(!deleteIds.isEmpty()) {
            // Only the extra rows found at load time are deleted; the kept and newly created rows
            // were saved just before.
            DeleteServiceHelper.delete(mainType, deleteIds.toArray());
        }
        
        logger.info(String.format("共创建了%s条、修改了%s条、删除了%s条【成本核算对象与成本账簿】单", newCount, modifyCount, deleteIds.size()));
    }

}
