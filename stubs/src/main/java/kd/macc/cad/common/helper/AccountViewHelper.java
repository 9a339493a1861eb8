// Replacement of the kd.macc.cad module's AccountViewHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The accounts (bd_accountview) of a chart, a tree through their parent field. */
public class AccountViewHelper {

    /** The leaf accounts at or under the given accounts: bd_accountview (id, parent); an account with no children is a leaf. */
    public static Set<Long> getLeafAccountViewByIds(Set<Long> ids) {
        Set<Long> leaves = new LinkedHashSet<>();
        Set<Long> seen = new LinkedHashSet<>();
        Deque<Long> todo = new ArrayDeque<>(ids);
        while (!todo.isEmpty()) {
            Long id = todo.poll();
            if (id == null || !seen.add(id)) {
                continue;
            }
            boolean hasChild = false;
            for (DynamicObject child : QueryServiceHelper.query("bd_accountview", "id",
                    new QFilter[]{new QFilter("parent", "=", id)})) {
                hasChild = true;
                todo.add(child.getLong("id"));
            }
            if (!hasChild) {
                leaves.add(id);
            }
        }
        return leaves;
    }
}
