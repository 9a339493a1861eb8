/*
 * Saves manufacturing overhead allocation standards, using MfgFeeAllocStdSaveValidator for
 * validation. Before saving, it makes two passes over all bills. The first clears whichever of
 * each pair of alternative fields the bill's flags do not select, and collects the expense item
 * ids. The second writes expense item master ids, clears execondition unless allocmold is "C", and
 * removes sub-entry rows that lack the selected beneficiary.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造费用分摊标准单保存操作插件
 *
 */
public class MfgFeeAllocStdSaveOpPlugin extends AbstractOperationServicePlugIn {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The save rules live in MfgFeeAllocStdSaveValidator, which this plugin only registers.
		e.getValidators().add(new MfgFeeAllocStdSaveValidator());
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Long> expenseitemIdList = new ArrayList<>();
        for (DynamicObject diyBill : dataEntities) {
            // When issender is true, costcenter is kept and costcentergroup cleared; when it is
            // false, the reverse happens.
            boolean issender = diyBill.getBoolean("issender");
            boolean isexpense = diyBill.getBoolean("isexpense");  
			boolean isbeneficiary = diyBill.getBoolean("isbeneficiary");  
            if(issender){  //成本中心
                diyBill.set("costcentergroup", null);
            }else{ // 成本中心组
                diyBill.set("costcenter", null);
            }
            DynamicObjectCollection entrys = diyBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
            	// The id is collected before the same loop may clear the expense item, so entries
            	// in cost-element mode are still added to the list.
            	expenseitemIdList.add(entry.getLong("expenseitem.id"));
            	// When isexpense is true, the expense item is kept and subelement cleared;
            	// otherwise expenseitem is cleared.
            	if(isexpense){ //费用项目
            		entry.set("subelement", null);
            	}else{  // 费用要素
            		entry.set("expenseitem", null);
            	}
                DynamicObjectCollection dynamicObjectCollection = entry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                	 // When isbeneficiary is true, the beneficiary cost center is kept and
                	 // centergroup cleared; otherwise benefcostcenter is cleared.
                	 if(isbeneficiary){  //成本中心
                		 dynamicObject.set("centergroup", null);
                     }else{  //成本中心组
                    	 dynamicObject.set("benefcostcenter", null);
                     }
				}
            	
            }
        }
        // Master ids for all bills are resolved in one call, after the first pass has collected
        // every id.
        Map<Long, Long> expenseitemMap = MfgfeeBillImportHelper.expenseitemIdToMasterId(expenseitemIdList);
        for (DynamicObject dataEntity : dataEntities) {
        	boolean isBeneficiary = dataEntity.getBoolean("isbeneficiary"); 
        	String allocType = dataEntity.getString("allocmold");
        	// Any allocation type other than "C" has its execution condition cleared.
        	if(!allocType.equals("C")){
        		dataEntity.set("execondition", null);
        	}
        	DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
        	for (DynamicObject entry : entrys) {
        		// Reads the id after the first pass, so an entry whose expense item was cleared is
        		// looked up with id 0. The master id is written only when the map returns a
        		// non-empty value.
        		Long expenseitemMasterId = expenseitemMap.get(entry.getLong("expenseitem.id"));
             	if(!CadEmptyUtils.isEmpty(expenseitemMasterId)){
             		entry.set("expenseitem_id", expenseitemMasterId);
             	}
             	DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
             	// Rows are gathered first and removed after the loop, so the collection is not
             	// changed while it is being iterated.
             	Set<DynamicObject> nullRow = new HashSet<>();
                 for (DynamicObject subentry : subEntrys) {
                	 // A row is removed if both master ids are 0, or if the selected beneficiary
                	 // is 0. For example, with isbeneficiary true, a row whose benefcostcenter
                	 // master id is 0 is removed even when a group is set.
                	 if(subentry.getLong("benefcostcenter.masterid") == 0 && subentry.getLong("centergroup.masterid") == 0) {
                		 nullRow.add(subentry);
						continue;
                	 }else if(isBeneficiary && subentry.getLong("benefcostcenter.masterid") == 0) {
                		 nullRow.add(subentry);
                		 continue;
                	 }else if(!isBeneficiary && subentry.getLong("centergroup.masterid") == 0) {
                		 nullRow.add(subentry);
                		 continue;
                	 }
				 }
                 subEntrys.removeAll(nullRow);
			}
		}
	}
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Lists the header, entry and sub-entry fields that the validator and the clearing steps
		// read, so they are loaded.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("entryentity");
		fieldKeys.add("subentryentity");
		fieldKeys.add("costcenter");
		fieldKeys.add("benefcostcenter");
		fieldKeys.add("manuorg");
		fieldKeys.add("issender");
		fieldKeys.add("isexpense");
		fieldKeys.add("isbeneficiary");
		fieldKeys.add("costcentergroup");
		fieldKeys.add("subelement");
		fieldKeys.add("expenseitem");
		fieldKeys.add("costdriver");
		fieldKeys.add("allocmold");
		fieldKeys.add("appnum");
		fieldKeys.add("execondition");
		fieldKeys.add("org");
		fieldKeys.add("costaccount");
		fieldKeys.add("centergroup");
		fieldKeys.add("allocdim");
		fieldKeys.add("importdim");
		fieldKeys.add("entryentity.subentryentity");
		fieldKeys.add("appnum");
	}

}
