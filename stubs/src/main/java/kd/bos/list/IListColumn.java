// Stand-in of the host platform's i list column.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    void setVisible(int visible);

    int getVisible();

    void setCaption(LocaleString caption);

    LocaleString getCaption();

    void setFixed(boolean fixed);
}
