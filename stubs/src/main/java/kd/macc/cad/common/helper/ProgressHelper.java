// Replacement of the kd.macc.cad module's ProgressHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * A progress dialog for a long job: the job runs, then the dialog (form cad_progressbar) is shown with
 * its outcome; closing it hands control to the caller's close callback.
 */
public class ProgressHelper {

    private static final Map<String, String[]> OUTCOMES = new ConcurrentHashMap<>();

    /** Runs the job and shows the progress dialog with the job's outcome, carrying the close callback. Reads no entity. */
    public static void excute(IFormView view, String progressId, String caption, Runnable job, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_progressbar");
        parameter.setCaption(caption);
        parameter.setOpenStyle(ShowType.Modal);
        parameter.setCustomParam("progressId", progressId);
        parameter.setCloseCallBack(closeCallBack);
        try {
            job.run();
        } catch (RuntimeException e) {
            showError(progressId, e.getMessage());
        }
        String[] outcome = OUTCOMES.remove(progressId);
        parameter.setCustomParam("status", outcome == null ? "success" : outcome[0]);
        if (outcome != null && outcome[1] != null) {
            parameter.setCustomParam("message", outcome[1]);
        }
        view.showForm(parameter);
    }

    /** Marks the job as done with the message. Reads no entity. */
    public static void showSuccess(String progressId, String message, int delay) {
        if (progressId != null) {
            OUTCOMES.put(progressId, new String[]{"success", message});
        }
    }

    /** Marks the job as failed with the message. Reads no entity. */
    public static void showError(String progressId, String message) {
        if (progressId != null) {
            OUTCOMES.put(progressId, new String[]{"error", message});
        }
    }
}
