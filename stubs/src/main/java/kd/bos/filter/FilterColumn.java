// Stand-in of the host platform's filter column.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    protected String fieldName;
    protected List<Object> defaultValues = new ArrayList<>();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> values) {
        this.defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public void setDefaultValues(Object... values) {
        this.defaultValues = new ArrayList<>(java.util.Arrays.asList(values));
    }

    public void setDefaultValue(String value) {
        this.defaultValues = new ArrayList<>();
        if (value != null && !value.isEmpty()) {
            defaultValues.add(value);
        }
    }

    protected kd.bos.dataentity.entity.LocaleString caption;

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public String getDefaultValue() {
        return defaultValues.isEmpty() ? null : String.valueOf(defaultValues.get(0));
    }
}
