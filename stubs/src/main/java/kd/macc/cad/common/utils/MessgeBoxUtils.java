// Replacement of the kd.macc.cad module's MessgeBoxUtils: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

public class MessgeBoxUtils {

    /**
     * Shows one message box for an operation's errors: the summary names the operation, the title and the
     * count; the details list each error row ({title, level, message}) on its own line. Reads no entity.
     */
    public static void showDetailsMessageBox(IFormView view, String operatorName, String title, List<String[]> errorList) {
        String summary = String.format(ResManager.loadKDString("%1$s%2$s：共%3$s条错误。", "MessgeBoxUtils_0", "macc-cad-common"),
                operatorName, title, errorList.size());
        StringBuilder detail = new StringBuilder();
        for (String[] error : errorList) {
            if (detail.length() > 0) {
                detail.append('\n');
            }
            detail.append(String.join(" | ", error));
        }
        view.showMessage(summary, detail.toString(), MessageTypes.Default);
    }
}
