package kd.macc.sca.opplugin.effect;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public abstract class CommonEfOpPlugin extends AbstractOperationServicePlugIn {

    private final Log logger = LogFactory.getLog(CommonEfOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the comparison and effect fields to the loaded fields; efAudit and checkHeader read
        // them from the operation's data entities.
        Set<String> propSet = Sets.union(Sets.union(Sets.union(getHeaderDiffList(), getEntryDiffList()),getSubEntryDiffList()), getEffectProps());
        e.getFieldKeys().addAll(propSet);
        Set<String> addFileKeys = getAddFileKeys();
        if (!CadEmptyUtils.isEmpty(addFileKeys)) {
            e.getFieldKeys().addAll(addFileKeys);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        if (CadEmptyUtils.isEmpty(dataEntities)) {
            return;
        }

        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<String> appNumSet = Sets.newHashSetWithExpectedSize(3);
        // All bills are checked before any is processed, so one missing org or app number fails
        // the whole batch before any change is made.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDynamicObject(getOrgKey());
            if (org == null) {
                throw new KDBizException(ResManager.loadKDString(
                        "未获取到核算组织，请检查核算组织设值。", "CommonEfOpPlugin_0", "macc-sca-form",
                        new Object[0]));
            }
            long orgId = org.getLong("id");
            String appNum = dataEntity.getString("appnum");
            if (StringUtils.isEmpty(appNum)) {
                throw new KDBizException(ResManager.loadKDString("未获取到业务标识，请检查业务标识设值。", "CommonEfOpPlugin_1", "macc-sca-form",
                    new Object[0]));
            }
            orgIdSet.add(orgId);
            appNumSet.add(appNum);
        }
        List<String> startEfStr = getStartEfStr(orgIdSet, appNumSet);
        for (DynamicObject dataEntity : dataEntities) {
            // Cannot be null here; the first loop already threw for a missing org.
            String orgId = dataEntity.getDynamicObject(getOrgKey()).getString("id");
            String entityId = dataEntity.getDataEntityType().getName();
            String appNum = dataEntity.getString("appnum");
            // The key is org id, entity name and app number joined with no separator, in that
            // order; it must be built the same way as in getStartEfStr or no bill will ever match.
            // Example: org 100, entity "bill", app "sca" gives "100billsca".
            if (startEfStr.contains(orgId.concat(entityId).concat(appNum))) {
                // Operation keys other than these three get no effective-date handling.
                switch (operationKey) {
                    case "audit":
                        efAudit(dataEntity);
                        break;
                    case "unaudit":
                        efUnAudit(dataEntity,null);
                        break;
                    case "delete":
                        efDelete(dataEntity,null);
                        break;
                }
            } else {
                // Date control is off for this bill, so only empty dates are filled with defaults
                // and existing values are kept.
                logger.info("核算组织".concat(orgId).concat("单据标识").concat(entityId).concat("业务标识").concat(appNum)
                        .concat("在成本参数未开启有效日期控制"));
                Date effectDate = dataEntity.getDate("effectdate");
                if (effectDate == null) {
                    dataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
                }

                Date expDate = dataEntity.getDate("expdate");
                if (expDate == null) {
                    dataEntity.set("expdate", DateUtils.getDeFaultExpDate());

                }
            }
        }
        //处理其他逻辑
        beforeExecuteOpTransactionEf();

    }

    protected void beforeExecuteOpTransactionEf(){}

    private void efDelete(DynamicObject dataEntity,BeforeOperationArgs e) {
        Date effectDate = dataEntity.getDate("effectdate");
        Date expDate = dataEntity.getDate("expdate");
        // Under date control, a bill can only be deleted when both effectdate and expdate are
        // still empty.
        if (expDate != null || effectDate != null) {
            throw new KDBizException(ResManager.loadKDString("当前核算组织下单据在成本参数开启了有效日期控制，单据不允许删除。", "CommonEfOpPlugin_2", "macc-sca-form",
                    new Object[0]));
        }
    }

    private void efUnAudit(DynamicObject dataEntity, BeforeOperationArgs e) {
        String entityId = dataEntity.getDataEntityType().getName();
        long sourceId = dataEntity.getLong("sourceid");
        // A non-zero sourceid marks the bill as a history copy of another bill, and history copies
        // may not be unaudited.
        if (!CadEmptyUtils.isEmpty(sourceId)) {
            //备份单
            throw new KDBizException(ResManager.loadKDString(
                    "当前核算组织下单据在成本参数开启了有效日期控制，备份单据不允许反审核。", "CommonEfOpPlugin_3", "macc-sca-form",
                    new Object[0]));
        } else {
            //原单
            CloneUtils cloneUtils = new CloneUtils(true,true);
            // The clone becomes the history copy of the audited state. It is taken before
            // effectdate is changed below, so the history keeps the old effect date while its
            // expdate becomes now.
            DynamicObject clone = (DynamicObject)cloneUtils.clone(dataEntity);
            Date now = DateUtils.getCurrentSystemTime();
            String newBillNo = ID.genStringId();
            clone.set(getBillNoKey(), newBillNo);
            clone.set("expdate", now);
            clone.set("effectstatus", 0);
            clone.set("sourceid", dataEntity.getLong("id"));
            clone.set("creator", RequestContext.get().getCurrUserId());
            clone.set("createtime", now);
            clone.set("billstatus", "C");
            OperationResult result = OperationServiceHelper
                    .executeOperate("save", entityId, new DynamicObject[]{clone}, OperateOption.create());
            if (result.isSuccess()) {
                logger.info("反审核创建历史单成功，单号：{}",newBillNo);
                // The original only gets its new effect date once the history save succeeded; a
                // failed save throws and rolls back the whole operation.
                dataEntity.set("effectdate", now);
            } else {
                logger.error("反审核创建历史单失败:{}",OperationResultHelper.errorMsgHandle(result));
                throw new KDBizException(OperationResultHelper.errorMsgHandle(result));
            }

        }
    }

    private void efAudit(DynamicObject dataEntity) {
        String entityId = dataEntity.getDataEntityType().getName();
        Set<String> headerDiffList = getHeaderDiffList();
        Set<String> entryDiffList = getEntryDiffList();
        Set<String> subEntryDiffList = getSubEntryDiffList();
        Set<String> effectProps = getEffectProps();
        String headerNames = String.join(",", headerDiffList);
        String effectNames = String.join(",", effectProps);
        headerNames = headerNames.concat(",").concat(effectNames).concat(",billstatus");
        for (String entryPropName : entryDiffList) {
            headerNames = headerNames.concat(",").concat(getEntryEntityKey().concat(".").concat(entryPropName));
        }
        for (String subEntryPropName : subEntryDiffList) {
            headerNames = headerNames.concat(",").concat(getSubEntryEntityKey().concat(".").concat(subEntryPropName));
        }
        for (Map.Entry<String, Set<String>> otherEntry : getOtherEntryDiffLists().entrySet()) {
            for (String entryPropName : otherEntry.getValue()) {
                headerNames = headerNames.concat(",").concat(otherEntry.getKey().concat(".").concat(entryPropName));
            }
        }
        long id = dataEntity.getLong("id");

        // Histories point back to this bill through sourceid; sorted by expdate descending, so
        // index 0 is the most recently closed copy.
        DynamicObject[] historyList = BusinessDataServiceHelper.load(entityId, headerNames,
                new QFilter[]{new QFilter("sourceid", "=", id)}, "expdate desc");

        if (!CadEmptyUtils.isEmpty(historyList)) {
            DynamicObject previousDy = headerDiffList.isEmpty()
                    ? BusinessDataServiceHelper.loadSingle(historyList[0].getPkValue(), entityId) : historyList[0];
            // When the header differs, neither bill is touched and this bill keeps the dates set
            // at unaudit.
            boolean isHeaderSame = checkHeader(dataEntity, previousDy);
            if (isHeaderSame) {
                DynamicObject modifiedDy = checkEntry(dataEntity, previousDy, getEntryEntityKey(), getEntryDiffList(), getSubEntryEntityKey());
                for (Map.Entry<String, Set<String>> otherEntry : getOtherEntryDiffLists().entrySet()) {
                    modifiedDy = modifiedDy != null ? modifiedDy : checkEntry(dataEntity, previousDy, otherEntry.getKey(), otherEntry.getValue(), null);
                }
                if (modifiedDy != null) {
                    // The history is reloaded in full before saving, since the copy above only
                    // holds the comparison fields. A failed save here is only logged and does not
                    // stop the audit.
                    modifiedDy = BusinessDataServiceHelper.loadSingle(modifiedDy.getPkValue(),entityId);
                    OperationResult result = OperationServiceHelper.executeOperate("save", entityId,
                            new DynamicObject[] {modifiedDy}, OperateOption.create());
                    if (result.isSuccess()) {
                        logger.info("单据体存在差异，保存差异数据成功:{}",modifiedDy.getString(getBillNoKey()));
                    } else {
                        logger.error("单据体存在差异，保存差异数据失败:{}",OperationResultHelper.errorMsgHandle(result));
                    }
                } else {
                    // Header and entries both match the latest history, so that copy adds nothing:
                    // this bill takes over its effect date, stays open-ended, and the copy is
                    // deleted.
                    dataEntity.set("effectdate", previousDy.getDate("effectdate"));
                    dataEntity.set("expdate", DateUtils.getDeFaultExpDate());
                    previousDy.set("billstatus","A");
                    DeleteServiceHelper.delete(dataEntity.getDataEntityType(),new Object[]{previousDy.getPkValue()});
                }

            }
        } else {
            // No history means the bill was never unaudited under date control, so it gets the
            // default validity range.
            dataEntity.set("effectdate", DateUtils.getDefaultEffectDate());
            dataEntity.set("expdate", DateUtils.getDeFaultExpDate());
        }
    }

    private boolean checkHeader(DynamicObject dataEntity, DynamicObject previousDy) {
        Set<String> headerDiffList = getHeaderDiffList();
        // An empty list means compare every header property of the entity.
        if (headerDiffList.isEmpty()) {
            headerDiffList = EntityPropertyHelper.getPropertys(dataEntity.getDataEntityType().getName());
        }
        // Bookkeeping fields always differ between a bill and its history copy, so they are left
        // out of the comparison.
        headerDiffList.removeAll(Sets
                .newHashSet(getBillNoKey(), "billstatus", "modifier", "effectstatus", "sourceid", "modifytime", "effectdate", "expdate", "creator",
                        "createtime", "auditor", "auditdate"));
        for (String headerProp : headerDiffList) {
            Object currentObj = dataEntity.get(headerProp);
            Object preObj = previousDy.get(headerProp);
            // Values are compared by their string form; both null counts as equal, exactly one
            // null as a difference.
            if (currentObj != null && preObj != null) {
                if (!currentObj.toString().equals(preObj.toString())) {
                    return false;
                }
            } else if (currentObj == null && preObj != null) {
                return false;
            } else if (currentObj != null && preObj == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the history bill marked effectstatus "0" when the entry's rows differ, or null when they
     * match or both are absent. An entry without a sub-entry (subEntryKey null) compares its own fields only.
     */
    private DynamicObject checkEntry(DynamicObject dataEntity, DynamicObject previousDy, String entryKey, Set<String> entryDiffList, String subEntryKey) {
        DynamicObjectCollection currentEntry = dataEntity.getDynamicObjectCollection(entryKey);
        DynamicObjectCollection preEntry = previousDy.getDynamicObjectCollection(entryKey);
        boolean isCurrentEntryNull = currentEntry == null;
        boolean isPreEntryNull = preEntry == null;
        if (isCurrentEntryNull && isPreEntryNull) {
            return null;
        }
        if (!isCurrentEntryNull && !isPreEntryNull) {
            //单据体均不为空
            if (currentEntry.size() != preEntry.size()) {
                previousDy.set("effectstatus", "0");
                return previousDy;
            } else {
                if (entryDiffList.isEmpty()) {
                    entryDiffList = EntityPropertyHelper.getEntryPropertys(dataEntity.getDataEntityType().getName(),entryKey);
                }
                List<String> currentEntryKey = Lists.newArrayListWithExpectedSize(currentEntry.size());
                for (DynamicObject curEntryItem : currentEntry) {
                    // The row key joins the diff field values, and then the sub-entry values, each
                    // followed by a separator. Reference fields contribute their id, so material 1001
                    // with quantity 5 gives "1001", separator, "5", separator. Null values add only
                    // the separator.
                    StringBuilder currentItemKey = new StringBuilder();
                    for (String field : entryDiffList) {
                        Object o = curEntryItem.get(field);
                        if (o != null) {
                            if (o instanceof DynamicObject) {
                                currentItemKey.append(((DynamicObject) o).getLong("id"));
                            } else {
                                currentItemKey.append(o.toString());
                            }
                        }
                        currentItemKey.append('\u0001');
                    }
                    List<DynamicObject> productSubEntry = subEntryKey == null ? Collections.emptyList() : curEntryItem.getDynamicObjectCollection(subEntryKey);
                    for (DynamicObject subEntry : productSubEntry) {
                        Set<String> subEntryDiffList = getSubEntryDiffList();
                        for (String diffKey : subEntryDiffList) {
                            Object o = subEntry.get(diffKey);
                            if (o != null) {
                                if (o instanceof DynamicObject) {
                                    currentItemKey.append(((DynamicObject) o).getLong("id"));
                                } else {
                                    currentItemKey.append(o.toString());
                                }
                            }
                            currentItemKey.append('\u0001');
                        }
                    }
                    // 分录键包含子分录的值，与历史单的键构造方式一致
                    currentEntryKey.add(currentItemKey.toString());

                }
                for (DynamicObject preEntryItem : preEntry) {
                    StringBuilder preEntryItemKey = new StringBuilder();
                    for (String field : entryDiffList) {
                        Object o = preEntryItem.get(field);
                        if (o != null) {
                            if (o instanceof DynamicObject) {
                                preEntryItemKey.append(((DynamicObject) o).getLong("id"));
                            } else {
                                preEntryItemKey.append(o.toString());
                            }
                        }
                        preEntryItemKey.append('\u0001');
                    }
                    List<DynamicObject> productSubEntry = subEntryKey == null ? Collections.emptyList() : preEntryItem.getDynamicObjectCollection(subEntryKey);
                    for (DynamicObject subEntry : productSubEntry) {
                        Set<String> subEntryDiffList = getSubEntryDiffList();
                        for (String diffKey : subEntryDiffList) {
                            Object o = subEntry.get(diffKey);
                            if (o != null) {
                                if (o instanceof DynamicObject) {
                                    preEntryItemKey.append(((DynamicObject) o).getLong("id"));
                                } else {
                                    preEntryItemKey.append(o.toString());
                                }
                            }
                            preEntryItemKey.append('\u0001');
                        }
                    }
                    // Each history row must find an equal key among the current rows. Each current
                    // key is used once, so duplicate rows must match in number.
                    if (!currentEntryKey.remove(preEntryItemKey.toString())) {
                        previousDy.set("effectstatus", "0");
                        return previousDy;
                    }
                }
                return null;
            }
        } else {
            // Only one side has an entry collection, which counts as a difference.
            previousDy.set("effectstatus", "0");
            return previousDy;
        }

    }

    /**
     * 返回需要比较的单据头的字段
     *
     * @return 字段集合
     */
    protected abstract Set<String> getHeaderDiffList();

    /**
     * 返回需要比较的单据体的字段
     *
     * @return 字段集合
     */
    protected abstract Set<String> getEntryDiffList();

    protected abstract String getEntryEntityKey();

    /**
     * Further entries compared at audit (entry key to its fields), without sub-entries; none by default.
     */
    protected Map<String, Set<String>> getOtherEntryDiffLists() {
        return Collections.emptyMap();
    }

    protected abstract String getSubEntryEntityKey();

    /**
     * 返回单据编号在单据中的字段key
     *
     * @return 编号key
     */
    protected abstract String getBillNoKey();

    /**
     * 返回核算组织在单据中的字段key
     *
     * @return 核算组织字段key
     */
    protected abstract String getOrgKey();

    protected abstract Set<String> getSubEntryDiffList();

    private List<String> getStartEfStr(Set<Long> orgIdSet, Set<String> appNumSet) {
        // Filtered to the settings tab of cost parameters for the orgs and app numbers of the
        // batch, in one query.
        List<String> resultList = Lists.newArrayListWithExpectedSize(128);
        QFilter acctOrgFilter = new QFilter("actorg", "in", orgIdSet);
        acctOrgFilter.and("tab", "=", "settingtabpage");
        acctOrgFilter.and("appnum", "in", appNumSet);
        DynamicObjectCollection efEntityArray = QueryServiceHelper
                .query("cad_sysparam", "id,actorg,effectcontrol,appnum", new QFilter[] {acctOrgFilter});
        for (DynamicObject dynamicObject : efEntityArray) {
            String orgId = dynamicObject.getString("actorg");
            String appNum = dynamicObject.getString("appnum");
            String effectControl = dynamicObject.getString("effectcontrol");
            if (StringUtils.isNotEmpty(effectControl)) {
                String[] entityArray = effectControl.split(",");
                for (String entityId : entityArray) {
                    // Every entity name listed in effectcontrol yields one key per org and app,
                    // e.g. actorg "100", effectcontrol "billA,billB", appnum "sca" give
                    // "100billAsca" and "100billBsca".
                    String current = orgId.concat(entityId).concat(appNum);
                    resultList.add(current);
                }
            }
        }
        return resultList;
    }

    /**
     * 返回业务单据对应的单据类型
     *
     * @return EntityId
     */
    protected abstract String getBillEntityId();

    protected abstract Set<String> getAddFileKeys();

    /**
     * Fields every date-controlled bill must carry, whatever the subclass compares.
     */
    private Set<String> getEffectProps() {
        return Sets.newHashSet("effectdate", "expdate", "sourceid", "appnum", "effectstatus", "creator","createtime");
    }

}
