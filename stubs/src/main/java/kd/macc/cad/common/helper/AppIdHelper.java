// Replacement of the kd.macc.cad module's AppIdHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.Arrays;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The app a cost form runs in (its show parameter's app id, e.g. "sca", "aca", "pct") and the bills' appnum field. */
public class AppIdHelper {

    private static final String SCA = "sca";

    /** The app id of the view's show parameter, else of its parent view; null when neither has one. Reads no entity. */
    public static String getCurAppNum(IFormView view) {
        for (IFormView v = view; v != null; v = v.getParentView()) {
            String appId = v.getFormShowParameter() == null ? null : v.getFormShowParameter().getAppId();
            if (appId != null && !appId.trim().isEmpty()) {
                return appId;
            }
            if (v.getParentView() == v) {
                break;
            }
        }
        return null;
    }

    /** The current app id, "sca" when the view has none. Reads no entity. */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appNum = getCurAppNum(view);
        return appNum == null ? SCA : appNum;
    }

    /** Whether the view runs in the standard-cost app (or in none, which counts as sca). Reads no entity. */
    public static boolean isSCA(IFormView view) {
        return SCA.equals(getCurAppNumAndDefaultSca(view));
    }

    /** Whether the view runs in the "macc" app. Reads no entity. */
    public static boolean isMacc(IFormView view) {
        return "macc".equals(getCurAppNum(view));
    }

    /** Filter on a bill's appnum for the current app; for sca the bills whose appnum is " " match too. Reads no entity. */
    public static QFilter getAppIdFilter(IFormView view) {
        String appNum = getCurAppNumAndDefaultSca(view);
        if (SCA.equals(appNum)) {
            return new QFilter("appnum", "in", Arrays.asList(SCA, " "));
        }
        return new QFilter("appnum", "=", appNum);
    }

    /** The name of the app with this number: bos_devportal_bizapp (number, name); the number itself when there is none. */
    public static String getAppName(String appNum) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "name",
                new QFilter[]{new QFilter("number", "=", appNum)});
        if (app == null || app.getString("name").isEmpty()) {
            return appNum;
        }
        return app.getString("name");
    }

    /** Writes the current app id (sca by default) into the bill's appnum field when it differs. Reads no entity. */
    public static void setAppId(IFormView view, IDataModel model) {
        String appNum = getCurAppNumAndDefaultSca(view);
        if (!appNum.equals(model.getDataEntity().getString("appnum"))) {
            model.setValue("appnum", appNum);
        }
    }

    /** On a new bill (status ADDNEW), writes the current app id (sca by default) into its appnum field. Reads no entity. */
    public static void setAppIdWhenAddNew(IFormView view, IDataModel model) {
        if (OperationStatus.ADDNEW.equals(view.getFormShowParameter().getStatus())) {
            setAppId(view, model);
        }
    }
}
