/*
 * Save operation for custom cost driver standard bills ("sca_diycostdriver"). Before the
 * transaction it clears the manufacturing org when the accounting org does not use multiple
 * factories, and copies each entry's cost object auxiliary property onto the entry. After the
 * transaction it collects every saved bill's primary key, plus the cost accounts of bills whose
 * source type is "NEW". It sorts those accounts into group and crop group sets, then reloads the
 * bills and fills derived fields. Those fields are base unit, entry material, the quantity total
 * and group account fields, and the reloaded bills are written back through an update.
 */
package kd.macc.sca.opplugin.allocstd;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class DiyCostDriverSaveOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * The cost driver's allocclass is compared with this value; a match means allocation by cost
     * center, so entries lose their cost object and material.
     */
    private static final String  COSTCENTER = "COSTCENTER";
	private static final Log logger = LogFactory.getLog(DiyCostDriverSaveOpPlugin.class);
    private static final String       [] billFile                 = {"org", "manuorg", "costdriver", "costcenter", "qty"};
    private static final String       [] entryFile               = {"benefcostcenter", "matnum", "matauxpty", "matversion", "entryqty", "costobject", "material", "auxpty"};
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make sure the listed bill and entry fields are loaded on the data entities
        // that the later transaction events read.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("benefcostcenter");
        fieldKeys.add("costcentergroup");
        fieldKeys.add("costcenter");
        fieldKeys.add("costobject");
        fieldKeys.add("costdriver");
        fieldKeys.add("entryqty");
        fieldKeys.add("material");
        fieldKeys.add("manuorg");
        fieldKeys.add("appnum");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("expdate");
        fieldKeys.add("effectdate");
        fieldKeys.add("auxpty");
        fieldKeys.add("sourcetype");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.benefcostcenter");
        fieldKeys.add("entryentity.costobject");
        fieldKeys.add("entryentity.matnum");
        fieldKeys.add("entryentity.matauxpty");
        fieldKeys.add("entryentity.materialgroup");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DiyCostDriverSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            // The manufacturing org is kept only when the bill's accounting org has multiple
            // factories enabled; otherwise it is set to null.
            boolean isOrgEnableMulFactory = OrgHelper.isOrgEnableMultiFactory(data.getLong("org.id"));
            if(!isOrgEnableMulFactory){
                data.set("manuorg", null);
            }
            List<DynamicObject> entryEntity=data.getDynamicObjectCollection("entryentity");
            for(DynamicObject dynamicObject:entryEntity){
                DynamicObject costObject=dynamicObject.getDynamicObject("costobject");
                if(costObject !=null){
                    long auxptyId=costObject.getLong("auxpty.id");
                    // The auxpty id is copied only when it is not empty, so an entry keeps its own
                    // auxiliary property when the cost object has none.
                    if(!CadEmptyUtils.isEmpty(auxptyId)){
                        dynamicObject.set("auxpty_id",auxptyId);
                    }
                }
            }
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        Set<Object> fids = new HashSet<>(10);

        Set<Long> costAccountIdForNew = new HashSet<>(10);
        for (DynamicObject data : datas) {
            String sourceType = data.getString("sourcetype");
            // Only bills with source type "NEW" add their cost account for group classification,
            // but every bill's primary key goes into fids.
            if ("NEW".equals(sourceType)) {
                // 成本核算体系表有可能为整型
                Object costAccount = data.get("costaccount");
                // The cost account is read as a reference's id or as a plain Long; a value of any
                // other type adds nothing.
                if (costAccount instanceof DynamicObject) {
                    costAccountIdForNew.add(data.getLong("costaccount.id"));
                } else if (costAccount instanceof Long) {
                    costAccountIdForNew.add(data.getLong("costaccount"));
                }
            }
            fids.add(data.getPkValue());
        }

        Set<Long> grpAcs = new HashSet<>(10);
        Set<Long> cropAcs = new HashSet<>(10);

        for (Long costAccountId : costAccountIdForNew) {

            if (grpAcs.contains(costAccountId) || cropAcs.contains(costAccountId)) {
                continue;
            }
            // The two checks are independent, so one account can fall into both the group and the
            // crop group set.
            if (GroupCostHelper.isGroupCostAccount(costAccountId)) {
                grpAcs.add(costAccountId);
            }
            if (GroupCostHelper.isCropGroupCostAccount(costAccountId)) {
                cropAcs.add(costAccountId);
            }
        }
        setEntity(fids,grpAcs,cropAcs);


    }
	/**
	 * Reloads the saved bills by primary key and fills derived fields. Bills that cannot be
	 * loaded, or that have no entries, are skipped before their derived fields are filled.
	 */
	private void setEntity(Set<Object> ids, Set<Long> grpAcs, Set<Long> cropAcs) {
		if(CadEmptyUtils.isEmpty(ids))
			return;
		DynamicObject [] diyCostdBill = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("sca_diycostdriver"));
		if(CadEmptyUtils.isEmpty(diyCostdBill))
			return;
		for (DynamicObject bill : diyCostdBill) {
			//主表字段costbaseunit填充
			DynamicObject costdriverobj = bill.getDynamicObject("costdriver");
			// The base unit is taken from the referenced cost driver's unit.
			bill.set("costbaseunit", costdriverobj.getLong("unit.id"));
			// 成本驱动因素标准的分配依据
			String allocclass = costdriverobj.getString("allocclass");
			List<DynamicObject> entryentitys = bill.getDynamicObjectCollection("entryentity");
			if(CadEmptyUtils.isEmpty(entryentitys))
				continue;

			//数量合计
			BigDecimal sum = new BigDecimal(0);
			for (DynamicObject entry : entryentitys) {
				//entryentity.entryqty单据体分配数量合计
				BigDecimal entryQty = entry.getBigDecimal("entryqty");
				// The entry quantities add up to the header qty; for example, entries of 2 and 3.5
				// give a qty of 5.5.
				sum = sum.add(entryQty);

				if(COSTCENTER.equals(allocclass)){
					entry.set("costobject", null);
					entry.set("material", null);
					continue;
				}else{
					DynamicObject costObject = entry.getDynamicObject("costobject");

					// An entry without a cost object keeps whatever material it already holds.
					if(costObject == null)
						continue;

					long material = costObject.getLong("material.id");

					entry.set("material", material);
				}
			}
			bill.set("qty", sum);
			// The cost account stays 0L when the field is neither a reference nor a Long.
			Long costAccount = 0L;
			if (bill.get("costaccount") instanceof DynamicObject) {
				costAccount = bill.getLong("costaccount.id");
			} else if (bill.get("costaccount") instanceof Long) {
				costAccount = bill.getLong("costaccount");
			}
			// For a group cost account, grporg takes the bill's org and grpcostacccount takes the
			// account id.
			if (grpAcs.contains(costAccount)) {
				bill.set("grporg", bill.get("org"));
				bill.set("grpcostacccount", costAccount);
			}
			if (cropAcs.contains(costAccount)) {
				bill.set("cropcostaccount", costAccount);
			}
		}
		// Only the bills reloaded here are written back, including the entry changes made in the
		// loop.
		SaveServiceHelper.update(diyCostdBill);
	}
    /**
     * 是否根据核算组织进行生失效
     */
    private boolean isEnableEffectByOrg(Long orgId, String appId) {
        // The lookup always uses the "sca_diycostdriver" entity key, with the given org and app
        // id.
        return SysParamHelper.getEnableEffectByOrg(orgId, appId, "sca_diycostdriver");
    }
   
}
