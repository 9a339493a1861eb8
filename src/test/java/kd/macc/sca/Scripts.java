/*
 * Test helper that builds the JSON script handed to Runner.play. load reads a full script or wraps
 * a bare data file. addRows appends extra entity rows to its data, and play replaces the steps and
 * serializes the script with null values kept. The two-argument play and addRows change the script
 * object they are given.
 */
package kd.macc.sca;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.standin.Runner;

/** Plays steps through the runner on a script or data file of the test resources, with extra rows. */
public final class Scripts {

    private Scripts() {
    }

    /** A resource next to the owner class (or a file of the project when the owner is null) as text. */
    public static String text(Class<?> owner, String resource) {
        try {
            if (owner == null) {
                // With no owner, the path is read as a project file, relative to the working
                // directory.
                return Files.readString(Path.of(resource), StandardCharsets.UTF_8);
            }
            try (InputStream in = owner.getResourceAsStream(resource)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // IO failures are rethrown unchecked, so the tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A script {"data", "steps"}; a bare data file (entity to rows) becomes the data of a script of user 1 in org 100. */
    public static JSONObject load(Class<?> owner, String resource) {
        // OrderedField keeps the file's key order in the parsed object.
        JSONObject json = JSON.parseObject(text(owner, resource), Feature.OrderedField);
        // A top-level data key marks a full script, which is returned as it is.
        if (json.containsKey("data")) {
            return json;
        }
        // new JSONObject(true) is an ordered object, matching the parsed data.
        JSONObject script = new JSONObject(true);
        script.put("user", 1);
        script.put("org", 100);
        script.put("data", json);
        return script;
    }

    /** Adds rows (each a JSON object of entity to rows) to the script's data; a row whose id is there already replaces it. */
    public static JSONObject addRows(JSONObject script, String... rows) {
        JSONObject data = script.getJSONObject("data");
        for (String more : rows) {
            // Null arguments are skipped, so a caller can pass null for no extra rows.
            if (more == null) {
                continue;
            }
            JSON.parseObject(more, Feature.OrderedField).forEach((entity, list) -> {
                // An entity not yet in the data gets an empty array first.
                if (!data.containsKey(entity)) {
                    data.put(entity, new JSONArray());
                }
                // The parsed rows are appended to the entity's array. The cast requires each value
                // to be a JSON array.
                data.getJSONArray(entity).addAll((JSONArray) list);
            });
        }
        return script;
    }

    /** Plays the script, its steps replaced by the given ones (a JSON array) unless they are null; null values are kept. */
    public static String play(JSONObject script, String steps) {
        if (steps != null) {
            // Given steps replace the script's steps entirely. Null keeps the steps the script
            // already has.
            script.put("steps", (JSONArray) JSON.parse(steps, Feature.OrderedField));
        }
        // WriteMapNullValue keeps null fields, so a value set to null reaches the runner instead
        // of being dropped.
        return Runner.play(JSON.toJSONString(script, SerializerFeature.WriteMapNullValue));
    }

    /** Plays the steps (or the script's own) on the resource with the extra rows (or none). */
    public static String play(Class<?> owner, String resource, String rows, String steps) {
        // Each call loads a fresh script, then adds the rows, then plays.
        return play(addRows(load(owner, resource), rows), steps);
    }
}
