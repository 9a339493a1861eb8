// Replacement of the kd.macc.cad module's MsgUtils: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;

public class MsgUtils {

    /**
     * Records a result in a response map: "type" becomes the given type ("success", "error", "warn", ...)
     * and the text is added to "msg" on a line of its own. Reads no entity.
     */
    public static void putMsg2Map(String type, String msg, Map<String, String> responseInfo) {
        responseInfo.put("type", type);
        String old = responseInfo.get("msg");
        responseInfo.put("msg", CadEmptyUtils.isEmpty(old) ? msg : old + "\n" + msg);
    }

    /**
     * Refreshes the list and shows the response's "msg" by its "type": success as a success notice,
     * error as an error notice, anything else as a tip. Reads no entity.
     */
    public static void showMsgAndRefresh(Map<String, String> responseInfo, IFormView view, BillList billList) {
        if (billList != null) {
            billList.refresh();
        }
        if (responseInfo == null) {
            return;
        }
        String msg = responseInfo.get("msg");
        if (CadEmptyUtils.isEmpty(msg)) {
            return;
        }
        String type = responseInfo.get("type");
        if ("success".equals(type)) {
            view.showSuccessNotification(msg);
        } else if ("error".equals(type)) {
            view.showErrorNotification(msg);
        } else {
            view.showTipNotification(msg);
        }
    }
}
