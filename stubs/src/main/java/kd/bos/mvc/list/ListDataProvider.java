// Stand-in of the host platform's list data provider: gives a list the rows of one page (the runner hands it the
// rows that its filters found).
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < rows.size() && (limit < 0 || i < start + limit); i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
