// Stand-in machinery: the data model of a bill form, holding one bill; setting a value fires propertyChanged to the
// form's plug-ins, and adding or deleting an entry row fires its events, as the platform does.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Holds one bill and finds where a field lives through entryOf: the form's metadata first, then a
 * scan of the loaded entry rows. A row of -1 means the entry's current row. That row falls back to
 * 0 when it was never set or is past the end, and to -1 when the entry is empty. setValue turns
 * ids on reference fields into loaded rows, turns values of decimal fields into decimals, and
 * marks the data changed. It fires propertyChanged to every plug-in only outside beginInit/endInit
 * and only when the value really differs. batchCreateNewEntryRow with a TableValueSetter relies on
 * this to fill its rows silently after each afterAddRow. insertEntryRow only inserts a blank row:
 * it fires no event and leaves the current row as it was.
 */
public class Model extends kd.bos.entity.datamodel.AbstractFormDataModel implements IBillModel, kd.bos.mvc.bill.BillModel {

    private final View view;
    private final String formId;
    private final String entity;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initDepth;

    public Model(View view, String formId) {
        this.view = view;
        this.formId = formId;
        this.entity = Forms.entity(formId);
        this.data = new DynamicObject(Types.main(entity));
    }

    @Override
    public void createNewData() {
        DynamicObject obj = new DynamicObject(Types.main(entity));
        com.alibaba.fastjson.JSONObject defaults = Forms.form(formId).getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((k, v) -> {
                if (v instanceof com.alibaba.fastjson.JSONArray) {
                    // an entry's default rows ([] an empty entry or multi-select field)
                    obj.getDynamicObjectCollection(k);
                    for (Object row : (com.alibaba.fastjson.JSONArray) v) {
                        DynamicObject r = obj.getDynamicObjectCollection(k).addNew();
                        ((com.alibaba.fastjson.JSONObject) row).forEach((f, fv) -> r.set(f, DataLoader.value(fv)));
                    }
                } else {
                    Object value = v instanceof Integer ? Long.valueOf((Integer) v) : v;
                    // a reference field's default is the id of its row
                    obj.set(k, Forms.refEntity(formId, k) != null && value instanceof Long ? Store.row(Forms.refEntity(formId, k), value) : value);
                }
            });
        }
        for (String entry : Forms.entries(formId)) {
            if (Forms.parentEntry(formId, entry) == null) {
                obj.getDynamicObjectCollection(entry);
            }
        }
        createNewData(obj);
    }

    @Override
    public void createNewData(DynamicObject obj) {
        this.data = obj;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void setPKValue(Object pk) {
        data.set("id", pk);
    }

    @Override
    public void load(Object pk) {
        DynamicObject obj = Store.load(entity, pk);
        if (obj == null) {
            throw new IllegalArgumentException("no " + entity + " with id " + pk);
        }
        for (String entry : Forms.entries(formId)) {
            if (Forms.parentEntry(formId, entry) == null) {
                obj.getDynamicObjectCollection(entry);
            }
        }
        createNewData(obj);
    }

    /** The entry that holds a field: the forms' metadata, else an entry whose rows hold it. */
    private String entryOf(String key) {
        String entry = Forms.entryOf(formId, key);
        if (entry != null || data.values().containsKey(key)) {
            return entry;
        }
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.values().containsKey(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    private DynamicObject target(String key, int row) {
        return target(key, row, -1);
    }

    /** The object holding a field: the bill, or a row of its entry (of a sub-entry: under the parent row, else the current one). */
    private DynamicObject target(String key, int row, int parentRow) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = entryRows(entry, parentRow);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        DynamicObject target = target(key, row, parentRow);
        if (target != null && "id".equals(key) && target.get(key) == null) {
            // a bill not saved yet has the primary key 0, as the platform's new bills do
            return 0L;
        }
        Object value = target == null ? null : target.get(key);
        return Forms.isDecimal(formId, key) ? Values.toDecimal(value) : value;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject target = target(key, row, parentRow);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + row + " for " + key);
        }
        // an empty decimal field holds 0, as the platform's do: setting 0 on it changes nothing
        Object old = Forms.isDecimal(formId, key) ? Values.toDecimal(target.get(key)) : target.get(key);
        // a check box takes false for null, as the platform's boolean fields do
        Object newValue = value == null && old instanceof Boolean ? Boolean.FALSE : reference(key, value);
        if (newValue != null && Forms.isDecimal(formId, key)) {
            newValue = Values.toDecimal(newValue);
        }
        target.set(key, newValue);
        dataChanged = true;
        if (initDepth == 0 && !Values.same(old, newValue)) {
            String entry = entryOf(key);
            int index = entry == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
            ChangeData change = new ChangeData(index, newValue, old, target);
            String parent = entry == null ? null : Forms.parentEntry(formId, entry);
            if (parent != null) {
                // a sub-entry row's change names the parent entry's row it sits under
                change.setParentRowIndex(parentRow < 0 ? getEntryCurrentRowIndex(parent) : parentRow);
            }
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key), new ChangeData[]{change});
            for (AbstractFormPlugin plugin : view.plugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    /** An id set on a reference field becomes the referenced row, as the platform loads it. */
    private Object reference(String key, Object value) {
        String mulRefEntity = Forms.mulRefEntity(formId, key);
        if (mulRefEntity != null && value instanceof DynamicObjectCollection) {
            return value;
        }
        if (mulRefEntity != null && (value instanceof java.util.List || value instanceof Object[] || value == null)) {
            // a multi-select base data field: one row per id (an array or a list; null clears it), its base data
            // under "fbasedataid" (the row's property 1, after "pkid"), its id as property 2
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object id : value == null ? java.util.List.of() : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.List<?>) value) {
                DynamicObject row = rows.addNew();
                row.set("pkid", 0L);
                row.set("fbasedataid", Store.row(mulRefEntity, DataLoader.value(id)));
                row.values().put("fbasedataid_id", DataLoader.value(id));
            }
            return rows;
        }
        String refEntity = Forms.refEntity(formId, key);
        if (refEntity == null || value instanceof DynamicObject || value == null) {
            return value;
        }
        if ("".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L)) {
            return null;
        }
        return Store.row(refEntity, value);
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        String refEntity = Forms.refEntity(formId, key);
        java.util.List<DynamicObject> found = Query.find(refEntity, new QFilter[]{new QFilter("number", "=", number)});
        setValue(key, found.isEmpty() ? null : found.get(0), row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return Types.main(entity);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return entryRows(entry, -1);
    }

    /** An entry's rows; a sub-entry's are those under the parent entry's given row (-1: its current row). */
    private DynamicObjectCollection entryRows(String entry, int parentRow) {
        String parent = Forms.parentEntry(formId, entry);
        if (parent != null) {
            DynamicObject parentObj = getEntryRowEntity(parent, parentRow < 0 ? getEntryCurrentRowIndex(parent) : parentRow);
            return parentObj == null ? new DynamicObjectCollection() : parentObj.getDynamicObjectCollection(entry);
        }
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        int size = getEntryEntity(entry).size();
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        return createNewEntryRow(entry, null);
    }

    @Override
    public int createNewEntryRow(String entry, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row == null) {
            rows.addNew();
        } else {
            rows.add(row);
        }
        int index = rows.size() - 1;
        currentRows.put(entry, index);
        dataChanged = true;
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.afterAddRow(new AfterAddRowEventArgs(this, entry, new int[]{index}));
        }
        return index;
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.add(Math.max(0, Math.min(row, rows.size())), new DynamicObject(rows.getDynamicObjectType()));
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entry, setter.getCount());
        beginInit();
        for (int i = 0; i < rows.length; i++) {
            for (String field : setter.getFields()) {
                setValue(field, setter.getValue(field, i), rows[i]);
            }
        }
        endInit();
        return rows;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection col = getEntryEntity(entry);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < col.size()) {
                col.remove(sorted[i]);
            }
        }
        dataChanged = true;
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.afterDeleteRow(new AfterDeleteRowEventArgs(this, entry, rows));
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        int size = getEntryEntity(entry).size();
        int[] rows = new int[size];
        for (int i = 0; i < size; i++) {
            rows[i] = i;
        }
        getEntryEntity(entry).clear();
        dataChanged = true;
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.afterDeleteRow(new AfterDeleteRowEventArgs(this, entry, rows));
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void updateCache() {
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = data.getDataEntityType().findProperty(key);
        return p == null ? new DynamicProperty(key) : p;
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }
}
