/*
 * Audits resource-usage collection bills and turns each audited bill into resource-absorb cost
 * bills. Before audit, a validator checks bills whose appnum is "sca": the accounting organisation
 * must map to a cost type, and each bill's resource must resolve to a priced resource through the
 * price rule. After the transaction, endOperationTransaction resolves up to three book contexts
 * (main, resource book and group book) once for the whole batch. For each bill it calls
 * generateResourceAbsorbBill per context, which checks each cost account's period and calls
 * createResourceAbsorbBillInfo for every entry row. The built bills accumulate in one shared list
 * that is saved in chunks at the end. The first bill's appnum, org and manuorg decide the context
 * for every bill in the batch.
 */
package kd.macc.sca.opplugin.allocstd;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.constants.ResourceAbsorbParam;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.ResourceAbsorbHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 资源消耗量归集单审核
 */
public class ResourceAuditOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Unit ids compared against both an entry's workhour.id and a resource's resourceunit.id;
     * createResourceAbsorbBillInfo multiplies by 60 for the first and divides by 60 for the
     * second, and passes any other unit through as minutes.
     */
    private static final String HOUR_UNIT_OLD = "10";
    private static final String SECOND_UNIT = "8";
    private static final Log logger = LogFactory.getLog(ResourceAuditOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every sca_resourceuse field plus the entry-row keys that the validator and
        // createResourceAbsorbBillInfo read, so those reads find loaded values.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(EntityMetadataCache.getDataEntityType("sca_resourceuse").getFields().keySet());
        fieldKeys.add("entryentity");
        fieldKeys.add("facthour");
        fieldKeys.add("seq");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("opra");
        fieldKeys.add("material");
        fieldKeys.add("auxpty");
        fieldKeys.add("costobject");
        fieldKeys.add("workhour");
        fieldKeys.add("facthour");
        fieldKeys.add("factuse");
        fieldKeys.add("factbatch");
        fieldKeys.add("pricedate");
        fieldKeys.add("bookdate");
        fieldKeys.add("processentryid");
        fieldKeys.add("otherprofitcenter");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // 资源消耗归集单添加资源成本类型关联检验
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Only the cost rule plan is set on this parameter; the cost-account and period
                // maps filled by buildCostAndPeriod are not needed for the price lookup here.
                ResourceAbsorbParam resourceSbsParam = new ResourceAbsorbParam();
                // 获取全部业务单据
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Expects at least one bill: the first one's app, org and manufacturing org stand
                // for the whole batch.
                DynamicObject dynamicObject = dataEntities[0].getDataEntity();
                String appNum = dynamicObject.getString("appnum");
                // 获取核算组织
                long org = dynamicObject.getLong("org.id");
                // 获取制造组织
                long manuOrg = dynamicObject.getLong("manuorg.id");
                // Bills from any app other than "sca" pass without checks.
                if (!"sca".equals(appNum)) {
                    return;
                }
                // 获取业务单据中用到的资源ID
                Set<Long> sourceIds = getResourceIds(dataEntities);
                Map<String, List<DynamicObject>> resourceMap = new HashMap<>(16);
                // Stays 0 and resourceMap stays empty when the org has no cost type; in that case
                // every bill gets the first error instead of a price lookup.
                long costType = 0;
                // 获取有足够维护级别的资源，并获取资源价格Map
                DynamicObject costTypeByOrg = ResourceAbsorbHelper.getCostTypeByOrg(org, manuOrg);
                if (costTypeByOrg != null) {
                    costType = costTypeByOrg.getLong("costType");
                    resourceMap =
                            ResourceAbsorbHelper.getResourceMap(Sets.newHashSet(costType), sourceIds, null);
                    resourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(Sets.newHashSet(costType)));
                }
                // Each bill gets at most one error: either the missing cost type or the missing
                // price.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject entityDataEntity = dataEntity.getDataEntity();
                    if (costTypeByOrg == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前单据对应的核算组织未关联成本类型，审核失败。",
                                "ResourceAuditOpPlugin_0", "macc-sca-form", new Object[]{}));
                    } else {
                        // 资源价格校验；如果没有配置价格，提示
                        DynamicObject resourceObj =
                                ResourceAbsorbHelper.getResourceByPriceRule(costType, entityDataEntity, resourceMap, resourceSbsParam);
                        if (resourceObj == null) {
                            this.addErrorMessage(dataEntity, ResManager
                                    .loadKDString("当前单据对应的资源未维护资源标准费用价目表，审核失败。", "ResourceAuditOpPlugin_1",
                                            "macc-sca-form", new Object[]{}));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // As in the validator, the first bill supplies the org, book ids and app for the whole
        // batch.
        DynamicObject[] dataEntities = e.getDataEntities();
        // 检查处理资源消耗归集单数据
        DynamicObject dynamicObject = dataEntities[0];
        String appNum = dynamicObject.getString("appnum");
        // 获取核算组织
        long org = dynamicObject.getLong("org.id");
        // 集团组织
        long grpOrg = dynamicObject.getLong("grporg.id");
        // 成本核算账簿
        long costAccountId = dynamicObject.getLong("costaccount.id");
        // 资源成本核算账簿
        long cropCostAccountId = dynamicObject.getLong("cropcostaccount.id");
        // 集团成本核算账簿
        long grpCostAcccountId = dynamicObject.getLong("grpcostacccount.id");
        // 获取制造组织
        long manuOrg = dynamicObject.getLong("manuorg.id");
        if (!"sca".equals(appNum)) {
            return;
        }
        // 获取业务单据中用到的资源ID
        Set<Long> sourceIds = getResourceIds(dataEntities);
        // 获取有足够维护级别的资源，并获取资源价格Map
        DynamicObject costType = ResourceAbsorbHelper.getCostTypeByOrg(org, manuOrg);
        // buildCostAndPeriod fills the cost-account set, account org, period, period-start,
        // currency and precision maps that generateResourceAbsorbBill and
        // createResourceAbsorbBillInfo read.
        ResourceAbsorbParam resourceSbsParam = new ResourceAbsorbParam();
        ResourceAbsorbHelper.buildCostAndPeriod(org, costAccountId, resourceSbsParam);
        // costType is used without a null check, so this relies on the validator having rejected
        // bills whose org has no cost type.
        Map<String, List<DynamicObject>> resourceMap =
                ResourceAbsorbHelper.getResourceMap(Sets.newHashSet(costType.getLong("costType")), sourceIds, null);
        resourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(Sets.newHashSet(costType.getLong("costType"))));
        ResourceAbsorbParam cropResourceSbsParam = null;
        DynamicObject cropCostType = null;
        Map<String, List<DynamicObject>> cropResourceMap = null;

        // The resource book context is built only when the bill names a resource cost book; it
        // looks up the cost type with the same org and manufacturing org as the main context.
        if (!CadEmptyUtils.isEmpty(cropCostAccountId)) {
            cropCostType = ResourceAbsorbHelper.getCostTypeByOrg(org, manuOrg);
            cropResourceSbsParam = new ResourceAbsorbParam();
            ResourceAbsorbHelper.buildCostAndPeriod(org, cropCostAccountId, cropResourceSbsParam);
            cropResourceMap = ResourceAbsorbHelper.getResourceMap(Sets.newHashSet(cropCostType.getLong("costType")), sourceIds, null);
            cropResourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(Sets.newHashSet(cropCostType.getLong("costType"))));
        }

        ResourceAbsorbParam grpResourceSbsParam = null;
        DynamicObject grpCostType = null;
        Map<String, List<DynamicObject>> grpResourceMap = null;

        // The group book context uses the group org with manufacturing org 0 and is skipped
        // entirely when that lookup finds no cost type.
        if (!CadEmptyUtils.isEmpty(grpCostAcccountId)) {
            grpCostType = ResourceAbsorbHelper.getCostTypeByOrg(grpOrg, 0L);
            if (grpCostType != null) {
                grpResourceSbsParam = new ResourceAbsorbParam();
                ResourceAbsorbHelper.buildCostAndPeriod(grpOrg, grpCostAcccountId, grpResourceSbsParam);
                grpResourceMap = ResourceAbsorbHelper.getResourceMap(Sets.newHashSet(grpCostType.getLong("costType")), sourceIds, null);
                grpResourceSbsParam.setCostRulePlan(ResourceAbsorbHelper.getRulePlanByCostTypes(Sets.newHashSet(grpCostType.getLong("costType"))));
            }
        }

        // 资源消耗归集单生成资源费用吸收成本单
        List<DynamicObject> resourceAbsorbList = new ArrayList<>(16);
        // Caches the profit-center flag per cost account across all bills and all three contexts,
        // so the ProfitCenterHelper checks run once per account.
        Map<Long, Boolean> costaccountProfitCalcMap = new HashMap<>();
        // Each bill yields absorb bills for the main context and, when configured, for the
        // resource and group books.
        for (DynamicObject targetBill : dataEntities) {
            // 构建资源费用吸收成本，并获取资源价格
            generateResourceAbsorbBill(resourceSbsParam, costType, targetBill, resourceMap, resourceAbsorbList,
                    costaccountProfitCalcMap);
            // 资源成本核算账簿
            if (cropResourceSbsParam != null) {
                generateResourceAbsorbBill(cropResourceSbsParam, cropCostType, targetBill, cropResourceMap, resourceAbsorbList,
                        costaccountProfitCalcMap);
            }
            // 集团成本核算账簿
            if (grpResourceSbsParam != null) {
                generateResourceAbsorbBill(grpResourceSbsParam, grpCostType, targetBill, grpResourceMap, resourceAbsorbList,
                        costaccountProfitCalcMap);
            }
        }
        if (!resourceAbsorbList.isEmpty()) {
            // Saves in chunks of 300; for example, 650 built bills are saved as 300, 300 and 50.
            List<List<DynamicObject>> partition = Lists.partition(resourceAbsorbList, 300);
            for (List<DynamicObject> saveObj : partition) {
                SaveServiceHelper.save(saveObj.toArray(new DynamicObject[] {}));
            }
        }
    }

    private void generateResourceAbsorbBill(ResourceAbsorbParam resourceSbsParam, DynamicObject costType,
                                            DynamicObject targetBill, Map<String, List<DynamicObject>> resourceMap, List<DynamicObject> resourceAbsorbList,
                                            Map<Long, Boolean> costaccountProfitCalcMap) {
        // A null parameter means that book context was not configured for this batch.
        if (resourceSbsParam == null) {
            return;
        }
        for (Long costAccount : resourceSbsParam.getCostAccountSet()) {
            // The flag is true only when the account org has profit centers enabled and the cost
            // account is a profit-center account.
            Boolean otherProfitCenterGenAbsorb = costaccountProfitCalcMap.get(costAccount);
            if (otherProfitCenterGenAbsorb == null) {
                otherProfitCenterGenAbsorb = ProfitCenterHelper.isEnableProfitCenter(resourceSbsParam.getAccountOrg())
                        && ProfitCenterHelper.isProfitCenterCostAccount(costAccount);
                costaccountProfitCalcMap.put(costAccount, otherProfitCenterGenAbsorb);
            }
            // The period comes from the cost account and its start date from that period; a bill
            // is used only when its book date is on or after that start, otherwise it is logged
            // and skipped for this account.
            Long period = resourceSbsParam.getCostAccountPeriodMap().get(costAccount);
            Date periodStart = resourceSbsParam.getPeriodTimeMap().get(period);
            Date bookDate = targetBill.getDate("bookdate");
            if (periodStart != null && bookDate.compareTo(periodStart) >= 0) {
                DynamicObjectCollection dynamicObjects = targetBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject resEntry : dynamicObjects) {
                    // The entry's own profit center is taken from its cost object, or 0 when the
                    // row has no cost object.
                    Long profitCenter =
                            resEntry.get("costobject") == null ? 0L : resEntry.getLong("costobject.profitcenter.id");
                    createResourceAbsorbBillInfo(resourceSbsParam, costType, targetBill, resourceMap,
                            resourceAbsorbList, resEntry, costAccount, period, bookDate, profitCenter, false);
                    // A second "other profit center" bill is built only when the account flag is
                    // set and the row names a nonzero other profit center that differs from its
                    // own.
                    if (otherProfitCenterGenAbsorb) {
                        Long otherProfitCenter = 0L;
                        // The field may hold a loaded object or a bare id, so both forms are read.
                        if (resEntry.get("otherprofitcenter") instanceof DynamicObject) {
                            otherProfitCenter = resEntry.getLong("otherprofitcenter.id");
                        } else {
                            otherProfitCenter = resEntry.getLong("otherprofitcenter");
                        }
                        if (!CadEmptyUtils.isEmpty(otherProfitCenter) && !profitCenter.equals(otherProfitCenter)) {
                            createResourceAbsorbBillInfo(resourceSbsParam, costType, targetBill, resourceMap,
                                    resourceAbsorbList, resEntry, costAccount, period, bookDate, otherProfitCenter, true);
                        }
                    }
                }
            } else {
                logger.info("单据==>{}记账日期在当前期间开始日期之前，不生成费用吸收成本单", targetBill.getString("billno"));
            }
        }

    }

    /**
     * 创建资源费用吸收成本单
     * @param resEntry 资源消耗归集单-成本对象
     * @param costAccount 成本核算账簿
     * @param period 当前期间
     */
    private boolean createResourceAbsorbBillInfo(ResourceAbsorbParam resourceSbsParam, DynamicObject costType,
                                                 DynamicObject targetBill, Map<String, List<DynamicObject>> resourceMap, List<DynamicObject> resourceAbsorbList,
                                                 DynamicObject resEntry, Long costAccount, Long period, Date bookDate, Long otherProfitCenter,
                                                 boolean profitCenterGenAbsorb) {
        // 判断是否要生成资源费用吸收成本单；是否有足够维护级别的资源；如果没有价格，不生成费用吸收成本单
        DynamicObject resourceObj = null;
        // Regular bills use the price rule with the cost rule plan; the other-profit-center bill
        // uses getWxResourceByPriceRule, which takes no parameter object.
        if (!profitCenterGenAbsorb) {
            resourceObj = ResourceAbsorbHelper.getResourceByPriceRule(costType.getLong("costType"), targetBill, resourceMap,
                    resourceSbsParam);
        } else {
            resourceObj = ResourceAbsorbHelper.getWxResourceByPriceRule(costType.getLong("costType"), targetBill, resourceMap);
        }
        // Without a priced resource no bill is built; the boolean result is not read by
        // generateResourceAbsorbBill.
        if (resourceObj == null) {
            logger.info("单据==>对应的资源未维护资源标准费用价目表", targetBill.getString("billno"));
            return false;
        }
        // Calculation basis "001" uses work hours, "002" uses the entry's factuse, and any other
        // value uses factbatch.
        String calcBasis = resourceObj.getString("calcbasis");
        String resourceUnit = resourceObj.getString("resourceunit.id");
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal unitPrice = resourceObj.getBigDecimal("amount");
        // 根据计算依据，若为工时，则通过工时单元转换为资源标准费用单位（分钟），否则数量；如果为001，获取标准费用单位为单价即可
        if ("001".equals(calcBasis)) {
            // For hour-based resources the unit price comes from the resource's qty field rather
            // than its amount.
            unitPrice = resourceObj.getBigDecimal("qty");
            String workHour = resEntry.getString("workhour.id");
            BigDecimal factHour = resEntry.getBigDecimal("facthour");
            //如果实际工时不等于0，则进行单位转换
            if (factHour.compareTo(BigDecimal.ZERO) != 0) {
                // Normalises the actual hours to minutes: 2 in HOUR_UNIT_OLD becomes 120, and 90
                // in SECOND_UNIT becomes 1.5 (scale 10, rounding mode 4, half-up); any other unit
                // is kept as is.
                switch (workHour) {
                    case HOUR_UNIT_OLD:
                        qty = factHour.multiply(new BigDecimal(60));
                        break;
                    case SECOND_UNIT:
                        qty = factHour.divide(new BigDecimal(60), 10, 4);
                        break;
                    default:
                        qty = factHour;
                        break;
                }
                // Then converts minutes into the resource's unit: 120 minutes becomes 2 for an
                // hour unit, and 1.5 minutes becomes 90 for a second unit, so 2 hours against a
                // second-based resource ends at 7200.
                if (HOUR_UNIT_OLD.equals(resourceUnit)) {
                    qty = qty.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
                }
                if (SECOND_UNIT.equals(resourceUnit)) {
                    qty = qty.multiply(new BigDecimal(60));;
                }
            } else {
                // A zero fact hour is kept as zero and is rejected by the zero check below.
                qty = factHour;
            }
        } else if ("002".equals(calcBasis)) {
            qty = resEntry.getBigDecimal("factuse");
        } else {
            qty = resEntry.getBigDecimal("factbatch");
        }
        // 判断资源消耗量是否为0，若为0，不生成费用吸收成本单
        if (BigDecimal.ZERO.compareTo(qty) == 0) {
            // A zero quantity from any basis builds no bill.
            logger.info("资源耗用量归集单==>{}对应资源的工时为0", targetBill.getString("billno"));
            return false;
        }
        // The currency is chosen per cost account and also keys the precision lookups below.
        Long currey = resourceSbsParam.getCostActCurrMap().get(costAccount);
        int seq = resEntry.getInt("seq");
        DynamicObject resourceAbsorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
        // For example, bill RU001 row 3 gives "RU001-3", and its other-profit-center copy gives
        // "RU001-3wx".
        resourceAbsorb.set("billno", targetBill.getString("billno") + "-" + seq + (profitCenterGenAbsorb ? "wx" : ""));
        resourceAbsorb.set("period", period);
        resourceAbsorb.set("org", resourceSbsParam.getAccountOrg());
        resourceAbsorb.set("costaccount", costAccount);
        resourceAbsorb.set("costcenter", targetBill.getLong("costcenter.id"));
        // Holds the row's own profit center or, for the second bill, the other profit center,
        // depending on which the caller passed.
        resourceAbsorb.set("profitcenter", otherProfitCenter);
        resourceAbsorb.set("isotherprofitcenter", profitCenterGenAbsorb);
        resourceAbsorb.set("sourcetype", "R");// 来源类型：资源开源
        resourceAbsorb.set("resource", targetBill.getLong("resource.id"));
        resourceAbsorb.set("bizdate", targetBill.get("bizdate"));
        resourceAbsorb.set("bookdate", bookDate);
        resourceAbsorb.set("resourceusebillno", targetBill.get("billno"));// 资源归集单号
        resourceAbsorb.set("resourceuserow", seq); // 业务单据归集行号
        resourceAbsorb.set("costobject", resEntry.get("costobject.id"));
        resourceAbsorb.set("opra", resEntry.get("opra"));
        resourceAbsorb.set("currency", currey);
        resourceAbsorb.set("material", resEntry.get("material"));
        resourceAbsorb.set("auxpty", resEntry.get("auxpty"));
        // Built bills start in status "C" with the current user as creator, modifier and auditor,
        // all sharing one timestamp.
        resourceAbsorb.set("billstatus", "C");
        resourceAbsorb.set("sourcebill", targetBill.getLong("id"));
        resourceAbsorb.set("sourcebillentry", resEntry.getLong("id"));
        resourceAbsorb.set("calcbasis", calcBasis); // 计算依据
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        resourceAbsorb.set("creator", currUserId);
        resourceAbsorb.set("modifier", currUserId);
        resourceAbsorb.set("auditor", currUserId);
        resourceAbsorb.set("createtime", date);
        resourceAbsorb.set("modifytime", date);
        resourceAbsorb.set("auditdate", date);
        resourceAbsorb.set("processentryid", targetBill.get("processentryid"));
        // 成本要素
        DynamicObjectCollection entryEntity = resourceAbsorb.getDynamicObjectCollection("entryentity");
        // The first entry carries the resource's main element; its unit price is rounded to the
        // currency's price precision, and its amount is qty times the unrounded price, rounded to
        // amount precision, for example 1.5 × 10.004 at two places gives price 10.00 and amount
        // 15.01.
        DynamicObject dynamicObjectEntry = entryEntity.addNew();
        dynamicObjectEntry.set("element", resourceObj.get("element"));
        dynamicObjectEntry.set("subelement", resourceObj.get("subelement"));
        dynamicObjectEntry.set("baseunit", resourceObj.get("resourceunit"));
        dynamicObjectEntry.set("qty", qty.setScale(10, RoundingMode.HALF_UP));
        dynamicObjectEntry
                .set("unitprice", unitPrice.setScale(
                        resourceSbsParam.getCurreyMap().get(currey).getInt("priceprecision"), RoundingMode.HALF_UP));
        dynamicObjectEntry
                .set("amount",
                        qty.multiply(unitPrice)
                                .setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("amtprecision"),
                                        RoundingMode.HALF_UP));
        // Adds one entry per attached element row with the same quantity; the price is attaqty, or
        // attaamt when the main element is OUTWORK_ID, rounded the same way.
        DynamicObjectCollection objs = resourceObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject obj : objs) {
            DynamicObject subEntry = entryEntity.addNew();
            subEntry.set("element", obj.get("attaelement"));
            subEntry.set("subelement", obj.get("attasubelement"));
            subEntry.set("baseunit", resourceObj.get("resourceunit"));
            subEntry.set("qty", qty.setScale(10, RoundingMode.HALF_UP));
            BigDecimal price = obj.getBigDecimal("attaqty");
            if (resourceObj.getLong("element.id") == ElementConstant.OUTWORK_ID) {
                price = obj.getBigDecimal("attaamt");
            }
            subEntry.set("unitprice",
                    price.setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("priceprecision"), RoundingMode.HALF_UP));
            subEntry.set("amount",
                    qty.multiply(price)
                            .setScale(resourceSbsParam.getCurreyMap().get(currey).getInt("amtprecision"),
                                    RoundingMode.HALF_UP));
        }
        // The shared list is saved in chunks by endOperationTransaction.
        resourceAbsorbList.add(resourceAbsorb);
        return true;
    }

    /**
     * Collects the distinct resource ids of the validated bills; repeated ids collapse to one.
     */
    private Set<Long> getResourceIds(ExtendedDataEntity[] dataEntities) {
        Set<Long> sourceIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamic = dataEntity.getDataEntity();
            sourceIds.add(dynamic.getLong("resource.id"));
        }
        return sourceIds;
    }

    /**
     * Same collection for the raw bill objects given to endOperationTransaction.
     */
    private Set<Long> getResourceIds(DynamicObject[] dataEntities) {
        Set<Long> sourceIds = new HashSet<>(16);
        for (DynamicObject dynamic : dataEntities) {
            sourceIds.add(dynamic.getLong("resource.id"));
        }
        return sourceIds;
    }

}
