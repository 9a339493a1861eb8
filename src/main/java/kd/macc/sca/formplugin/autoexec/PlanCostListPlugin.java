/*
 * Adds a data upgrade to the plan cost result list. After a successful dataupdate operation the
 * user is asked to confirm. On Yes, every material id stored in the plan cost calculation results
 * that matches a material production info record is replaced by that record's masterid. The work
 * runs synchronously in the form plugin: it reads all results, then updates them in batches.
 */
package kd.macc.sca.formplugin.autoexec;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanCostListPlugin extends AbstractListPlugin {
    
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // The prompt appears only when the dataupdate operation itself succeeded; the rewrite
        // happens later, in confirmCallBack.
        if ("dataupdate".equals(operateKey) && e.getOperationResult().isSuccess()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmExec", this);
            String confirmTip = ResManager.loadKDString("当前操作会将表头中的物料生产信息ID升级为物料信息，是否继续？", "PlanCostListPlugin_0", "macc-sca-form", new Object[0]);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "confirmExec":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    executePlanCostCalc();
                }
                break;
            default:
                break;
        }
    }
    
    private void executePlanCostCalc() {
        // An empty filter array reads the material of every result row; the DataSet is closed in
        // finally even if iteration fails.
        DataSet ds = QueryServiceHelper.queryDataSet("PlanCostUpdate", "sca_plancostcalcresult", "material", new QFilter[] {}, null);
        Set<Long> idSet = new HashSet<Long>();
        try {
            for (Row row : ds) {
                idSet.add(row.getLong("material"));
            }
        } finally {
            ds.close();
        }
        List<Long> idList = new ArrayList<>(idSet);
        // Splits the distinct ids into groups of at most 1000 to keep each in clause bounded; for
        // example, 2500 ids give batches of 1000, 1000 and 500.
        List<List<Long>> splitIdList = Lists.partition(idList, 1000);
        for(List<Long> list : splitIdList) {
            QFilter[] filter = {new QFilter("id", "in", list)};
            // Ids that have no production info record are not returned, so their result rows stay
            // unchanged.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialmftinfo", "id,masterid", filter);
            if(!dynamicObjects.isEmpty()) {
                List<Object[]> paramList = new ArrayList<Object[]>();
                for(DynamicObject dynamicObject : dynamicObjects) {
                    Object[] param = new Object[2];
                    param[0] = dynamicObject.getLong("masterid");
                    param[1] = dynamicObject.getLong("id");
                    paramList.add(param);
                }
                executeBatchSql(paramList);
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "PlanCostListPlugin_2", "macc-sca-form", new Object[0]));
        this.getView().invokeOperation("refresh");
    }

    /**
     * Each parameter pair is (masterid, old id), in the order of the two placeholders; the update
     * runs against the cal database route.
     */
    private void executeBatchSql(List<Object[]> paramList) {
        DB.executeBatch(new DBRoute("cal"), "update t_sca_plancostcalcresult set fmaterialid = ? where fmaterialid = ?", paramList);
    }
    

}
