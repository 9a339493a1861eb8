// Stand-in of the host platform's link query primary keys: the bills a list opened by linking shows.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {

    public void addLinkQueryPkId(Object pkId) {
        add(pkId);
    }
}
