/*
 * Checks and fills in work-quantity collection bills before save, submit or audit, through one
 * validator added after the shared group-cost validator. For each bill it checks the production
 * organization, cost-object rows and quantities, then takes the base unit from the work activity
 * and rounds the header and row quantities to that unit's precision. On save it then loads enabled
 * cost drivers in status C for the collected work activities and puts one on each bill that has
 * none. On submit and audit it lastly checks that benefiting cost centers have a
 * production-organization mapping. Every failure is added as an error on its own bill, so one pass
 * can report several problems.
 */
package kd.macc.sca.opplugin.allocstd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.opplugin.GroupCostOpValidate;

public class WorkQtyCollecOpPlugin extends AbstractOperationServicePlugIn {

	/**
	 * Entity key of the cost-driver records; fillCostDriver queries the same key.
	 */
	private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";

	/**
	 * Declares the fields loaded with each bill, so the validator below can read them; the row
	 * fields such as entryentity.seq feed the row numbers in its error messages.
	 */
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		final List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("baseunit");
		fieldKeys.add("entryentity");
		fieldKeys.add("costdriver");
		fieldKeys.add("org");
		fieldKeys.add("qty");
		fieldKeys.add("costdriver");
		fieldKeys.add("costcenter");
		fieldKeys.add("entryentity.seq");
		fieldKeys.add("entryentity.costobject");
		fieldKeys.add("entryentity.entryqty");
		fieldKeys.add("entryentity.benefcostcenter");
		fieldKeys.add("entryentity.material");
		fieldKeys.add("appnum");
		fieldKeys.add("manuorg");
		fieldKeys.add("workactivity");
		fieldKeys.add("costaccount");
	}
	
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
		// The group-cost validator is added before the bill validator below, so both run on the
		// same batch.
		super.onAddValidators(e);
        e.addValidator(new GroupCostOpValidate());
        // The helper methods below share the validator's dataEntities batch and operation key, and
        // are driven only from validate().
        e.addValidator(new AbstractValidator() {
            // Rounds the header qty and every row entryqty to the base unit's precision, using a
            // rounding mode chosen from its precisionaccount value; the unit must already be set,
            // which putWorkActivityId does just before.
            private void dealPrecision(ExtendedDataEntity dataEntity) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObject baseunit = bill.getDynamicObject("baseunit");
                String precisionaccount = baseunit.getString("precisionaccount");
                // The values are BigDecimal rounding modes: 4 is HALF_UP by default, "2" picks 1
                // (DOWN) and "3" picks 0 (UP); with precision 2, 1.234 becomes 1.23, 1.23 and 1.24
                // in those modes.
                int roundType = 4;
                if ("2".equals(precisionaccount)) {
                    roundType = 1;
                } else if ("3".equals(precisionaccount)) {
                    roundType = 0;
                }
                bill.set("qty", bill.getBigDecimal("qty").setScale(baseunit.getInt("precision"), roundType));
                final DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
                for (final DynamicObject row : rows) {
                    // Rows use the same precision and mode as the header.
                    row.set("entryqty", row.getBigDecimal("entryqty").setScale(baseunit.getInt("precision"), roundType));
                }
            }
            
            // Puts a cost driver on bills that lack one, found by the bill's work activity; it
            // does nothing when no work activity was collected.
            private void fillCostDriver(final ExtendedDataEntity[] dataEntities, final List<Long> notCostDriverList) {
                if (CadEmptyUtils.isEmpty(notCostDriverList)) {
                    return;
                }
                final QFilter workactivityQF = new QFilter("workactivity", "in", notCostDriverList);
                final QFilter statusQF = new QFilter("status", "=", "C");
                final QFilter enableQF = new QFilter("enable", "=", Boolean.valueOf(true));
                // The appnum filter is built from the first bill only and is used for the whole
                // batch.
                final QFilter appIdFilter = this.getAppIdFilter(dataEntities[0]);
                final QFilter[] qf = { workactivityQF, statusQF, enableQF, appIdFilter };
                final DynamicObject[] costdriverCollec = BusinessDataServiceHelper.load("cad_costdriver", "id, workactivity,allocclass", qf);
                final Map<Long, DynamicObject> map = new HashMap<>();
                if (!CadEmptyUtils.isEmpty(costdriverCollec)) {
                    for (final DynamicObject costdriver : costdriverCollec) {
                        // Drivers are keyed by work activity id; if two match one activity, the
                        // one loaded later wins.
                        map.put(costdriver.getLong("workactivity.id"), costdriver);
                    }
                }
                for (final ExtendedDataEntity dataEntity : dataEntities) {
                    final DynamicObject bill = dataEntity.getDataEntity();
                    // A driver already on the bill is kept, and bills without a work activity are
                    // skipped.
                    if (!CadEmptyUtils.isEmpty(bill.getDynamicObject("costdriver"))) {
                        continue;
                    }
                    final Long workactivityId = bill.getLong("workactivity.id");
                    if (CadEmptyUtils.isEmpty(workactivityId)) {
                        continue;
                    }
                    final DynamicObject costdriver = map.get(workactivityId);
                    // An activity with no matching enabled driver is reported as an error on that
                    // bill, not filled.
                    if (CadEmptyUtils.isEmpty(costdriver)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请先维护作业活动对应的成本动因。", "WorkQtyCollecOpPlugin_3", "macc-sca-form", new Object[0]));
                    } else {
                        bill.set("costdriver", costdriver);
                    }
                }
            }
            
            // Runs only for submit and audit, and only for bills whose organization has
            // multi-factory enabled according to OrgHelper.
            private void checkCenter(final ExtendedDataEntity[] dataEntity, final String operateKey) {
                if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
                    for (final ExtendedDataEntity entity : dataEntity) {
                        final DynamicObject diyBill = entity.getDataEntity();
                        final long orgId = diyBill.getLong("org.id");
                        final String appNum = diyBill.getString("appnum");
                        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                            final DynamicObjectCollection entryEntity = diyBill.getDynamicObjectCollection("entryentity");
                            final Map<Long, DynamicObject> centerMap = new HashMap<Long, DynamicObject>(16);
                            for (final DynamicObject entry : entryEntity) {
                                final DynamicObject benefCostcenter = entry.getDynamicObject("benefcostcenter");
                                // Only benefiting cost centers whose orgduty number is "4" or "5"
                                // are checked; they are keyed by id, so a center on several rows
                                // is checked once, with its last row.
                                if (!CadEmptyUtils.isEmpty(benefCostcenter) && ("4".equals(benefCostcenter.getString("orgduty.number")) || "5".equals(benefCostcenter.getString("orgduty.number")))) {
                                	centerMap.put(benefCostcenter.getLong("id"), entry);
                                }
                            }
                            final Set<Long> centerIds = centerMap.keySet();
                            if (centerIds.isEmpty()) {
                                continue;
                            }
                            // Returns the ids among centerIds that have a production-organization
                            // mapping; every center not in it goes into the message.
                            final Set<Long> centerManuOrgByIds = OrgHelper.getCenterManuOrgByIds(orgId, centerIds, appNum);
                            final StringJoiner joiner = new StringJoiner("；");
                            for (final Map.Entry<Long, DynamicObject> entry : centerMap.entrySet()) {
                                final Long key = entry.getKey();
                                if (!centerManuOrgByIds.contains(key)) {
                                    final DynamicObject value = entry.getValue();
                                    // Each unmapped center adds a piece such as 【number/name】, and
                                    // the pieces are joined with a full-width semicolon.
                                    joiner.add("【" + value.getDynamicObject("benefcostcenter").getString("number") + "/" + value.getDynamicObject("benefcostcenter").getString("name") + "】");
                                }
                            }
                            final String message = joiner.toString();
                            // When every center is mapped the message is empty and the bill
                            // passes.
                            if (!StringUtils.isNotBlank(message)) {
                                continue;
                            }
                            String tips;
                            if ("submit".equals(operateKey)) {
                            	tips = ResManager.loadKDString("提交失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "WorkQtyCollecOpPlugin_4", "macc-sca-form", new Object[0]);
                            } else {
                            	tips = ResManager.loadKDString("审核失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "WorkQtyCollecOpPlugin_5", "macc-sca-form", new Object[0]);
                            }
                            // The joined center list fills the %s slot of the operation-specific
                            // message.
                            this.addErrorMessage(entity, String.format(tips, message));
                            // Moves on, so later bills in the batch are checked as well.
                            continue;
                        }
                    }
                }
            }
            
            // Records the bill's work activity id for fillCostDriver and overwrites baseunit with
            // that activity's unit; bills without a work activity keep their unit and add no id.
            private void putWorkActivityId(final ExtendedDataEntity dataEntity, final List<Long> notCostDriverList) {
                final DynamicObject bill = dataEntity.getDataEntity();
                final DynamicObject workactivity = bill.getDynamicObject("workactivity");
                if (workactivity == null) {
                    return;
                }
                notCostDriverList.add(workactivity.getLong("id"));
                bill.set("baseunit", workactivity.get("unit"));
            }
            
            // Requires header qty > 0, at least one row, each row entryqty > 0, and row quantities
            // that sum to the header; it runs before dealPrecision, so unrounded values are
            // compared.
            private void checkQty(final ExtendedDataEntity dataEntity, final String faultTip) {
                final DynamicObject entity = dataEntity.getDataEntity();
                final BigDecimal qty = entity.getBigDecimal("qty");
                if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s“基本数量”必须>0。", "WorkQtyCollecOpPlugin_7", "macc-sca-form", new Object[0]), faultTip));
                }
                final DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
                if (entryentity != null) {
                    if (!entryentity.isEmpty()) {
                        BigDecimal countQty = BigDecimal.ZERO;
                        for (final DynamicObject entry : entryentity) {
                            final BigDecimal entryqty = entry.getBigDecimal("entryqty");
                            final int seq = entry.getInt("seq");
                            // Each bad row gets its own error naming its seq.
                            if (entryqty == null || entryqty.compareTo(BigDecimal.ZERO) <= 0) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s明细信息第%2$s行“基本数量”必须>0。", "WorkQtyCollecOpPlugin_10", "macc-sca-form", new Object[0]), faultTip, seq));
                            }
                            countQty = countQty.add(entryqty);
                        }
                        if (qty != null && countQty != null) {
                            // For example, a header of 10 with rows 4 and 6 gives diff 0 and
                            // passes, but rows 4 and 5 give diff 1 and an error.
                            final double diff = qty.doubleValue() - countQty.doubleValue();
                            if (BigDecimal.valueOf(diff).compareTo(BigDecimal.ZERO) < 0 || BigDecimal.valueOf(diff).compareTo(BigDecimal.ZERO) > 0) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s单据头数量 ≠ 明细信息数量合计。", "WorkQtyCollecOpPlugin_11", "macc-sca-form", new Object[0]), faultTip));
                            }
                        }
                        return;
                    }
                }
                // Reached when the row collection is null or empty; the return above skips it when
                // rows exist.
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s明细信息不能为空。", "WorkQtyCollecOpPlugin_8", "macc-sca-form", new Object[0]), faultTip));
            }
            
            // When the bill's cost driver has allocclass COSTOBJECT (any case), every row needs a
            // cost object; it sees only a driver already on the bill, because fillCostDriver runs
            // later.
            private void checkCostObjectMust(final ExtendedDataEntity dataEntity, final String faultTip) {
                final DynamicObject entity = dataEntity.getDataEntity();
                final DynamicObject costdriver = entity.getDynamicObject("costdriver");
                if (costdriver == null) {
                    return;
                }
                final String allocclass = costdriver.getString("allocclass");
                if (!"COSTOBJECT".equalsIgnoreCase(allocclass)) {
                    return;
                }
                final DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
                for (final DynamicObject entry : entryentity) {
                    final DynamicObject costobject = entry.getDynamicObject("costobject");
                    if (costobject == null) {
                        // One error is added for each row that lacks a cost object.
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s不满足条件：分配层级为成本核算对象时，成本核算对象为必录。", "WorkQtyCollecOpPlugin_12", "macc-sca-form", new Object[0]), faultTip));
                    }
                }
            }
            
            // For appnum "sca" it matches records whose appnum is "sca" or a single space; for any
            // other value it matches only that appnum.
            private QFilter getAppIdFilter(final ExtendedDataEntity dataEntity) {
                final DynamicObject entity = dataEntity.getDataEntity();
                final String appId = entity.getString("appnum");
                if ("sca".equals(appId)) {
                    final List<String> appNumListForSca = new ArrayList<String>();
                    appNumListForSca.add("sca");
                    appNumListForSca.add(" ");
                    return new QFilter("appnum", "in", appNumListForSca);
                }
                return new QFilter("appnum", "=", appId);
            }
            
            // Requires manuorg when CostAccountHelper reports multi-factory enabled for the bill's
            // organization and appnum.
            private void checkManuorgObjectMust(final ExtendedDataEntity dataEntity, final String faultTip) {
                final DynamicObject entity = dataEntity.getDataEntity();
                final String appnum = entity.getString("appnum");
                final long orgId = entity.getLong("org.id");
                final DynamicObject manuorg = entity.getDynamicObject("manuorg");
                if (CostAccountHelper.isOrgEnableMulFactory(orgId, appnum) && CadEmptyUtils.isEmpty(manuorg)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s保存失败。不满足条件：生产组织为必录。", "WorkQtyCollecOpPlugin_13", "macc-sca-form", new Object[0]), faultTip));
                }
            }
            
            // The per-bill checks run in a fixed order, and the batch-wide steps follow.
            public void validate() {
                // For an operation other than save, submit or audit, the messages get no prefix.
                String faultTip = "";
                final String operateKey = this.getOperateKey();
                if ("save".equals(operateKey)) {
                    faultTip = ResManager.loadKDString("保存失败。", "WorkQtyCollecOpPlugin_0", "macc-sca-form", new Object[0]);
                } else if ("submit".equals(operateKey)) {
                    faultTip = ResManager.loadKDString("提交失败。", "WorkQtyCollecOpPlugin_1", "macc-sca-form", new Object[0]);
                } else if ("audit".equals(operateKey)) {
                    faultTip = ResManager.loadKDString("审核失败。", "WorkQtyCollecOpPlugin_2", "macc-sca-form", new Object[0]);
                }
                final List<Long> notCostDriverList = new ArrayList<Long>();
                // putWorkActivityId must come before dealPrecision so rounding uses the work
                // activity's unit.
                for (final ExtendedDataEntity dataEntity : this.dataEntities) {
                    this.checkManuorgObjectMust(dataEntity, faultTip);
                    this.checkCostObjectMust(dataEntity, faultTip);
                    this.checkQty(dataEntity, faultTip);
                    this.putWorkActivityId(dataEntity, notCostDriverList);
                    this.dealPrecision(dataEntity);
                }
                // Cost drivers are filled only on save, after all bills have added their work
                // activity ids.
                if ("save".equals(operateKey)) {
                    this.fillCostDriver(this.dataEntities, notCostDriverList);
                }
                // The cost-center check runs last, over the whole batch.
                this.checkCenter(this.dataEntities, operateKey);
            }
        });
    }
}
