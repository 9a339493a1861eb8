/*
 * Builds one test scenario and returns its output: it loads diycostdriver-data.json from beside
 * this class, merges the given row fragments into it through Scripts.addRows, and plays the step
 * list with Scripts.play. EFFECT_CONTROL and MULTI_FACTORY are ready-made fragments that tests
 * pass as extra rows.
 */
package kd.macc.sca.allocstd;

import kd.macc.sca.Scripts;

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
        String[] objects = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // A fragment is a bare "'entity':[...]" pair, so it needs braces to become an object
            // that addRows can take.
            objects[i] = "{" + rows[i] + "}";
        }
        // Callers join steps with commas, so wrapping them in brackets is all it takes to form the
        // step array.
        return Scripts.play(Scripts.addRows(Scripts.load(DriverScripts.class, "diycostdriver-data.json"), objects), "[" + steps + "]");
    }
}
