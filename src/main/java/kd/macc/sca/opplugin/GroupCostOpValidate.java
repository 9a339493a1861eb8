/*
 * Blocks saving records whose cost account is a group or corporate group cost account running in
 * "eliminate markup" mode. validate() reads the field names from the first entity's type and
 * classifies each distinct cost account once through GroupCostHelper. It then checks every entity
 * against that map. The account is read from costaccount, or from collcostaccount when costaccount
 * is absent.
 */
package kd.macc.sca.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class GroupCostOpValidate extends AbstractValidator {
	@Override
	public void validate() {
		// 只支持保存操作
		if (!"save".equals(this.getOperateKey())) {
			return;
		}
		ExtendedDataEntity[] datas = this.dataEntities;
		if (CadEmptyUtils.isEmpty(datas)) {
			return;
		}

		Set<String> propertys = new HashSet<>(10);
		// Only the first entity's type is inspected, so all entities in the batch are assumed to
		// share it.
		DataEntityPropertyCollection properties = datas[0].getDataEntity().getDataEntityType().getProperties();
		for (IDataEntityProperty property : properties) {
			propertys.add(property.getName());
		}
		// 预先按成本账簿提取是否为"剔除加价"模式的集团成本账簿，减少重复查询
		Map<Long, Boolean> costAccountMap = getCostAccountMap(propertys, datas);
		for (ExtendedDataEntity dataEntity : datas) {
			validateSave(dataEntity, propertys, costAccountMap);
		}
	}

	/**
	 * 按成本账簿提取是否为"剔除加价"模式的集团成本账簿，减少重复查询
	 */
	private Map<Long, Boolean> getCostAccountMap(Set<String> propertys, ExtendedDataEntity[] datas) {
		Map<Long, Boolean> costAccountMap = new HashMap<>(16);
		for (ExtendedDataEntity data : datas) {
			DynamicObject dynamicObject = data.getDataEntity();
			if (dynamicObject == null) {
				continue;
			}
			// An id of 0 means no account was found, which happens when neither field exists.
			Long costAccount = 0L;
			if (propertys.contains("costaccount")) {
				// The field may hold a loaded reference object or a bare id, so the id is read in
				// the matching way.
				if (dynamicObject.get("costaccount") instanceof DynamicObject) {
					costAccount = dynamicObject.getLong("costaccount.id");
				} else {
					costAccount = dynamicObject.getLong("costaccount");
				}
			} else if (propertys.contains("collcostaccount")) {
				if (dynamicObject.get("collcostaccount") instanceof DynamicObject) {
					costAccount = dynamicObject.getLong("collcostaccount.id");
				} else {
					costAccount = dynamicObject.getLong("collcostaccount");
				}
			}
			// Empty ids are skipped, and repeated accounts are classified only once, so each
			// helper lookup runs once per account.
			if (!CadEmptyUtils.isEmpty(costAccount) && !costAccountMap.containsKey(costAccount)) {
				// 成本账簿不支持集团成本，或者不是剔除加价模式，都允许维护
				if ((GroupCostHelper.isGroupCostAccount(costAccount)
						|| GroupCostHelper.isCropGroupCostAccount(costAccount))
						&& GroupCostHelper.isEliminPrice(costAccount)) {
					costAccountMap.put(costAccount, Boolean.TRUE);

				} else {
					costAccountMap.put(costAccount, Boolean.FALSE);
				}
			}
		}
		return costAccountMap;
	}

	protected void validateSave(ExtendedDataEntity dataEntity, Set<String> propertys,
			Map<Long, Boolean> costAccountMap) {
		if (dataEntity == null || dataEntity.getDataEntity() == null) {
			return;
		}
		// The id is read exactly as in getCostAccountMap so that it matches the map's keys.
		Long costAccount = 0L;
		DynamicObject dynamicObject = dataEntity.getDataEntity();
		if (propertys.contains("costaccount")) {
			if (dynamicObject.get("costaccount") instanceof DynamicObject) {
				costAccount = dynamicObject.getLong("costaccount.id");
			} else {
				costAccount = dynamicObject.getLong("costaccount");
			}
		} else if (propertys.contains("collcostaccount")) {
			if (dynamicObject.get("collcostaccount") instanceof DynamicObject) {
				costAccount = dynamicObject.getLong("collcostaccount.id");
			} else {
				costAccount = dynamicObject.getLong("collcostaccount");
			}
		}

		// Only TRUE entries fail. For example, a group account 1001 in eliminate-markup mode maps
		// to TRUE and is rejected, while an id of 0 is absent from the map and passes.
		if (costAccountMap.containsKey(costAccount) && costAccountMap.get(costAccount)) {
			addErrorMessage(dataEntity,
					ResManager.loadKDString(
							"集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许新增。", "GroupCostOpValidate_0", "macc-sca-form"));
		}
	}
}
