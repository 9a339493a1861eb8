// Stand-in of the host platform's query import basedata event args.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class QueryImportBasedataEventArgs extends EventObject {
    private final Map<String, Object> searchResult = new HashMap<>();

    public QueryImportBasedataEventArgs(Object source) {
        super(source);
    }

    public Map<String, Object> getSearchResult() {
        return searchResult;
    }
}
