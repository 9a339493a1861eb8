// Stand-in of the host platform's prepare propertys event args.
package kd.bos.entity.plugin;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs extends EventObject {
    private final List<String> fieldKeys = new ArrayList<>();

    public PreparePropertysEventArgs(Object source) {
        super(source);
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
