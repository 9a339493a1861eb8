// Stand-in machinery: a bill import as the platform runs it: the form's import plug-ins (forms' metadata
// "importPlugins") see the template's bills before save; the bills left are resolved and saved by the save operation.
// A reference is written {"number": ..} (or {"billno": ..}) or {"importprop": "id", "id": ..}.
package kd.bos.standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;

/**
 * Each template bill is wrapped as ImportBillData numbered from 1, and the list goes to every
 * import plug-in's beforeSave by reflection, so an override that is not public is still reached.
 * The bills left become new entity objects through fill: arrays become entry rows and nested
 * objects are resolved by reference. They are all saved in one save operation.
 */
public final class Imports {

    private Imports() {
    }

    public static void run(String formId, JSONArray bills, List<String> log) {
        List<ImportBillData> data = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            data.add(new ImportBillData(bills.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        for (BatchImportPlugin p : Forms.<BatchImportPlugin>create(Forms.names(formId, "importPlugins"))) {
            try {
                Method m = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
                m.setAccessible(true);
                m.invoke(p, data, logger);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
            }
        }
        logger.getLines().forEach(l -> log.add("import " + l));
        String entity = Forms.entity(formId);
        List<DynamicObject> objs = new ArrayList<>();
        for (ImportBillData bill : data) {
            DynamicObject obj = new DynamicObject(Types.main(entity));
            fill(formId, obj, bill.getData());
            objs.add(obj);
            log.add("import row " + bill.getStartIndex() + ": " + Printer.line(obj));
        }
        OperationResult result = Operations.execute(entity, "save", objs.toArray(new DynamicObject[0]), OperateOption.create());
        log.add("import save: " + result);
    }

    private static void fill(String formId, DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                obj.set(e.getKey(), reference(formId, e.getKey(), (JSONObject) v));
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object item : (JSONArray) v) {
                    DynamicObject row = rows.addNew();
                    fill(formId, row, (JSONObject) item);
                }
            } else {
                obj.set(e.getKey(), DataLoader.value(v));
            }
        }
    }

    private static DynamicObject reference(String formId, String field, JSONObject ref) {
        String entity = Forms.refEntity(formId, field);
        if ("id".equals(ref.getString("importprop"))) {
            return ref.get("id") == null ? null : Store.row(entity, DataLoader.value(ref.get("id")));
        }
        for (String key : new String[]{"number", "billno"}) {
            if (ref.containsKey(key)) {
                List<DynamicObject> found = Query.find(entity, new QFilter[]{new QFilter(key, "=", ref.getString(key))});
                return found.isEmpty() ? null : found.get(0);
            }
        }
        return null;
    }
}
