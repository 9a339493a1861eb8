/*
 * Turns the report's filter panel into a DiffCheckReportArgs and hands it to
 * DiffCheckQueryHelper.queryDiff, returning that DataSet as the report data. getFilterItemValue
 * reduces basedata references to primary keys: a single DynamicObject becomes its pk, a collection
 * becomes a list of pks, and other values pass through unchanged. The casts in query depend on
 * those shapes.
 */
package kd.macc.sca.report.restore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.restore.report.DiffCheckQueryHelper;
import kd.macc.sca.algox.restore.report.DiffCheckReportArgs;

public class DiffCheckQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        DiffCheckReportArgs args = new DiffCheckReportArgs();

        // The Long casts expect forg, costacc and headperiod to hold one basedata object, so the
        // helper returns its pk; an absent or null item gives null.
        args.setOrgId((Long) getFilterItemValue(reportQueryParam.getFilter(),"forg"));
        args.setCostaccountId((Long) getFilterItemValue(reportQueryParam.getFilter(),"costacc"));
        args.setPeriod((Long) getFilterItemValue(reportQueryParam.getFilter(),"headperiod"));

        // Multi-select fields arrive as a DynamicObjectCollection and come back as a List of pks;
        // with nothing selected the argument is null.
        args.setCostcenters((List<Long>) getFilterItemValue(reportQueryParam.getFilter(),"costcenter"));
        args.setProducts((List<Long>) getFilterItemValue(reportQueryParam.getFilter(),"product"));

        args.setShowdiffdetail(reportQueryParam.getFilter().getBoolean("showdiffdetail"));
        args.setShowdiffonly(reportQueryParam.getFilter().getBoolean("showdiffonly"));
        args.setDisplayunallocdiff(reportQueryParam.getFilter().getBoolean("displayunallocdiff"));
        args.setMuldisplaymodel(reportQueryParam.getFilter().getString("muldisplaymodel"));

        //差异类型
        String difftypeStr = reportQueryParam.getFilter().getString("difftypes");
        // A null or empty difftypes string is passed on as an array holding one empty string
        // rather than as an empty array.
        if (StringUtils.isEmpty(difftypeStr)) {
            args.setDiffTypes(new String[]{""});
        }else{
            // Example: ",a,b," splits into ["", "a", "b"], because split drops trailing empties;
            // the blank check then drops the leading one, giving ["a", "b"].
            String[] diffs = difftypeStr.split(",");
            List<String> difftypeList = new ArrayList<>();
            for(String str:diffs) {
                if(!"".equals(str)) {
                    difftypeList.add(str);
                }
            }
            args.setDiffTypes(difftypeList.toArray(new String[0]));
        }

        return DiffCheckQueryHelper.queryDiff(args);
    }

    /**
     * Returns null when the filter has no item for propName or the item's value is null.
     */
    public static Object getFilterItemValue(FilterInfo filterInfo, String propName){
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem != null && filterItem.getValue() != null){
            Object value = filterItem.getValue();
            if (value instanceof DynamicObject){
                return ((DynamicObject) value).getPkValue();
            }
            if (value instanceof DynamicObjectCollection){
                DynamicObjectCollection values = (DynamicObjectCollection)value;
                return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            }
            return value;
        }
        return null;
    }
}
