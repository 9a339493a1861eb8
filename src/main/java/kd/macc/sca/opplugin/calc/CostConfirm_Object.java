/*
 * Sets bizstatus, modifier and modifytime on the cost accounting objects (cad_costobject) reached
 * by a batch of confirmations. It skips confirmations whose own cost object is in the exclusion
 * set and expands the rest through the main/side mapping. It loads only the four needed fields and
 * saves all objects in one batch.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 更新：成本核算对象-状态
 */
class CostConfirm_Object {
    private static final Log logger = LogFactory.getLog(CostConfirm_Object.class);
    
    /**
     * 更新成本对象状态
     * @param costConfirms 成本核算确认单
     * @param mainjoinSideCbIds 主辅对象对应关系
     * @param status 目标状态
     * @param notInCostObjectIds 不更新状态的成本对象
     */
    public void updateStatus(DynamicObject[] costConfirms, Map<Long, List<Long>> mainjoinSideCbIds, String status, Set<Long> notInCostObjectIds) {
        // An empty array is not caught here. It yields an empty id set and returns at the
        // emptiness check below.
        if (costConfirms == null) {
            return;
        }
        Set<Long> costObjectIds = new HashSet<>(costConfirms.length);
        for(DynamicObject data : costConfirms) {
            Long costObjectId = data.getLong("costobject.id");
            // The exclusion is tested against the confirmation's own cost object before expansion,
            // so ids inside a mapped list are not checked against the set.
            if(notInCostObjectIds != null && notInCostObjectIds.contains(costObjectId)) {
                continue;
            }
            if(mainjoinSideCbIds.containsKey(costObjectId)) {
                costObjectIds.addAll(mainjoinSideCbIds.get(costObjectId));
            } else {
                costObjectIds.add(costObjectId);
            }
        }
        
        if(CadEmptyUtils.isEmpty(costObjectIds)) {
            return;
        }
        
        List<String> selectKeys = new ArrayList<>(4);
        selectKeys.add("id");
        selectKeys.add("bizstatus");
        selectKeys.add("modifier");
        selectKeys.add("modifytime");
        // A sub-entity type with only id, bizstatus, modifier and modifytime keeps the load
        // limited to the properties this method reads and writes.
        MainEntityType subMainType = (MainEntityType) EntityMetadataCache
                .getSubDataEntityType("cad_costobject", selectKeys);
        DynamicObject[] costObjects = BusinessDataServiceHelper.load(costObjectIds.toArray(), subMainType);
        
        // The current user id is parsed as a long; a non-numeric id throws NumberFormatException
        // before anything is saved.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // One timestamp is taken for the whole batch, so every updated object gets the same
        // modifytime.
        Date modifyTime = TimeServiceHelper.now();
        for(DynamicObject costObject : costObjects) {
            costObject.set("bizstatus", status);
            costObject.set("modifier", userId);
            costObject.set("modifytime", modifyTime);
        }
        
        SaveServiceHelper.save(costObjects);
        
        logger.info(String.format("共更新 %s 张成本核算对象的状态", costObjects.length));
    }

}
