// Stand-in of the host platform's form show parameter.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private ShowType openStyle = ShowType.MainNewTabPage;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private boolean hasRight = true;
    private boolean lookUp;
    private boolean multiSelect;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public OpenStyle getOpenStyle() {
        return new OpenStyle(openStyle);
    }

    public ShowType getShowType() {
        return openStyle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * This stub ignores the flag; the platform keeps whether the shown form shows its title.
     */
    public void setShowTitle(boolean showTitle) {
    }

    /**
     * This stub ignores the flag; the platform keeps whether the shown form has a close button.
     */
    public void setShowClose(boolean showClose) {
    }

    public void setBillStatus(Object status) {
        setCustomParam("billstatus", status);
    }

    /** The open style of a shown form. */
    public static class OpenStyle {
        private ShowType showType;

        public OpenStyle(ShowType showType) {
            this.showType = showType;
        }

        public ShowType getShowType() {
            return showType;
        }

        public void setShowType(ShowType showType) {
            this.showType = showType;
        }

        /**
         * This stub ignores the key; the platform opens the form in the container with that key.
         */
        public void setTargetKey(String key) {
        }
    }

    public void setOpenStyle(ShowType type) {
        this.openStyle = type;
    }

    @Override
    public String toString() {
        if (customParams.isEmpty()) {
            return formId;
        }
        // array values (ids handed to the shown form) printed by their items
        java.util.Map<String, Object> shown = new java.util.LinkedHashMap<>();
        customParams.forEach((k, v) -> shown.put(k, v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v));
        return formId + " " + shown;
    }
}
