// Stand-in machinery: the host's start. Takes a JSON file with "data" (rows per entity, loaded into the store) and
// "steps", plays each step as the platform would (open a form or list, set a field, click, run an operation, F7,
// answer a confirm box, run a report or a scheduled task, print rows) and prints what resulted.
package kd.bos.standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class Runner {

    private final PrintStream out;
    private final List<String> log = new ArrayList<>();
    private final Deque<View> views = new ArrayDeque<>();
    private final Map<String, List<Object>> listFilters = new LinkedHashMap<>();
    private final Map<View, List<FilterColumn>> listColumns = new java.util.HashMap<>();
    private final Map<View, BeforeCreateListColumnsArgs> columnArgs = new java.util.HashMap<>();

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        String text = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
        new Runner(System.out).run(JSON.parseObject(text, Feature.OrderedField));
    }

    /** Runs a script and returns what it printed. */
    public static String play(String json) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Runner(new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(JSON.parseObject(json, Feature.OrderedField));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    public void run(JSONObject script) {
        Store.reset();
        RequestContext.get().setCurrUserId(script.getLongValue("user") == 0 ? 1L : script.getLongValue("user"));
        RequestContext.get().setOrgId(script.getLongValue("org") == 0 ? 1L : script.getLongValue("org"));
        if (script.getJSONObject("data") != null) {
            DataLoader.load(script.getJSONObject("data"));
        }
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; i < (steps == null ? 0 : steps.size()); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("> " + step.toJSONString());
            try {
                step(step);
            } catch (RuntimeException e) {
                log.add("exception: " + e);
            }
            for (String line : log) {
                out.println("  " + line.replace("\n", "\n  "));
            }
            log.clear();
        }
    }

    public void push(View view) {
        views.push(view);
    }

    public View current() {
        return views.peek();
    }

    private void step(JSONObject s) {
        String action = s.getString("do");
        switch (action) {
            case "list":
                openList(s);
                break;
            case "new":
                openBill(s, null);
                break;
            case "open":
                openBill(s, DataLoader.value(s.get("id")));
                break;
            case "set":
                // a sub-entry field may name its parent entry's row ("parentRow"); else the parent's current row is meant
                current().getModel().setValue(s.getString("field"), value(s), s.containsKey("row") ? s.getIntValue("row") : -1,
                        s.containsKey("parentRow") ? s.getIntValue("parentRow") : -1);
                break;
            case "focus":
                current().getModel().setEntryCurrentRowIndex(s.getString("entry"), s.getIntValue("row"));
                current().setFocusField(s.getString("entry"), s.getString("field"));
                current().setEntrySelection(s.getString("entry"), s.containsKey("rows") ? rows(s) : null);
                break;
            case "addrow":
                current().getModel().createNewEntryRow(s.getString("entry"));
                break;
            case "delrow":
                current().getModel().deleteEntryRow(s.getString("entry"), s.getIntValue("row"));
                break;
            case "click":
                click(s.getString("item"));
                break;
            case "op":
                current().invokeOperation(s.getString("key"), option(s));
                break;
            case "f7":
                f7(s);
                break;
            case "answer":
                answer(s.getString("result"));
                break;
            case "close":
                closeShown(s);
                break;
            case "select":
                select(s);
                break;
            case "search":
                search(s);
                break;
            case "link":
                link(s);
                break;
            case "back":
                views.pop();
                break;
            case "reportlink":
                // a hyperlink cell of the report's rows: {field, row}
                for (Object l : current().listeners("reportlistap", "hyperLinkClick")) {
                    ((kd.bos.form.events.HyperLinkClickListener) l).hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(
                            current().getControl("reportlistap"), s.getString("field"), s.getIntValue("row")));
                }
                break;
            case "report":
                Reports.open(s, this);
                break;
            case "task":
                Tasks.run(s, log);
                break;
            case "print":
                print(s);
                break;
            case "pick":
                // an F7 pick: the value set, then the field's afterF7Select listeners
                current().getModel().setValue(s.getString("field"), value(s), s.containsKey("row") ? s.getIntValue("row") : -1);
                for (Object l : current().listeners(s.getString("field"), "afterF7Select")) {
                    ((kd.bos.form.field.events.AfterF7SelectListener) l).afterF7Select(
                            new kd.bos.form.field.events.AfterF7SelectEvent(current().getControl(s.getString("field")), value(s)));
                }
                break;
            case "batchimport":
                Imports.run(s.getString("form"), s.getJSONArray("bills"), log);
                break;
            case "import":
                importRow(s);
                break;
            case "row":
                current().getModel().setEntryCurrentRowIndex(s.getString("entry"), s.getIntValue("row"));
                break;
            case "export":
                export();
                break;
            case "model":
                log.add(Printer.print(current().getModel().getDataEntity()));
                break;
            case "cache":
                log.add("page cache: " + current().getPageCache().getAll());
                break;
            default:
                throw new IllegalArgumentException("unknown step " + action);
        }
    }

    private Object value(JSONObject s) {
        Object v = s.get("value");
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("$locale")) {
            // a multi-language text (ILocaleString), as the platform's name fields hold
            return new kd.bos.dataentity.entity.LocaleString(((JSONObject) v).getString("$locale"));
        }
        return v instanceof JSONObject || v instanceof JSONArray ? v : DataLoader.value(v);
    }

    private OperateOption option(JSONObject s) {
        OperateOption option = OperateOption.create();
        JSONObject o = s.getJSONObject("option");
        if (o != null) {
            o.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return option;
    }

    /** A view of the form with its plug-ins from the forms' metadata, before its data is loaded. */
    public View create(String formId, FormShowParameter parameter, boolean list) {
        if (parameter.getCaption() == null) {
            String caption = Forms.form(formId).getString("caption");
            parameter.setCaption(caption == null ? formId : caption);
        }
        View view = new View(formId, parameter, list, log);
        view.setParent(current());
        List<AbstractFormPlugin> plugins = Forms.create(Forms.names(formId, list ? "listPlugins" : "formPlugins"));
        plugins.forEach(view::addPlugin);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        plugins.forEach(p -> p.preOpenForm(pre));
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(view.event()));
        return view;
    }

    private void openList(JSONObject s) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(s.getString("form"));
        parameter.setBillFormId(Forms.entity(s.getString("form")));
        parameter.setAppId(s.getString("app"));
        if (s.getJSONObject("params") != null) {
            s.getJSONObject("params").forEach(parameter::setCustomParam);
        }
        View view = create(s.getString("form"), parameter, true);
        views.push(view);
        // the list form creates its data too, before its filter container
        listPlugins(view).forEach(p -> p.afterCreateNewData(view.event()));
        view.setOnRefresh(() -> showRows(view));
        List<FilterColumn> columns = new ArrayList<>();
        for (String name : Forms.names(s.getString("form"), "filterColumns")) {
            columns.add(new CommonFilterColumn(name));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(view, columns);
        listPlugins(view).forEach(p -> p.filterContainerInit(init));
        listFilters.clear();
        listColumns.put(view, columns);
        for (FilterColumn c : columns) {
            listFilters.put(c.getFieldName(), c.getDefaultValues());
            log.add("filter " + c);
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(view, ListColumns.columns(s.getString("form")));
        listPlugins(view).forEach(p -> p.beforeCreateListColumns(columnsArgs));
        columnArgs.put(view, columnsArgs);
        showRows(view);
        view.plugins().forEach(p -> p.beforeBindData(view.event()));
        view.plugins().forEach(p -> p.afterBindData(view.event()));
    }

    private List<AbstractListPlugin> listPlugins(View view) {
        List<AbstractListPlugin> out = new ArrayList<>();
        view.plugins().forEach(p -> {
            if (p instanceof AbstractListPlugin) {
                out.add((AbstractListPlugin) p);
            }
        });
        return out;
    }

    /** The list's rows: its common filter values and the filters its plug-ins set. */
    private void showRows(View view) {
        SetFilterEvent event = new SetFilterEvent(view);
        listPlugins(view).forEach(p -> p.setFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        listFilters.forEach((field, values) -> {
            if (values != null && !values.isEmpty() && !values.stream().allMatch(v -> v == null || "".equals(v))) {
                // a base data column shown by name ("costaccount.name") holds the ids of its combo items
                boolean ids = field.endsWith(".name") && values.stream().allMatch(v -> String.valueOf(v).matches("\\d+"));
                filters.add(new QFilter(ids ? field.substring(0, field.length() - 5) + ".id" : field, "in", values));
            }
        });
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys(view.getEntityId(),
                filters.toArray(new QFilter[0]), event.getOrderBy(), -1)) {
            found.add(Store.row(view.getEntityId(), pk));
        }
        String listEntry = Forms.form(view.getFormId()).getString("listEntry");
        for (DynamicObject bill : found) {
            if (listEntry == null || bill.getDynamicObjectCollection(listEntry).isEmpty()) {
                rows.add(View.row(bill));
                continue;
            }
            for (DynamicObject entryRow : bill.getDynamicObjectCollection(listEntry)) {
                kd.bos.entity.datamodel.ListSelectedRow row = View.row(bill);
                row.setEntryPrimaryKeyValue(entryRow.getPkValue());
                rows.add(row);
            }
        }
        view.setListRows(rows);
        log.add("list " + view.getEntityId() + " filters " + filters + ": " + found.size() + " row(s)"
                + (event.getOrderBy() == null ? "" : ", order by " + event.getOrderBy()));
        for (DynamicObject bill : found) {
            log.add("  " + Printer.line(bill));
        }
        for (String line : ListColumns.lines(view, found, columnArgs.containsKey(view) ? columnArgs.get(view).getListColumns() : null)) {
            log.add("  | " + line);
        }
    }

    /**
     * A search: the given values become the columns' selected values, the plug-ins see (and may change) the live
     * filter values, and the list's filter is what they leave, a dropped filter falling back to its column's selected
     * values; a column that a plug-in took away filters no more. An emptied filter ([]) is handed on as [""].
     */
    private void search(JSONObject s) {
        View view = current();
        JSONObject values = s.getJSONObject("values");
        List<FilterColumn> columns = listColumns.getOrDefault(view, new ArrayList<>());
        if (values != null) {
            values.forEach((k, v) -> {
                List<Object> list = new ArrayList<>();
                (v instanceof JSONArray ? (JSONArray) v : List.of(v)).forEach(o -> list.add(String.valueOf(o)));
                if (list.isEmpty()) {
                    // an emptied filter: the platform hands it on with one empty value
                    list.add("");
                }
                listFilters.put(k, list);
                columns.stream().filter(c -> c.getFieldName().equals(k)).forEach(c -> c.setDefaultValues(list));
            });
        }
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        listFilters.forEach((field, list) -> {
            if (list != null && !list.isEmpty()) {
                Map<String, List<Object>> item = new LinkedHashMap<>();
                item.put("FieldName", new ArrayList<>(List.of(field)));
                item.put("Value", new ArrayList<>(list));
                custom.add(item);
            }
        });
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", custom);
        String changed = values == null || values.isEmpty() ? null : values.keySet().iterator().next();
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(view, filterValues, changed);
        List<FilterColumn> before = new ArrayList<>(columns);
        listPlugins(view).forEach(p -> p.filterContainerSearchClick(args));
        before.removeAll(columns);
        before.forEach(c -> listFilters.remove(c.getFieldName()));
        for (FilterColumn c : columns) {
            Map<String, List<Object>> item = args.getCurrentCommonFilter(c.getFieldName());
            listFilters.put(c.getFieldName(), item != null && c.getFieldName().equals(item.get("FieldName").get(0))
                    ? item.get("Value") : c.getDefaultValues());
        }
        showRows(view);
    }

    /** A step's "rows" as row indexes. */
    private static int[] rows(JSONObject s) {
        return s.getJSONArray("rows").stream().mapToInt(o -> ((Number) o).intValue()).toArray();
    }

    private void select(JSONObject s) {
        if (s.containsKey("rows")) {
            // rows of a report's list, by index
            current().setReportSelection(rows(s));
            return;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : s.getJSONArray("ids")) {
            DynamicObject bill = Store.row(current().getEntityId(), DataLoader.value(id));
            rows.add(bill == null ? new kd.bos.entity.datamodel.ListSelectedRow(DataLoader.value(id)) : View.row(bill));
        }
        current().setSelectedRows(rows);
    }

    private void openBill(JSONObject s, Object pk) {
        View list = current() != null && current().getModel() != null && s.getString("form") == null ? current() : null;
        String formId = s.getString("form") != null ? s.getString("form") : list.getEntityId();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.setAppId(s.getString("app") != null ? s.getString("app")
                : list != null ? list.getFormShowParameter().getAppId() : null);
        JSONObject params = s.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> parameter.setCustomParam(k, v));
        }
        if (list != null && pk == null && list.invokeOperation("new") == null) {
            return;
        }
        if (list != null) {
            BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(list, parameter);
            for (AbstractListPlugin p : listPlugins(list)) {
                p.beforeShowBill(event);
            }
            if (event.isCancel()) {
                log.add("bill not opened");
                return;
            }
        }
        View view = create(formId, parameter, false);
        views.push(view);
        if (pk == null) {
            view.getModel().createNewData();
            JSONObject values = s.getJSONObject("values");
            if (values != null) {
                // the form's default values (e.g. the user's org and its account), set before the plug-ins see the bill
                view.getModel().beginInit();
                values.forEach((k, v) -> view.getModel().setValue(k, DataLoader.value(v)));
                view.getModel().endInit();
            }
            view.plugins().forEach(p -> p.afterCreateNewData(view.event()));
        } else {
            view.getModel().load(pk);
            view.plugins().forEach(p -> p.afterLoadData(view.event()));
        }
        view.plugins().forEach(p -> p.beforeBindData(view.event()));
        view.plugins().forEach(p -> p.afterBindData(view.event()));
        view.getModel().setDataChanged(false);
        log.add("opened " + formId + (pk == null ? " (new)" : " #" + pk)
                + (parameter.getCaption() == null || parameter.getCaption().equals(formId)
                        || parameter.getCaption().equals(Forms.form(formId).getString("caption")) ? "" : " \"" + parameter.getCaption() + "\"")
                + ": " + Printer.line(view.getModel().getDataEntity()));
    }

    private void click(String item) {
        View view = current();
        JSONObject controls = Forms.form(view.getFormId()).getJSONObject("controls");
        boolean barItem = controls != null && "BarItem".equals(controls.getString(item));
        if (!barItem && !view.listeners(item, "click").isEmpty()) {
            // a field or button with click listeners: the plug-ins' click with the control as source
            // (a toolbar item, "BarItem" in the metadata's controls, gives an item click even so)
            java.util.EventObject event = new java.util.EventObject(view.getControl(item));
            for (Object l : view.listeners(item, "click")) {
                ((AbstractFormPlugin) l).click(event);
            }
            return;
        }
        String op = Forms.itemOperation(view.getFormId(), item);
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, item, op);
        for (AbstractFormPlugin p : new ArrayList<>(view.plugins())) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            log.add("click cancelled");
            return;
        }
        // the item's operation runs first: the item click sees its effect (an entry row deleted) and its refusal
        if ("new".equals(op) && view.getFormShowParameter() instanceof ListShowParameter) {
            openBill(new JSONObject(), null);
        } else if (op != null && !op.isEmpty()) {
            view.invokeOperation(op);
        }
        ItemClickEvent event = new ItemClickEvent(view, item, op);
        for (AbstractFormPlugin p : new ArrayList<>(view.plugins())) {
            p.itemClick(event);
        }
    }

    private void f7(JSONObject s) {
        View view = current();
        String field = s.getString("field");
        if (view.getFormShowParameter() instanceof ListShowParameter && !s.containsKey("row")
                && view.listeners(field, "beforeF7Select").isEmpty()) {
            BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(view, field);
            listPlugins(view).forEach(p -> p.filterContainerBeforeF7Select(event));
            log.add("filter F7 " + field + (event.isCancel() ? " cancelled" : "") + " filters " + event.getQfilters()
                    + (event.getCustomQFilters().isEmpty() ? "" : " " + event.getCustomQFilters()));
            return;
        }
        int row = s.containsKey("row") ? s.getIntValue("row") : -1;
        if (row >= 0) {
            String entry = Forms.entryOf(view.getFormId(), field);
            if (entry != null) {
                view.getModel().setEntryCurrentRowIndex(entry, row);
            }
        }
        ListShowParameter parameter = new ListShowParameter();
        String ref = Forms.refEntity(view.getFormId(), field);
        parameter.setBillFormId(ref);
        parameter.setFormId("bos_listf7");
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(view.getControl(field), new DynamicProperty(field), row, parameter);
        for (Object l : view.listeners(field, "beforeF7Select")) {
            ((BeforeF7SelectListener) l).beforeF7Select(event);
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        filters.addAll(event.getCustomQFilters());
        log.add("F7 " + field + (event.isCancel() ? " cancelled" : "") + " filters " + filters);
        if (ref != null && !event.isCancel()) {
            List<DynamicObject> rows = Query.find(ref, filters.toArray(new QFilter[0]));
            StringBuilder ids = new StringBuilder();
            rows.forEach(r -> ids.append(ids.length() == 0 ? "" : ", ").append(kd.bos.standin.Values.text(r)));
            log.add("F7 " + field + " offers " + ref + ": [" + ids + "]");
        }
    }

    private void answer(String result) {
        View view = current();
        Object[] pending = view.takePendingConfirm();
        if (pending == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) pending[0];
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), MessageBoxResult.valueOf(result));
        if (pending.length > 2 && pending[2] != null) {
            event.setCustomVaule((String) pending[2]);
        }
        for (AbstractFormPlugin p : targets(view, listener.getPlugin())) {
            p.confirmCallBack(event);
        }
    }

    private List<AbstractFormPlugin> targets(View view, Object plugin) {
        if (plugin instanceof AbstractFormPlugin) {
            return List.of((AbstractFormPlugin) plugin);
        }
        return new ArrayList<>(view.plugins());
    }

    /** Closes the form that the current view showed last, handing its return data to the close callback. */
    private void closeShown(JSONObject s) {
        View view = current();
        List<FormShowParameter> shown = view.shownForms();
        if (shown.isEmpty()) {
            kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(view);
            new ArrayList<>(view.plugins()).forEach(p -> p.beforeClosed(before));
            if (before.isCancel()) {
                log.add("close cancelled");
                return;
            }
            views.pop();
            log.add("closed " + view.getFormId());
            return;
        }
        FormShowParameter p = shown.remove(shown.size() - 1);
        CloseCallBack callBack = p.getCloseCallBack();
        if (callBack != null) {
            Object data = s.get("data");
            if (data instanceof JSONObject && ((JSONObject) data).containsKey("$ref")) {
                // a bill the closed form returns: the stored row it names
                data = Store.row(((JSONObject) data).getString("$ref"), DataLoader.value(((JSONObject) data).get("id")));
            }
            ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), data);
            for (AbstractFormPlugin plugin : targets(view, callBack.getPlugin())) {
                plugin.closedCallBack(event);
            }
        }
    }

    /** Imports a row into the current bill: beforeImportData, its plain values set (no events), the base data
     *  candidates of "match" {field, entity, key, value, ids} narrowed by queryImportBasedata, then afterImportData. */
    private void importRow(JSONObject s) {
        View view = current();
        Map<String, Object> source = new LinkedHashMap<>();
        if (s.getJSONObject("data") != null) {
            s.getJSONObject("data").forEach((k, v) -> {
                if (v instanceof JSONObject) {
                    // a referenced row as the import gives it: a JSON object ({"number": ...})
                    JSONObject map = new JSONObject(true);
                    ((JSONObject) v).forEach((a, b) -> map.put(a, DataLoader.value(b)));
                    source.put(k, map);
                } else {
                    source.put(k, DataLoader.value(v));
                }
            });
        }
        kd.bos.entity.datamodel.events.BeforeImportDataEventArgs before = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(view, source);
        view.plugins().forEach(p -> p.beforeImportData(before));
        if (before.isCancel()) {
            log.add("import cancelled: " + before.getOption().get("cancelMessage"));
            return;
        }
        view.getModel().beginInit();
        source.forEach((k, v) -> {
            if (!(v instanceof Map)) {
                view.getModel().setValue(k, v);
            }
        });
        view.getModel().endInit();
        log.add("imported: " + source);
        JSONObject match = s.getJSONObject("match");
        if (match != null) {
            List<Object> ids = new ArrayList<>();
            match.getJSONArray("ids").forEach(i -> ids.add(DataLoader.value(i)));
            kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs query = new kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs(
                    new kd.bos.form.operate.webapi.RowMapper(source));
            query.getSearchResult().put(new kd.bos.entity.datamodel.BasedataItem(match.getString("entity"), match.getString("field"),
                    match.getString("key"), match.get("value")), ids);
            view.plugins().forEach(p -> p.queryImportBasedata(query));
            log.add("import match " + match.getString("field") + ": " + ids);
        }
        kd.bos.entity.datamodel.events.ImportDataEventArgs after = new kd.bos.entity.datamodel.events.ImportDataEventArgs(view, source);
        view.plugins().forEach(p -> p.afterImportData(after));
        if (after.isCancel()) {
            log.add("import cancelled: " + after.getCancelMessages());
        }
    }

    private void link(JSONObject s) {
        View view = current();
        Object id = DataLoader.value(s.get("id"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        DynamicObject bill = Store.row(view.getEntityId(), id);
        rows.add(bill == null ? new kd.bos.entity.datamodel.ListSelectedRow(id) : View.row(bill));
        view.setSelectedRows(rows);
        HyperLinkClickArgs args = new HyperLinkClickArgs(view, s.getString("field"), 0);
        listPlugins(view).forEach(p -> p.billListHyperLinkClick(args));
    }

    /** Exports the list's shown rows: the bills as loaded, handed to afterQueryOfExport, then printed. */
    private void export() {
        View view = current();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : view.listRows().getPrimaryKeyValues()) {
            bills.add(Store.load(view.getEntityId(), pk));
        }
        kd.bos.form.events.AfterQueryOfExportEvent event = new kd.bos.form.events.AfterQueryOfExportEvent(view, bills.toArray(new DynamicObject[0]));
        listPlugins(view).forEach(p -> p.afterQueryOfExport(event));
        log.add("exported " + event.getQueryValues().length + " row(s)");
        for (DynamicObject bill : event.getQueryValues()) {
            log.add(Printer.print(bill));
        }
    }

    private void print(JSONObject s) {
        String entity = s.getString("entity");
        List<DynamicObject> rows = Store.rows(entity);
        log.add(entity + ": " + rows.size() + " row(s)");
        for (DynamicObject row : rows) {
            log.add(Printer.print(row));
        }
    }
}
