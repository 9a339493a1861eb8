/*
 * Drives the list of manufacturing fee import schemes (sca_mfgfeeimpsch), keeping its filters,
 * create checks and displayed cells tied to the accounting org and cost account chosen in the
 * filter panel. Those choices live in the page cache: "org" holds a JSON list whose first element
 * is the org id, and "costaccount" holds the default cost account set when the panel's
 * cost-account combo is rebuilt. The org limits the production orgs listed and offered in F7
 * pickers; creating requires both values. The page cache also records whether "copy" or "new"
 * started an operation, and beforeShowBill passes that mark to the opened bill. After binding, the
 * date-type and amount-type cells are rewritten from stored keys into readable captions.
 */
package kd.macc.sca.formplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 制费导入方案-List
 */
public class MfgFeeImpSchListPlugin extends BaseOrgAndCostAccountListPlugin {

  @Override
  public void initialize() {
    super.initialize();
    // Sets the inherited isCostAccountDef flag before the filter panel is built.
    this.isCostAccountDef = Boolean.TRUE;
  }

  @Override
  public void filterContainerInit(FilterContainerInitArgs args) {
    // Runs before the base class initializes the filter container.
    initClick(args);
    super.filterContainerInit(args);
  }

  /**
   * Returns cost-account combo items for the given orgs, or null when none match; resetCostAccount
   * treats null like an empty list.
   */
  @Override
  protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
    QFilter filter = null;
    if (!CadEmptyUtils.isEmpty(orgId)) {
      List<Long> lOrgIds = new ArrayList<>();
      orgId.forEach(
          id -> {
            // Ids that do not parse as Long are logged and skipped, so one bad id does not drop
            // the others.
            try {
              lOrgIds.add(Long.valueOf(id.toString()));
            } catch (Exception ex1) {
              logger.error("获取成本账簿失败", ex1);
            }
          });
      filter = new QFilter("calorg", "in", lOrgIds);
    } else {
      // With no orgs, any cost account with a positive calorg qualifies.
      filter = new QFilter("calorg", ">", 0L);
    }
    QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
    QFilter statusFilter = new QFilter("status", "=", "C");
    if (!CadEmptyUtils.isEmpty(orgId)) {
      Long org = 0L;
      try {
        org = Long.parseLong(orgId.get(0).toString());
        // Only the first org is checked against StartCostHelper's enabled filter; if its id fails
        // to parse, "id = 0" is added, which the query relies on to return no accounts.
        filter.and(StartCostHelper.getEnabledFilter(Collections.singletonList(org), getAppId()));
      } catch (Exception ex) {
        logger.error("获取成本账簿失败", ex);
        filter.and("id", "=", 0L);
      }
    }
    DynamicObjectCollection ccs =
        QueryServiceHelper.query(
            "cal_bd_costaccount",
            "id,name",
            new QFilter[] {filter, statusFilter, enableFilter},
            "ismainaccount desc,number asc");
    if (CollectionUtils.isEmpty(ccs)) {
      return null;
    }

    List<ComboItem> acctItems = new ArrayList<>();
    ccs.forEach(
        cc -> {
          ComboItem item = new ComboItem();
          item.setCaption(new LocaleString(cc.getString("name")));
          item.setValue(cc.getString("id"));
          // Remove duplicate values.
          if (!acctItems.contains(item)) {
            acctItems.add(item);
          }
        });

    return acctItems;
  }

  /**
   * Walks the common filter columns, reading each column's selected value through ClickEventHelper
   * and, for org columns, the cached org list.
   */
  private void initClick(FilterContainerInitArgs args) {
    // 设置默认值
    List<FilterColumn> filterColumns =
        args.getFilterContainerInitEvent().getCommonFilterColumns();
    Iterator iterator = filterColumns.iterator(); // 遍历commonFilterColumns页签
    String org = getPageCache().get("org");
    while (iterator.hasNext()) { // 遍历每一个页签
      FilterColumn filterColumn = (FilterColumn) iterator.next();
      CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
      String fieldName = commonFilterColumn.getFieldName();

      List selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);

      boolean selNotNull = (selectValue != null && selectValue.size() > 0);
      Object defaultValue = "";
      if (selNotNull) {
        defaultValue = selectValue.get(0);
      }

      // 核算组织
      if (fieldName.startsWith("org.")) {
        if (org != null && !"".equals(org)) {
          List<String> list = SerializationUtils.fromJsonString(org, List.class);
          String s = list.get(0);
        }
      }
    }
  }

  /**
   * 重置过滤条件中的成本账簿默认值
   */
  @Override
  protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
    List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
    // The old items are cleared first, so an empty org list or a query with no result leaves the
    // column with no cost accounts.
    listcomitem.clear();
    if (!CollectionUtils.isEmpty(orgIdList)) {
      List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
      if (CollectionUtils.isEmpty(comboItems)) {
        return;
      }
      commonFilterColumn.setComboItems(comboItems);
      // The first item, the main account when one exists, becomes the default and is cached under
      // "costaccount", where checkOrgAndCostAccount reads it.
      ComboItem item = comboItems.get(0);
      String defVal = item.getValue();
      commonFilterColumn.setDefaultValue(defVal);
      getPageCache().put("costaccount", defVal);
    }
  }

  /** 过滤条件F7事件 */
  @Override
  public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    super.filterContainerBeforeF7Select(args);
    String fieldName = args.getFieldName();
    // 获取核算组织
    String orgJsonString = getPageCache().get("org");
    Long accountOrgId = null;
    // The cached org is a JSON array; its first element is the accounting org, e.g. ["1001"] gives
    // 1001.
    if (!CadEmptyUtils.isEmpty(orgJsonString)) {
      List orgList = SerializationUtils.fromJsonString(orgJsonString, List.class);
      if (!CadEmptyUtils.isEmpty(orgList)) {
        accountOrgId = Long.parseLong(String.valueOf(orgList.get(0)));
      }
    }
    // 成本账簿
    if (fieldName.startsWith("costaccount")) {
      if (!CadEmptyUtils.isEmpty(accountOrgId)) {
        QFilter enabledCostAccountIdsFilter =
            StartCostHelper.getEnabledFilter(Collections.singletonList(accountOrgId), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        args.getQfilters().add(enabledCostAccountIdsFilter);
      }
    }

    // 生产组织
    if (fieldName.startsWith("manuorg")) {
      if (!CadEmptyUtils.isEmpty(accountOrgId)) {
        // 过滤用户有权限的组织
        List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId, getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
      } else {
        // 增加一个无效的过滤条件
        args.getQfilters().add(QFilter.of("1=0"));
      }
    }
  }

  @Override
  public void setFilter(SetFilterEvent e) {
    String accountorgId = getPageCache().get("org");
    String org = "";
    if (!StringUtils.isEmpty(accountorgId)) {
      List<String> objects = SerializationUtils.fromJsonStringToList(accountorgId, String.class);
      if (objects.size() > 0) {
        org = objects.get(0);
      }
    }
    if (!CadEmptyUtils.isEmpty(org)) {
      List<Long> userHasPermManuorgs =
          ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
              Long.parseLong(org), this.getBillEntityId());
      // Adding 0 and the null check keeps schemes with no production org visible; permitted orgs
      // [101, 102] give manuorg in [101, 102, 0] or manuorg is null.
      userHasPermManuorgs.add(0L);
      QFilter filter = new QFilter("manuorg", "in", userHasPermManuorgs);
      filter.or("manuorg", "is null", null);
      e.getQFilters().add(filter);
    }
    e.setOrderBy("billno ASC");
    // Rows are also limited to the current application through AppIdHelper.
    e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    updateFormatField();
  }

  @Override
  public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    productGroupVisible(args);
  }

  private void productGroupVisible(BeforeCreateListColumnsArgs args) {
    String appId = this.getView().getFormShowParameter().getAppId();
    // Product group columns are hidden in the sca and eca apps.
    if ("sca".equals(appId) || "eca".equals(appId)) {
      ListViewUtils.hiddenListColumn(
          args, Sets.newHashSet("productgroup.number", "productgroup.name"));
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate source = (FormOperate) args.getSource();
    if ("copy".equals(source.getOperateKey())) {
      // The mark is read later by beforeShowBill and sent to the bill form as the "operate" custom
      // parameter.
      getPageCache().put("operate", "copy");
    }
    if ("new".equals(source.getOperateKey())) {
      checkOrgAndCostAccount(args);
      // This runs after the check, so "new" is cached even when the check cancelled the operation.
      getPageCache().put("operate", "new");
    }
  }

  /**
   * Cancels the operation with a tip when the page cache lacks the org or the cost account; the
   * org is checked first, so at most one tip shows.
   */
  private void checkOrgAndCostAccount(BeforeDoOperationEventArgs e) {
    String orgId = getPageCache().get(ORG_FIELD);
    if (CadEmptyUtils.isEmpty(orgId)) {
      this.getView()
          .showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MfgFeeImpSchListPlugin_0", "macc-sca-form", new Object[0]));
      e.setCancel(true);
      return;
    }
    String costAccountId = getPageCache().get("costaccount");
    if (CadEmptyUtils.isEmpty(costAccountId)) {
      this.getView()
          .showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "MfgFeeImpSchListPlugin_1", "macc-sca-form", new Object[0]));
      e.setCancel(true);
      return;
    }
  }

  @Override
  public void beforeShowBill(BeforeShowBillFormEvent e) {
    super.beforeShowBill(e);
    BillShowParameter bsp = e.getParameter();
    bsp.setCustomParam("operate", getPageCache().get("operate"));
  }

  /**
   * 过滤条件F7事件
   */
  @Override
  protected void getCostAccountIdsFilter(BeforeFilterF7SelectEvent args, Long orgId) {
    // Replaces the base F7 cost-account filter with accounts enabled for the org in the current
    // app.
    if (!CadEmptyUtils.isEmpty(orgId)) {
      QFilter enabledCostAccountIdsFilter =
              StartCostHelper.getEnabledFilter(Collections.singletonList(orgId), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
      args.getQfilters().add(enabledCostAccountIdsFilter);
    }
  }

  /** 显示日期类型和金额类型 */
  private void updateFormatField() {

    // Works only on rows loaded on the current list page; an empty page returns at once.
    BillList billList = this.getControl("billlistap");
    ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
    if (rows.size() < 1) {
      return;
    }
    // Maps stored keys to display text: gl_voucher date property names to "entity.field" captions,
    // and amount enum values to their names.
    Map<String, String> combItemMap = new HashMap<>(16);
    // 构建凭证字段多语映射
    MainEntityType srcMainET = EntityMetadataCache.getDataEntityType("gl_voucher");
    if (srcMainET != null) {
      String currLCId = Lang.get().toString();
      for (IDataEntityProperty prop : srcMainET.getProperties()) {
        if (!(prop instanceof DateTimeProp) || CadEmptyUtils.isEmpty(prop.getAlias())) {
          continue;
        }
        DateTimeProp dateProp = (DateTimeProp) prop;
        // 仅支持日期字段
        if (dateProp.getTimeZoneTransType() != 2) {
          combItemMap.put(dateProp.getName(),new LocaleString(currLCId, buildPropCaption(dateProp)).toString());
        }
      }
    }
    // 金额类型多语映射
    for (ScaMfgFeeImpSchEnum value : ScaMfgFeeImpSchEnum.values()) {
      // Only enum entries whose enum name is "amount" or "localamt" are mapped.
      if (value.getEnumName().contentEquals("amount") || value.getEnumName().contentEquals("localamt")) {
        combItemMap.put(value.getValue(),new LocaleString(ScaMfgFeeImpSchEnum.getName(value.getValue())).toString());
      }
    }
    // 读取分录中的字段值
    String fields = "id, entryentity.id entryId, entryentity.bizdate bizdate, entryentity.amount amount";
    QFilter idQF = new QFilter("id", "in", rows.getPrimaryKeyValues());
    DynamicObjectCollection cols = QueryServiceHelper.query("sca_mfgfeeimpsch", fields, new QFilter[] {idQF});
    Map<Long, DynamicObject> entryMap = new HashMap<>();
    for (DynamicObject col : cols) {
      Long entryid = col.getLong("entryId");
      // A null or zero entry id marks a scheme row with no entry, and it is not mapped.
      if (entryid != null && entryid != 0) {
        entryMap.put(entryid, col);
      }
    }
    for (int i = 0; i < rows.size(); i++) {
      Long entryid = (Long) rows.get(i).getEntryPrimaryKeyValue();
      if (entryid != null && entryid != 0) {
        DynamicObject entryCol = entryMap.get(entryid);
        if (entryCol != null) {
          // 设置日期类型字段
          billList.setCellFieldValue("bizdate", i, combItemMap.get(entryCol.getString("bizdate")));
          // 设置金额类型字段
          String amountField = entryCol.getString("amount");
          // Amount types are stored as one comma-separated string, e.g. "a,b" becomes the set {a,
          // b}.
          String[] amountFieldArr = amountField.split(",");
          HashSet<String> amountFieldSet = Sets.newHashSet(amountFieldArr);
          if (amountFieldSet == null || amountFieldSet.isEmpty()) {
            continue;
          }
          StringBuilder amountShowValue = new StringBuilder();
          // Captions follow HashMap iteration order, not stored order, and each is followed by a
          // comma, so keys a and b can show as "captionB,captionA,".
          for (Map.Entry<String, String> combItem : combItemMap.entrySet()) {
            if (amountFieldSet.contains(combItem.getKey())) {
              amountShowValue.append(combItem.getValue());
              amountShowValue.append(",");
            }
          }
          billList.setCellFieldValue("amount", i, amountShowValue.toString());
        }
      }
    }
  }

  /**
   * 构建属性描述
   *
   * @param prop 属性
   * @return 属性描述，如：其他信息.创建时间
   */
  private String buildPropCaption(DynamicProperty prop) {
    // Builds "parent display name.property display name"; the parent falls back to the localized
    // "单据体" text and the property to its field selector.
    EntityType parentType = (EntityType) prop.getParent();

    // 单据体
    String parentName =
            ResManager.loadKDString("单据体", "MfgFeeImpSchListPlugin_2", "macc-sca-form", new Object[0]);
    if (parentType.getDisplayName() != null) {
      parentName = parentType.getDisplayName().toString();
    }
    String propName;
    if (prop.getDisplayName() != null) {
      propName = prop.getDisplayName().toString();
    } else {
      propName = this.getFieldSelector(prop);
    }
    String caption = String.format("%s.%s", parentName, propName);

    return caption;
  }

  /**
   * Returns the property name, or "grandparent.parent.name" when the property sits exactly three
   * levels deep, i.e. its third ancestor has no parent; for example, createtime under entity e
   * under root r gives "r.e.createtime".
   */
  private String getFieldSelector(DynamicProperty rateProp) {
    String selector = rateProp.getName();
    if (rateProp.getParent() != null
        && rateProp.getParent().getParent() != null
        && rateProp.getParent().getParent().getParent() != null
        && rateProp.getParent().getParent().getParent().getParent() == null) {
      selector =
          rateProp.getParent().getParent().getName()
              + "."
              + rateProp.getParent().getName()
              + "."
              + selector;
    }
    return selector;
  }

}
