// Stand-in of the host platform's BasedataItem: one base data value of an imported row to be matched.
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String entityNumber;
    private final String fieldKey;
    private final String searchKey;
    private final Object searchValue;

    public BasedataItem(String entityNumber, String fieldKey, String searchKey, Object searchValue) {
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.searchKey = searchKey;
        this.searchValue = searchValue;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public Object getSearchValue() {
        return searchValue;
    }
}
