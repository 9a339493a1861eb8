// Stand-in of the host platform's before create list data provider args.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private Object listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public Object getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(Object listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
