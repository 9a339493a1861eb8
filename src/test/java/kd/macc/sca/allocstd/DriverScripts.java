package kd.macc.sca.allocstd;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.standin.Runner;

/** Plays steps through the runner on the data of diycostdriver-data.json, with rows added or replaced (by id). */
final class DriverScripts {

    /** The cost driver bills are under effect control for org 100. */
    static final String EFFECT_CONTROL = "'cad_sysparam':[{'id':1500,'actorg':{'$ref':'bos_org','id':100},'appnum':'sca','effectcontrol':'sca_diycostdriver'}]";
    /** Org 100 accounts by several factories. */
    static final String MULTI_FACTORY = "'bos_appparam':[{'id':1,'appid':'/KIUHEXROK3D','org':100,'multifactoryaccount':true}]";

    private DriverScripts() {
    }

    /** Steps and changed rows are written with ' for ". */
    static String play(String steps, String... rows) {
        try (InputStream in = DriverScripts.class.getResourceAsStream("diycostdriver-data.json")) {
            JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            for (String change : rows) {
                JSONObject patch = JSON.parseObject(("{" + change + "}").replace('\'', '"'), Feature.OrderedField);
                for (String entity : patch.keySet()) {
                    JSONArray target = data.getJSONArray(entity) == null ? new JSONArray() : data.getJSONArray(entity);
                    for (Object row : patch.getJSONArray(entity)) {
                        Object id = ((JSONObject) row).get("id");
                        target.removeIf(r -> id != null && id.equals(((JSONObject) r).get("id")));
                        target.add(row);
                    }
                    data.put(entity, target);
                }
            }
            JSONObject script = new JSONObject(true);
            script.put("user", 1);
            script.put("org", 100);
            script.put("data", data);
            script.put("steps", JSON.parseArray("[" + steps.replace('\'', '"') + "]"));
            return Runner.play(script.toJSONString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
