// Stand-in machinery: the view of a form, list or report. It keeps what the plug-ins show (messages,
// notifications, confirm boxes, forms opened, visible / enabled changes) in a log that the runner prints.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;

/**
 * Records what form plug-ins ask of a page instead of drawing it: messages, notifications, confirm
 * boxes, forms opened, visible, enable and status changes each become a line in the log list
 * passed to the constructor. Plug-ins are attached with addPlugin. invokeOperation runs their
 * beforeDoOperation hooks and stops on cancel. It then loads the objects to act on (the selected
 * list rows from Store, or the form's own data entity) and runs Operations.execute. Next it
 * applies the side effects of refresh, copy and deleteentry, and finally calls afterDoOperation.
 * Controls are built on first request by key and cached, their type chosen from the form's control
 * map and from key patterns. Page ids come from a static counter that all views share.
 */
public class View implements IBillView, IListView, IReportView {

    private static int pages;

    private final String formId;
    private final String pageId = "page" + (++pages);
    private final FormShowParameter parameter;
    private final Model model;
    private final PageCache pageCache = new PageCache();
    private final List<String> log;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<Object[]>> listeners = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private IFormView parent;
    private OperationStatus status;
    private final boolean list;
    private Object[] pendingConfirm;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ReportQueryParam queryParam;
    private Runnable onRefresh;
    private ListSelectedRowCollection listRows = new ListSelectedRowCollection();
    private kd.bos.dataentity.entity.DynamicObjectCollection reportRows = new kd.bos.dataentity.entity.DynamicObjectCollection();

    public View(String formId, FormShowParameter parameter, boolean list, List<String> log) {
        this.formId = formId;
        this.parameter = parameter;
        this.list = list;
        this.log = log;
        parameter.setPageId(pageId);
        if (parameter.getFormId() == null) {
            parameter.setFormId(formId);
        }
        this.status = parameter.getStatus();
        this.model = new Model(this, formId);
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public void setParent(IFormView parent) {
        this.parent = parent;
    }

    public void log(String line) {
        log.add(line);
    }

    public void listen(String key, String event, Object listener) {
        listeners.computeIfAbsent(key + "#" + event, k -> new ArrayList<>()).add(new Object[]{listener});
    }

    /** The listeners registered on a control for an event. */
    public List<Object> listeners(String key, String event) {
        List<Object> out = new ArrayList<>();
        for (Object[] l : listeners.getOrDefault(key + "#" + event, new ArrayList<>())) {
            out.add(l[0]);
        }
        return out;
    }

    public Object[] takePendingConfirm() {
        Object[] p = pendingConfirm;
        pendingConfirm = null;
        return p;
    }

    private final Map<String, String> focusFields = new LinkedHashMap<>();

    /** The column of an entry grid that has the focus (the runner's "focus" step), or null. */
    public String focusField(String entry) {
        return focusFields.get(entry);
    }

    public void setFocusField(String entry, String field) {
        focusFields.put(entry, field);
    }

    private final Map<String, int[]> entrySelections = new LinkedHashMap<>();

    /** The rows selected in an entry grid (the "focus" step's rows), or null: then the current row alone. */
    public int[] entrySelection(String entry) {
        return entrySelections.get(entry);
    }

    public void setEntrySelection(String entry, int[] rows) {
        entrySelections.put(entry, rows);
    }

    public List<FormShowParameter> shownForms() {
        return shownForms;
    }

    public Object returnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows;
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection reportRows() {
        return reportRows;
    }

    private int[] reportSelection = new int[0];

    public int[] reportSelection() {
        return reportSelection;
    }

    public void setReportSelection(int[] rows) {
        this.reportSelection = rows;
    }

    public void setReportRows(kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        this.reportRows = rows;
    }

    public ListSelectedRowCollection listRows() {
        return listRows;
    }

    public void setListRows(ListSelectedRowCollection rows) {
        this.listRows = rows;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return Forms.entity(formId);
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String type = Forms.form(formId).getJSONObject("controls") == null ? null
                : Forms.form(formId).getJSONObject("controls").getString(key);
        if ("billlistap".equals(key) || "BillList".equals(type)) {
            return new BillList(key, this);
        }
        if ("reportlistap".equals(key) || "ReportList".equals(type)) {
            return new ReportList(key, this);
        }
        if ("TextEdit".equals(type)) {
            return new kd.bos.form.field.TextEdit(key, this);
        }
        if ("reportfilterap".equals(key) || "ReportFilter".equals(type)) {
            return new ReportFilter(key, this);
        }
        if (key.startsWith("tbmain") || key.endsWith("toolbar") || key.endsWith("toolbarap") || "Toolbar".equals(type)) {
            return new Toolbar(key, this);
        }
        if (Forms.entries(formId).contains(key) || (Forms.mulRefEntity(formId, key) == null && model.getDataEntity().getDataEntityType().isEntry(key))
                || "EntryGrid".equals(type)) {
            return new EntryGrid(key, this);
        }
        return new FlexEdit(key, this);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return parent != null && pageId.equals(parent.getPageId()) ? parent : null;
    }

    @Override
    public void showTipNotification(String msg) {
        log("tip: " + msg);
    }

    /**
     * The delay is ignored here, whereas the platform closes the tip once the delay has passed.
     */
    @Override
    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        log("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        log("success: " + msg);
    }

    /**
     * The delay is ignored here too, whereas the platform closes the notification once the delay
     * has passed.
     */
    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        showSuccessNotification(msg);
    }

    @Override
    public void showMessage(String msg) {
        log("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        log("message: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showErrMessage(String msg, String title) {
        log("error message: " + title + " | " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, detail, options, type, listener, btnNameMaps, null);
    }

    /** A confirm box whose custom value comes back in the closed event (MessageBoxClosedEvent#getCustomVaule). */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        log("confirm [" + (listener == null ? "" : listener.getCallBackId()) + "]: " + msg
                + (detail == null || detail.isEmpty() ? "" : " | " + detail));
        // Nothing answers the box here, unlike the platform, where the user's button click reaches
        // the listener's plug-in callback. The box is only kept for takePendingConfirm, and a
        // later box overwrites one that has not been taken yet.
        pendingConfirm = new Object[]{listener, msg, customValue};
    }

    @Override
    public void showOperationResult(OperationResult result) {
        log("operation result: " + result);
    }

    @Override
    public void showOperationResult(OperationResult result, String opName) {
        log("operation result (" + opName + "): " + result);
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(pageId);
        p.setParentFormId(formId);
        shownForms.add(p);
        log("form shown: " + p);
    }

    @Override
    public void close() {
        closed = true;
        log("closed");
    }

    /**
     * Does nothing here, while the platform's view pushes the model's current values to the page.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        if (list && onRefresh != null && getControl(key) instanceof BillList) {
            // a list control's update reloads the list's rows
            onRefresh.run();
        }
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = "save".equals(operateKey) ? new kd.bos.entity.operate.Save(operateKey, this)
                : new FormOperate(operateKey, this);
        operate.setOption(option);
        ListSelectedRowCollection selected = list ? new ListSelectedRowCollection(selectedRows) : null;
        operate.setListSelectedData(selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            log("operation " + operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return null;
        }
        DynamicObject[] objs;
        if (list) {
            List<DynamicObject> loaded = new ArrayList<>();
            for (Object pk : selected.getPrimaryKeyValues()) {
                DynamicObject obj = Store.load(getEntityId(), pk);
                if (obj != null) {
                    loaded.add(obj);
                }
            }
            objs = loaded.toArray(new DynamicObject[0]);
        } else {
            objs = new DynamicObject[]{model.getDataEntity()};
        }
        // the fields that the plug-ins made must-input while the form runs are checked too
        List<String> mustInputs = new ArrayList<>();
        controls.values().stream().filter(c -> c instanceof kd.bos.form.field.FieldEdit && ((kd.bos.form.field.FieldEdit) c).isMustInput())
                .forEach(c -> mustInputs.add(c.getKey()));
        OperationResult result = Operations.execute(getEntityId(), operateKey, objs, option, list ? List.of() : mustInputs);
        if (!list && result.isSuccess()) {
            model.setDataChanged(false);
        }
        if (!list && result.isSuccess() && "refresh".equals(operateKey)
                && Store.row(getEntityId(), model.getDataEntity().getPkValue()) != null) {
            // a bill's refresh: the page shows the bill as stored
            model.load(model.getDataEntity().getPkValue());
        }
        if (list && result.isSuccess() && "refresh".equals(operateKey) && onRefresh != null) {
            // a list's refresh: the list draws its rows again
            onRefresh.run();
        }
        if (!list && result.isSuccess() && "copy".equals(operateKey)) {
            // a bill's copy: the page shows a new bill made from the current one, without ids and bill number
            DynamicObject copy = (DynamicObject) new kd.bos.dataentity.entity.CloneUtils(false, true).clone(model.getDataEntity());
            copy.set("billno", "");
            model.createNewData(copy);
            parameter.setStatus(OperationStatus.ADDNEW);
            status = OperationStatus.ADDNEW;
        }
        if (!list && result.isSuccess() && "deleteentry".equals(operateKey)) {
            // a bill's entry row delete: the current row of the entry that the operation names goes
            String entry = Forms.operationEntry(formId, operateKey);
            model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
        }
        log("operation " + operateKey + ": " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result, selected);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        log("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        log("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        log("enable " + enable + " row " + row + ": " + String.join(",", keys));
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        log("status: " + status);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setFormTitle(LocaleString title) {
        log("title: " + title);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        log("returned to parent: " + data);
    }

    /**
     * Does nothing here, while the platform shows a loading mask with the text until hideLoading
     * is called.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public Object getActionResult(String key) {
        return null;
    }

    @Override
    public void openUrl(String url) {
        log("url opened: " + url);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        log("bill status: " + status);
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public Object getPkId() {
        return model.getDataEntity().getPkValue();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRowCollection getCurrentSelectedRowInfo() {
        return selectedRows;
    }

    @Override
    public String getBillFormId() {
        return Forms.entity(formId);
    }

    @Override
    public void refresh() {
        log("refreshed");
        if (onRefresh != null) {
            onRefresh.run();
        }
    }

    /** What a refresh reloads: a list's rows. */
    public void setOnRefresh(Runnable onRefresh) {
        this.onRefresh = onRefresh;
    }

    @Override
    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    @Override
    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }

    @Override
    public IListModel getListModel() {
        return this::getEntityId;
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** A selected list row for a stored bill. */
    public static ListSelectedRow row(DynamicObject bill) {
        ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
        row.setBillNo(bill.getString("billno"));
        row.setBillStatus(bill.getString("billstatus"));
        return row;
    }

    public EventObject event() {
        return new EventObject(this);
    }
}
