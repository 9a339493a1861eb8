// Stand-in machinery: a report as the platform runs it: the report form's plug-ins take the filter (defaults,
// field changes, verifyQuery, beforeQuery), the query plug-in named by the forms' metadata ("reportQuery") returns
// the rows, then afterCreateColumn, processRowData and afterQuery, and the rows are printed.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class Reports {

    private Reports() {
    }

    /** Opens a report form, sets its filter values (as a user would) and, unless "search" is false, runs it. */
    public static View open(JSONObject s, Runner runner) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(s.getString("form"));
        parameter.setAppId(s.getString("app"));
        JSONObject params = s.getJSONObject("params");
        if (Boolean.TRUE.equals(s.getBoolean("shown"))) {
            // the report that the current form showed last (a jump), its custom params as they reach the client: JSON
            List<kd.bos.form.FormShowParameter> shown = runner.current().shownForms();
            kd.bos.form.FormShowParameter p = shown.remove(shown.size() - 1);
            parameter.setFormId(p.getFormId());
            parameter.setAppId(p.getAppId() != null ? p.getAppId() : runner.current().getFormShowParameter().getAppId());
            parameter.setCaption(p.getCaption());
            params = com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(p.getCustomParams()));
            s = new JSONObject(s);
            s.put("form", p.getFormId());
            // a report opened by a jump searches by itself where its plug-ins do so
            s.putIfAbsent("search", false);
        }
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        View view = runner.create(s.getString("form"), parameter, false);
        runner.push(view);
        view.getModel().createNewData();
        view.plugins().forEach(p -> p.afterCreateNewData(view.event()));
        view.plugins().forEach(p -> p.beforeBindData(view.event()));
        view.plugins().forEach(p -> p.afterBindData(view.event()));
        JSONObject filter = s.getJSONObject("filter");
        if (filter != null) {
            for (Map.Entry<String, Object> e : filter.entrySet()) {
                view.getModel().setValue(e.getKey(), DataLoader.value(e.getValue()));
            }
        }
        if (!Boolean.FALSE.equals(s.getBoolean("search"))) {
            search(view);
        }
        return view;
    }

    /** The query param of a report view: each head value of its filter model and each filter field of the form
     *  (its "filterColumns") as a filter item. */
    private static ReportQueryParam queryParam(View view) {
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        for (Map.Entry<String, Object> e : view.getModel().getDataEntity().values().entrySet()) {
            Object value = e.getValue();
            if (Forms.mulRefEntity(view.getFormId(), e.getKey()) != null && value instanceof DynamicObjectCollection) {
                // a multi-select base data field's filter value: its base data rows
                DynamicObjectCollection picked = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getDynamicObject("fbasedataid") != null) {
                        picked.add(row.getDynamicObject("fbasedataid"));
                    }
                }
                value = picked;
            }
            filter.addFilterItem(e.getKey(), value);
        }
        for (String field : Forms.names(view.getFormId(), "filterColumns")) {
            if (filter.getFilterItem(field) == null) {
                // a filter field of the form that has no value yet: an empty item
                filter.addFilterItem(field, null);
            }
        }
        param.setFilter(filter);
        return param;
    }

    /** A column of the form's "columns": "key", or a group "key/child/child". */
    private static AbstractReportColumn column(String name) {
        if (!name.contains("/")) {
            return new ReportColumn(name);
        }
        String[] parts = name.split("/");
        kd.bos.entity.report.ReportColumnGroup group = new kd.bos.entity.report.ReportColumnGroup();
        group.setFieldKey(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            group.getChildren().add(new ReportColumn(parts[i]));
        }
        return group;
    }

    /** The columns shown: keys (a changed caption after "="), a group's shown children in brackets. */
    private static List<String> shown(List<AbstractReportColumn> columns) {
        List<String> shown = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            if (c.isHide()) {
                continue;
            }
            String text = c.getFieldKey() + (c.getCaption() == null ? "" : "=" + c.getCaption());
            if (c instanceof kd.bos.entity.report.ReportColumnGroup) {
                text += shown(((kd.bos.entity.report.ReportColumnGroup) c).getChildren());
            }
            shown.add(text);
        }
        return shown;
    }

    /** A row's value: a base data column (the form's "columnRefs") holds its row, none for an empty id. */
    private static Object cell(String formId, String field, Object value) {
        JSONObject refs = Forms.form(formId).getJSONObject("columnRefs");
        String entity = refs == null ? null : refs.getString(field);
        if (entity == null) {
            return value;
        }
        if (value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L)) {
            return null;
        }
        return Store.row(entity, value);
    }

    public static void search(View view) {
        ReportQueryParam param = queryParam(view);
        view.setQueryParam(param);
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        for (AbstractFormPlugin p : view.plugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                plugins.add((AbstractReportFormPlugin) p);
            }
        }
        for (AbstractReportFormPlugin p : plugins) {
            if (!p.verifyQuery(param)) {
                view.log("report query refused");
                return;
            }
        }
        plugins.forEach(p -> p.beforeQuery(param));
        String queryClass = Forms.form(view.getFormId()).getString("reportQuery");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        List<String> fields = new ArrayList<>();
        if (queryClass != null) {
            AbstractReportListDataPlugin query = (AbstractReportListDataPlugin) Forms.create(List.of(queryClass)).get(0);
            query.setQueryParam(param);
            DataSet ds;
            try {
                ds = query.query(param, null);
            } catch (Throwable e) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
            }
            if (ds != null) {
                fields.addAll(List.of(ds.getRowMeta().getFieldNames()));
                DynamicObjectType type = new DynamicObjectType(view.getFormId());
                for (Row row : ds) {
                    DynamicObject obj = new DynamicObject(type);
                    for (String f : fields) {
                        obj.set(f, cell(view.getFormId(), f, row.get(f)));
                    }
                    rows.add(obj);
                }
            }
        }
        List<AbstractReportColumn> columns = new ArrayList<>();
        List<String> names = Forms.names(view.getFormId(), "columns");
        for (String f : names.isEmpty() ? fields : names) {
            columns.add(column(f));
        }
        CreateColumnEvent columnEvent = new CreateColumnEvent(view, columns);
        plugins.forEach(p -> p.afterCreateColumn(columnEvent));
        plugins.forEach(p -> p.processRowData("reportlistap", rows, param));
        view.setReportRows(rows);
        plugins.forEach(p -> p.afterQuery(param));
        List<String> shown = shown(columns);
        view.log("report " + view.getFormId() + ": " + rows.size() + " row(s), columns " + shown);
        for (DynamicObject row : rows) {
            view.log("  " + Printer.line(row));
        }
    }
}
