/*
 * Builds the allocation check dataset, comparing allocated price differences with
 * calculation-result differences. queryDiff runs two queries with matching filters and reshapes
 * both through getSelectFields into the same columns. The allocation side gets calcamount 0 and
 * the result side allocamount 0. The two are unioned, grouped on KEYS with both amounts summed,
 * and checkamount is derived. Dimensions that are not selected become null on both sides, so they
 * collapse in grouping; getDiffTypes supplies the optional difftype filter.
 */
package kd.macc.sca.algox.restore.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差异分摊对数表取数：把差异归集单（sca_purchpricediff）分录上分摊给各产品的差异金额（allocamount），与该期计算结果
 * （sca_calcresult）差异分录的本期金额（calcamount）按成本中心、产品、物料及所选多维度对数，checkamount 为两者之差。
 * 未勾选的多维度不参与分组（值为空）；不显示差异明细时差异类型不参与分组；
 * 未分摊（分录无产品）的差异仅在“显示未分摊差异”时列出；“仅显示有差异”时只留 checkamount 不为 0 的行。
 */
public class DiffCheckQueryHelper {

    /**
     * One algorithm key names both queries.
     */
    private static final String ALGO_KEY = DiffCheckQueryHelper.class.getName() + ".queryDiff";

    /** 多维显示可选的维度（物料总是显示） */
    private static final String[] DIMS = new String[]{"auxpty", "configuredcode", "tracknumber", "project", "wbs", "lot"};

    /**
     * Must list exactly the columns getSelectFields emits before the amounts, in the same order,
     * since they serve as both the group keys and the final selection.
     */
    private static final String[] KEYS = new String[]{"costcenter", "product", "productconfigcode", "producttracknumber",
            "material", "matversion", "auxpty", "configuredcode", "tracknumber", "project", "wbs", "lot", "difftype"};

    public static DataSet queryDiff(DiffCheckReportArgs args) {
        // Empty when detail is off or nothing was chosen; then no difftype filter is added on
        // either side.
        List<String> diffTypes = getDiffTypes(args);

        // 分摊记录：差异归集单分录
        List<QFilter> allocFilters = new ArrayList<>();
        allocFilters.add(new QFilter("org", "=", args.getOrgId()));
        allocFilters.add(new QFilter("costaccount", "=", args.getCostaccountId()));
        allocFilters.add(new QFilter("period", "=", args.getPeriod()));
        // Null or empty cost center and product lists add no filter.
        if (args.getCostcenters() != null && !args.getCostcenters().isEmpty()) {
            allocFilters.add(new QFilter("entryentity.costcenter", "in", args.getCostcenters()));
        }
        if (args.getProducts() != null && !args.getProducts().isEmpty()) {
            allocFilters.add(new QFilter("entryentity.costobject", "in", args.getProducts()));
        }
        if (!diffTypes.isEmpty()) {
            allocFilters.add(new QFilter("entryentity.difftype", "in", diffTypes));
        }
        DataSet allocSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "sca_purchpricediff",
                "entryentity.costcenter AS costcenter,entryentity.costobject AS product,entryentity.costobject.configuredcode AS productconfigcode,"
                        + "entryentity.costobject.tracknumber AS producttracknumber,entryentity.material AS material,entryentity.matversion AS matversion,"
                        + "entryentity.auxpty AS auxpty,entryentity.configuredcode AS configuredcode,entryentity.tracknumber AS tracknumber,"
                        + "entryentity.project AS project,entryentity.wbs AS wbs,entryentity.lot AS lot,entryentity.difftype AS difftype,"
                        + "entryentity.amount AS allocamount",
                allocFilters.toArray(new QFilter[0]), null);
        // Unallocated rows are those whose product is null or 0.
        if (!args.isDisplayunallocdiff()) {
            allocSet = allocSet.filter("product is not null and product <> 0");
        }
        // calcamount is zeroed here so that after the union each source adds to only one of the
        // two sums.
        allocSet = allocSet.select(getSelectFields(args, "allocamount AS allocamount,0 AS calcamount"));

        // 计算结果：差异分录（有差异类型）的本期金额
        List<QFilter> calcFilters = new ArrayList<>();
        calcFilters.add(new QFilter("org", "=", args.getOrgId()));
        calcFilters.add(new QFilter("costaccount", "=", args.getCostaccountId()));
        calcFilters.add(new QFilter("period", "=", args.getPeriod()));
        if (args.getCostcenters() != null && !args.getCostcenters().isEmpty()) {
            calcFilters.add(new QFilter("costcenter", "in", args.getCostcenters()));
        }
        if (args.getProducts() != null && !args.getProducts().isEmpty()) {
            calcFilters.add(new QFilter("costobject", "in", args.getProducts()));
        }
        if (!diffTypes.isEmpty()) {
            calcFilters.add(new QFilter("entryentity.difftype", "in", diffTypes));
        }
        DataSet calcSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "sca_calcresult",
                "costcenter AS costcenter,costobject AS product,costobject.configuredcode AS productconfigcode,"
                        + "costobject.tracknumber AS producttracknumber,entryentity.material AS material,entryentity.matversion AS matversion,"
                        + "entryentity.auxpty AS auxpty,entryentity.configuredcode AS configuredcode,entryentity.tracknumber AS tracknumber,"
                        + "entryentity.project AS project,entryentity.wbs AS wbs,entryentity.lot AS lot,entryentity.difftype AS difftype,"
                        + "entryentity.pdcurramount AS calcamount",
                calcFilters.toArray(new QFilter[0]), null);
        // Only result entries with a difference type count; the allocation side has no such
        // filter.
        calcSet = calcSet.filter("difftype is not null and difftype <> ''")
                .select(getSelectFields(args, "0 AS allocamount,calcamount AS calcamount"));

        // Example: allocation rows of 60 and 40 plus a result row of 80 under the same keys give
        // allocamount 100 and calcamount 80.
        DataSet result = allocSet.union(calcSet).groupBy(KEYS).sum("allocamount").sum("calcamount").finish();
        // ifnull covers groups where a sum is null; the example above gives checkamount 100 - 80 =
        // 20.
        result = result.select(String.join(",", KEYS)
                + ",ifnull(allocamount,0) AS allocamount,ifnull(calcamount,0) AS calcamount,ifnull(allocamount,0) - ifnull(calcamount,0) AS checkamount");
        if (args.isShowdiffonly()) {
            result = result.filter("checkamount <> 0");
        }
        return result.orderBy(new String[]{"costcenter", "product", "material", "difftype"});
    }

    /** 显示差异明细时按所选差异类型取数；未选差异类型时不限 */
    private static List<String> getDiffTypes(DiffCheckReportArgs args) {
        List<String> diffTypes = new ArrayList<>();
        // Types are taken only when showdiffdetail is on; null and blank entries are dropped.
        if (args.isShowdiffdetail() && args.getDiffTypes() != null) {
            for (String diffType : Arrays.asList(args.getDiffTypes())) {
                if (diffType != null && !diffType.isEmpty()) {
                    diffTypes.add(diffType);
                }
            }
        }
        return diffTypes;
    }

    /** 分组列：未选的多维度、未显示明细时的差异类型置空；选配置号、跟踪号时同时带出产品的配置号、跟踪号 */
    private static String getSelectFields(DiffCheckReportArgs args, String amountFields) {
        // The default ",material," contains none of DIMS, so all optional dimensions are nulled;
        // every test is a substring match on this text.
        String model = args.getMuldisplaymodel() == null ? ",material," : args.getMuldisplaymodel();
        List<String> fields = new ArrayList<>();
        fields.add("costcenter");
        fields.add("product");
        // The product's config code and track number appear only when configuredcode or
        // tracknumber is selected.
        fields.add(model.contains("configuredcode") ? "productconfigcode" : "null AS productconfigcode");
        fields.add(model.contains("tracknumber") ? "producttracknumber" : "null AS producttracknumber");
        fields.add("material");
        fields.add("matversion");
        for (String dim : DIMS) {
            fields.add(model.contains(dim) ? dim : "null AS " + dim);
        }
        // With detail off, difftype is null, so all difference types merge under each key.
        fields.add(args.isShowdiffdetail() ? "difftype" : "null AS difftype");
        return String.join(",", fields) + "," + amountFields;
    }
}
