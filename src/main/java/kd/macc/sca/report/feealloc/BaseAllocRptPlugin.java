/*
 * Shared filter-form behaviour for allocation reports. afterCreateNewData and propertyChanged both
 * set the cost account through setDefaultCostAccount, using the form's appId. verifyQuery refuses
 * any query that has no accounting org. getBillEntityId supplies the entity id used to look up the
 * permitted orgs, and subclasses can override it.
 */
package kd.macc.sca.report.feealloc;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 分配报表过滤界面的公共处理：默认核算组织和成本账簿，核算组织变化时带出成本账簿并清空生产组织，查询前校验核算组织。
 */
public abstract class BaseAllocRptPlugin extends AbstractReportFormPlugin {

	/**
	 * 权限、查询所用的单据标识
	 */
	protected String getBillEntityId() {
		// Defaults to the form's own entity id.
		return this.getView().getEntityId();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 默认核算组织：当前组织（有权限时），否则第一个有权限的核算组织
		List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
		if (!CadEmptyUtils.isEmpty(orgIds)) {
			// Only the first org of the list is used. When no org is permitted, the filter stays
			// empty and verifyQuery later refuses the query.
			this.getModel().setValue("org", orgIds.get(0));
			setDefaultCostAccount(orgIds.get(0));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if ("org".equals(e.getProperty().getName())) {
			// Only the first change in the set is read. The production org is cleared on every org
			// change, including a change to null.
			DynamicObject org = (DynamicObject) e.getChangeSet()[0].getNewValue();
			this.getModel().setValue("manuorg", null);
			if (org == null) {
				this.getModel().setValue("costaccount", null);
			} else {
				setDefaultCostAccount(org.getLong("id"));
			}
		}
	}

	private void setDefaultCostAccount(Long orgId) {
		Long costAccountId = OrgHelper.getCostAccountByOrg(orgId, this.getView().getFormShowParameter().getAppId());
		// An empty id from getCostAccountByOrg clears the cost account, so the previous org's
		// account does not stay.
		this.getModel().setValue("costaccount", CadEmptyUtils.isEmpty(costAccountId) ? null : costAccountId);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The tip is shown and the query refused before the base check runs.
		if (queryParam.getFilter().getDynamicObject("org") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择核算组织。", "BaseAllocRptPlugin_0", "macc-sca-form", new Object[0]));
			return false;
		}
		return super.verifyQuery(queryParam);
	}
}
