// Stand-in of the host platform's import logger: the messages an import plug-in logs per imported row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> lines = new ArrayList<>();
    private int last = -1;

    /** Logs a message for the row that starts at the index. */
    public ImportLogger log(Integer rowIndex, String message) {
        lines.add("row " + rowIndex + ": " + message);
        last = lines.size() - 1;
        return this;
    }

    /** Marks the last logged message as the row's failure. */
    public ImportLogger fail() {
        if (last >= 0) {
            lines.set(last, lines.get(last) + " (failed)");
        }
        return this;
    }

    public List<String> getLines() {
        return lines;
    }
}
