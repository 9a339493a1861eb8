/*
 * Plays a script from this package's resources through kd.macc.sca.Scripts. Unlike the allocstd
 * helper, the callback gets the whole script, so it can change steps, params and data alike. deny
 * adds a permission refusal for user 1 to the script's data.
 */
package kd.macc.sca.autoexec;

import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

/** Plays one of this package's scripts through the runner, after an optional change to it. */
final class Scripts {

    private Scripts() {
    }

    static String play(String resource, Consumer<JSONObject> change) {
        JSONObject script = kd.macc.sca.Scripts.load(Scripts.class, resource);
        if (change != null) {
            change.accept(script);
        }
        // A null step text makes the runner play the steps stored in the script itself.
        return kd.macc.sca.Scripts.play(script, null);
    }

    /** Adds a perm_deny row: the user lacks the permission item on the entity. */
    static void deny(JSONObject script, String entity, String permItem) {
        // The ordered object keeps the keys in the order they are put.
        JSONObject row = new JSONObject(true);
        // The id is 1 when the script has no deny rows yet, and 2 when the array already exists.
        row.put("id", script.getJSONObject("data").getJSONArray("perm_deny") == null ? 1 : 2);
        row.put("user", 1);
        row.put("entity", entity);
        row.put("permitem", permItem);
        JSONObject data = script.getJSONObject("data");
        // The array is created before the row is appended, so deny works on scripts without deny
        // rows.
        if (data.getJSONArray("perm_deny") == null) {
            data.put("perm_deny", new com.alibaba.fastjson.JSONArray());
        }
        data.getJSONArray("perm_deny").add(row);
    }
}
