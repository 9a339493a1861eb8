// Stand-in of the host platform's query import basedata event args.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs extends EventObject {
    private final Map<BasedataItem, List<Object>> searchResult = new HashMap<>();

    public QueryImportBasedataEventArgs(Object source) {
        super(source);
    }

    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
