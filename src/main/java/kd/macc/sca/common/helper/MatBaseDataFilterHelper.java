/*
 * Builds one material filter that covers several orgs.
 */
package kd.macc.sca.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料基础资料过滤
 */
public class MatBaseDataFilterHelper {

    /**
     * 组织可用的物料（bd_material 基础资料控制），多个组织取其一可用即可；没有组织时不限
     */
    public static QFilter getBaseFilter(List<Long> orgIds) {
        QFilter filter = null;
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
                // ORs each org's filter into the running one, so orgs [1, 2] give filter1 OR
                // filter2. A null or empty list keeps it null, and the id > 0 fallback sets no org
                // limit.
                filter = filter == null ? orgFilter : filter.or(orgFilter);
            }
        }
        return filter == null ? new QFilter("id", ">", 0L) : filter;
    }
}
