// Stand-in of the host platform's operation service: runs an operation with its plug-ins and validators.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(entity, operateKey, objs, option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(entity, pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return Operations.execute(entity, operateKey, objs.toArray(new DynamicObject[0]), option);
    }
}
