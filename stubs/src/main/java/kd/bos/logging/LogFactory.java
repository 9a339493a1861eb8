// Stand-in of the host platform's logging: quiet unless -Dstandin.log=true.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String msg, Object... args) {
                if (Boolean.getBoolean("standin.log")) {
                    System.err.println(level + " " + name + ": " + msg + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
                }
            }

            public void info(String msg) {
                out("INFO", msg);
            }

            public void info(String msg, Object... args) {
                out("INFO", msg, args);
            }

            public void debug(String msg) {
                out("DEBUG", msg);
            }

            public void debug(String msg, Object... args) {
                out("DEBUG", msg, args);
            }

            public void warn(String msg) {
                out("WARN", msg);
            }

            public void warn(String msg, Object... args) {
                out("WARN", msg, args);
            }

            public void error(String msg) {
                out("ERROR", msg);
            }

            public void error(String msg, Object... args) {
                out("ERROR", msg, args);
            }

            public void error(Throwable e) {
                out("ERROR", String.valueOf(e));
            }

            public void error(String msg, Throwable e) {
                out("ERROR", msg + ": " + e);
            }

            // Here this and isInfoEnabled are always false, even when standin.log is set and
            // messages print; the platform's logger reports the levels it is configured for.
            public boolean isDebugEnabled() {
                return false;
            }

            public boolean isInfoEnabled() {
                return false;
            }
        };
    }
}
