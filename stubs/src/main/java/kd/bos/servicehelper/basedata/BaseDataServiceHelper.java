// Stand-in of the host platform's base data service: base data are shared or owned by their creating org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Base data an org may use: rows created by that org, or by none (shared). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null"));
    }
}
