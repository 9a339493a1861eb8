package kd.macc.sca.report;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.standin.Runner;

/** Plays a report script of the test resources with other steps. */
public final class ReportScripts {

    private ReportScripts() {
    }

    public static String play(Class<?> owner, String resource, String steps) {
        try (InputStream in = owner.getResourceAsStream(resource)) {
            // the script's own steps (its last member) replaced as text, so that null values in the steps stay
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return Runner.play(script.substring(0, script.lastIndexOf("\"steps\":")) + "\"steps\":" + steps + "}");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
