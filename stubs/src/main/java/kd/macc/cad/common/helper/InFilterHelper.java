// Replacement of the kd.macc.cad module's InFilterHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** "in" filters over long id lists, split into batches as the platform's database needs. */
public class InFilterHelper {

    /** Rows of the entity that match the filter and whose field is one of the values, as a data set. Reads &lt;entity&gt;. */
    public static DataSet queryDataSetIn(String entity, String select, QFilter filter, String field, Collection<?> values) {
        QFilter in = new QFilter(field, "in", values == null ? new ArrayList<>() : new ArrayList<>(values));
        QFilter all = filter == null ? in : filter.copy().and(in);
        return QueryServiceHelper.queryDataSet(InFilterHelper.class.getName() + ".queryDataSetIn", entity, select,
                new QFilter[]{all}, null);
    }

    /** One filter "field cp batch" per batch of at most batchSize values, joined by or ("not in" joined by and). Reads no entity. */
    public static QFilter getQFilterByBachSize(String field, List<Object> values, String cp, int batchSize) {
        int size = batchSize <= 0 ? values.size() : batchSize;
        boolean notIn = "not in".equalsIgnoreCase(cp.trim());
        QFilter result = null;
        for (int from = 0; from < values.size() || result == null; from += Math.max(size, 1)) {
            List<Object> batch = new ArrayList<>(values.subList(Math.min(from, values.size()), Math.min(from + size, values.size())));
            QFilter part = new QFilter(field, cp, batch);
            result = result == null ? part : (notIn ? result.and(part) : result.or(part));
            if (values.isEmpty()) {
                break;
            }
        }
        return result;
    }
}
