// Stand-in of the host platform's close call back.
package kd.bos.form;

public class CloseCallBack {
    private Object plugin;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /**
     * This stub drops className, so getPlugin gives null; the platform keeps it.
     */
    public CloseCallBack(String className, String actionId) {
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
