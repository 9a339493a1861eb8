// Stand-in of the host platform's log.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void debug(String msg);

    void debug(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Object... args);

    void error(String msg);

    void error(String msg, Object... args);

    void error(Throwable e);

    void error(String msg, Throwable e);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
