// Stand-in machinery: the forms' metadata (src/main/resources/forms.json) that the host reads: per form id its
// form, list and report plug-ins, its operations' plug-ins and validators, its entries, references and filter columns.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Forms {

    private static JSONObject meta;

    private Forms() {
    }

    public static synchronized JSONObject all() {
        if (meta == null) {
            try (InputStream in = Forms.class.getResourceAsStream("/forms.json")) {
                meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return meta;
    }

    public static JSONObject form(String formId) {
        JSONObject form = all().getJSONObject(formId);
        return form == null ? new JSONObject() : form;
    }

    /** The entity a form's list shows and its bills are stored under. */
    public static String entity(String formId) {
        String entity = form(formId).getString("entity");
        return entity == null ? formId : entity;
    }

    public static List<String> names(String formId, String key) {
        JSONArray arr = form(formId).getJSONArray(key);
        List<String> out = new ArrayList<>();
        if (arr != null) {
            arr.forEach(o -> out.add((String) o));
        }
        return out;
    }

    /** The class names bound to one operation of a form: "plugins" or "validators". */
    public static List<String> operation(String formId, String operateKey, String kind) {
        JSONObject ops = form(formId).getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(operateKey);
        List<String> out = new ArrayList<>();
        if (op != null && op.getJSONArray(kind) != null) {
            op.getJSONArray(kind).forEach(o -> out.add((String) o));
        }
        return out;
    }

    /** The entry that an entry operation of a form (deleteentry) works on: the operation's "entry". */
    public static String operationEntry(String formId, String operateKey) {
        JSONObject ops = form(formId).getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(operateKey);
        return op == null ? null : op.getString("entry");
    }

    /** The operation a toolbar item of a form runs, or null. */
    public static String itemOperation(String formId, String itemKey) {
        JSONObject items = form(formId).getJSONObject("items");
        return items == null ? null : items.getString(itemKey);
    }

    /** The entity that a reference field names: the form's own "refs", else the shared ones. */
    public static String refEntity(String formId, String field) {
        JSONObject refs = form(formId).getJSONObject("refs");
        if (refs != null && refs.containsKey(field)) {
            return refs.getString(field);
        }
        JSONObject common = all().getJSONObject("$refs");
        return common == null ? null : common.getString(field);
    }

    /** The entry that holds a field, from the form's "entries", or null for a head field. */
    public static String entryOf(String formId, String field) {
        JSONObject entries = form(formId).getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                for (String f : entries.getString(entry).split(",")) {
                    if (f.trim().equals(field)) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /** The entity of a multi-select base data field (the form's "mulrefs"), or null. */
    public static String mulRefEntity(String formId, String field) {
        JSONObject refs = form(formId).getJSONObject("mulrefs");
        return refs == null ? null : refs.getString(field);
    }

    /** The entry that holds a sub-entry (the form's "subentries": {subentry: parent entry}), or null. */
    public static String parentEntry(String formId, String entry) {
        JSONObject subs = form(formId).getJSONObject("subentries");
        return subs == null ? null : subs.getString(entry);
    }

    /** Whether a field is a decimal field ("decimals" of the form): the model gives it as a BigDecimal, 0 when empty. */
    public static boolean isDecimal(String formId, String field) {
        String decimals = form(formId).getString("decimals");
        return decimals != null && ("," + decimals.replace(" ", "") + ",").contains("," + field + ",");
    }

    public static List<String> entries(String formId) {
        JSONObject entries = form(formId).getJSONObject("entries");
        return entries == null ? new ArrayList<>() : new ArrayList<>(entries.keySet());
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> create(List<String> classNames) {
        List<T> out = new ArrayList<>();
        for (String name : classNames) {
            try {
                out.add((T) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        return out;
    }
}
