/*
 * Holds one row of opening work-in-process cost for a semi-finished item: where it sits (org, cost
 * account, cost object or cost center, material with version and auxiliary property), which cost
 * element and sub-element it is booked to, and its opening, sub, amount and full-year quantity and
 * amount figures. Callers fill a nested Builder and call build(), which copies each of the 29
 * values into a new object. Eleven identifiers can only be set through the Builder. The figures,
 * the two process ids, the two strings and the level flag also have setters, so they can be
 * changed after building. clone() gives a field-by-field copy.
 */
package kd.macc.sca.common.helper;

import java.math.BigDecimal;

/**
 * 半成品（自制&委外）初始化导入信息
 * props: subMatVersionId 子项物料版本
 * subMatAuxPtyId 子项物料辅助属性
 * 到成本中心或成本对象级别：isCostObjLevel=false
 * 半成品到生产成本对象级别：
 * isCostObjLevel=true
 */
class WipCostInitInfo implements Cloneable {

    /**
     * Private, so build() is the only way to create an instance; it copies each Builder field one
     * to one. An id never given to the Builder stays 0, and a BigDecimal, String or Long never
     * given stays null. Nothing is checked or defaulted here, so a caller that reads amounts must
     * handle null.
     */
    private WipCostInitInfo(Builder builder) {
        this.orgId = builder.orgId;
        this.costAccountId = builder.costAccountId;
        this.costObjId = builder.costObjId;
        this.costCenterId = builder.costCenterId;
        this.subMaterialId = builder.subMaterialId;
        this.subMatVersionId = builder.subMatVersionId;
        this.subMatAuxPtyId = builder.subMatAuxPtyId;
        this.calcKeycolId = builder.calcKeycolId;
        this.elementId = builder.elementId;
        this.subElementId = builder.subElementId;
        this.currencyId = builder.currencyId;
        this.amount = builder.amount;
        // Decides whether this row is kept at cost-object level (true) or cost-center level
        // (false), as the class comment describes.
        this.isCostObjLevel = builder.isCostObjLevel;

        // Opening figures travel as a pair, initQty with initAmount, and like the other figures
        // they can be replaced after building through their setters.
        this.initQty = builder.initQty;
        this.initAmount = builder.initAmount;

        this.subQty = builder.subQty;
        this.subAmount = builder.subAmount;
        this.yearInputQty = builder.yearInputQty;
        this.yearInputAmt = builder.yearInputAmt;
        this.yearFinishQty = builder.yearFinishQty;
        this.yearFinishAmt = builder.yearFinishAmt;
        this.matYearInputQty = builder.matYearInputQty;
        this.matYearInputAmt = builder.matYearInputAmt;
        this.matYearFinishQty = builder.matYearFinishQty;
        this.matYearFinishAmt = builder.matYearFinishAmt;
        // The two strings are copied as given; nothing in this class parses or checks subitemjson.
        this.outsourcetype = builder.outsourcetype;
        this.subitemjson = builder.subitemjson;
        this.processCostCenter = builder.processCostCenter;
        this.processEntryId = builder.processEntryId;
    }

    /**
     * Boxed Long, unlike the primitive long ids below, so an unset process cost center stays null,
     * not 0; a caller that unboxes it must check for null first.
     */
    private Long processCostCenter;

    /**
     * Also a nullable Long; set through the Builder or the setter below.
     */
    private Long processEntryId;

    public Long getProcessCostCenter() {
        return processCostCenter;
    }

    public void setProcessCostCenter(Long processCostCenter) {
        this.processCostCenter = processCostCenter;
    }

    public Long getProcessEntryId() {
        return processEntryId;
    }

    public void setProcessEntryId(Long processEntryId) {
        this.processEntryId = processEntryId;
    }

    /**
     * The sub figures are read and written only through these accessors; this class does not
     * compute them from the other amounts.
     */
    public BigDecimal getSubQty() {
        return subQty;
    }

    public void setSubQty(BigDecimal subQty) {
        this.subQty = subQty;
    }

    public BigDecimal getSubAmount() {
        return subAmount;
    }

    public void setSubAmount(BigDecimal subAmount) {
        this.subAmount = subAmount;
    }

    public BigDecimal getInitQty() {
        return initQty;
    }

    public void setInitQty(BigDecimal initQty) {
        this.initQty = initQty;
    }

    public void setInitAmount(BigDecimal initAmount) {
        this.initAmount = initAmount;
    }

    public BigDecimal getInitAmount() {
        return initAmount;
    }

    /**
     * Returns 0 when the Builder never set orgId, because the field is a primitive long; the same
     * holds for every long getter below.
     */
    public long getOrgId() {
        return orgId;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public long getCostObjId() {
        return costObjId;
    }

    public long getCostCenterId() {
        return costCenterId;
    }

    public long getSubMaterialId() {
        return subMaterialId;
    }

    public long getElementId() {
        return elementId;
    }

    public long getSubElementId() {
        return subElementId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    /**
     * Boolean getter named without a get prefix; its setter is setCostObjLevel further down.
     */
    public boolean isCostObjLevel() {
        return isCostObjLevel;
    }

    public long getSubMatVersionId() {
        return subMatVersionId;
    }

    public long getSubMatAuxPtyId() {
        return subMatAuxPtyId;
    }

    public long getCalcKeycolId() {
        return calcKeycolId;
    }

    /**
     * May return null when the Builder's amount() was never called.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * One of the figures that can be replaced after build(); the identifiers above have no
     * setters, so to change them a new Builder is needed.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getYearInputQty() {
        return this.yearInputQty;
    }

    public void setYearInputQty(BigDecimal yearInputQty) {
        this.yearInputQty = yearInputQty;
    }

    public BigDecimal getYearInputAmt() {
        return this.yearInputAmt;
    }

    public void setYearInputAmt(BigDecimal yearInputAmt) {
        this.yearInputAmt = yearInputAmt;
    }

    public BigDecimal getYearFinishQty() {
        return this.yearFinishQty;
    }

    public void setYearFinishQty(BigDecimal yearFinishQty) {
        this.yearFinishQty = yearFinishQty;
    }

    public BigDecimal getYearFinishAmt() {
        return this.yearFinishAmt;
    }

    public void setYearFinishAmt(BigDecimal yearFinishAmt) {
        this.yearFinishAmt = yearFinishAmt;
    }

    public BigDecimal getMatYearInputQty() {
        return this.matYearInputQty;
    }

    public void setMatYearInputQty(BigDecimal matYearInputQty) {
        this.matYearInputQty = matYearInputQty;
    }

    public BigDecimal getMatYearInputAmt() {
        return this.matYearInputAmt;
    }

    public void setMatYearInputAmt(BigDecimal matYearInputAmt) {
        this.matYearInputAmt = matYearInputAmt;
    }

    public BigDecimal getMatYearFinishQty() {
        return this.matYearFinishQty;
    }

    public void setMatYearFinishQty(BigDecimal matYearFinishQty) {
        this.matYearFinishQty = matYearFinishQty;
    }

    public BigDecimal getMatYearFinishAmt() {
        return this.matYearFinishAmt;
    }

    public void setMatYearFinishAmt(BigDecimal matYearFinishAmt) {
        this.matYearFinishAmt = matYearFinishAmt;
    }

    /**
     * Returns the value as stored; nothing in this class checks or restricts the text.
     */
    public String getOutsourcetype() {
        return this.outsourcetype;
    }

    public void setOutsourcetype(String outsourcetype) {
        this.outsourcetype = outsourcetype;
    }

    public String getSubitemjson() {
        return subitemjson;
    }

    public void setSubitemjson(String subitemjson) {
        this.subitemjson = subitemjson;
    }

    /**
     * The eleven long ids from here to currencyId have getters but no setters, so they are fixed
     * once build() has run.
     */
    private long orgId;

    private long costAccountId;

    /**
     * 成本对象
     */
    private long costObjId;

    /**
     * 成本中心
     */
    private long costCenterId;

    /**
     * 半成品物料
     */
    private long subMaterialId;

    /**
     * 半成品物料版本
     */
    private long subMatVersionId;

    /**
     * 半成品物料辅助属性
     */
    private long subMatAuxPtyId;

    /**
     * 核算维度
     */
    private long calcKeycolId;

    /**
     * 成本要素
     */
    private long elementId;

    /**
     * 成本项目
     */
    private long subElementId;

    /**
     * 币别
     */
    private long currencyId;

    /**
     * 金额
     */
    private BigDecimal amount;

    /**
     * 是否是 半成品到成本对象级别
     */
    private boolean isCostObjLevel;

    /**
     * Opening quantity and amount; both null unless given to the Builder or set later.
     */
    private BigDecimal initQty;

    private BigDecimal initAmount;

    /**
     * Sub quantity and amount, carried as a pair and set independently; nothing here keeps them in
     * step.
     */
    private BigDecimal subQty;

    private BigDecimal subAmount;

    /**
     * 半成品全年投入数量
     */
    private BigDecimal yearInputQty;

    /**
     * 半成品全年投入金额
     */
    private BigDecimal yearInputAmt;

    /**
     * 半成品全年入库数量
     */
    private BigDecimal yearFinishQty;

    /**
     * 半成品全年入库金额
     */
    private BigDecimal yearFinishAmt;

    /**
     * 材料全年投入数量
     */
    private BigDecimal matYearInputQty;

    /**
     * 材料全年投入金额
     */
    private BigDecimal matYearInputAmt;

    /**
     * 材料全年完工数量
     */
    private BigDecimal matYearFinishQty;

    /**
     * 材料全年完工金额
     */
    private BigDecimal matYearFinishAmt;

    /**
     * Kept as free text; it is only stored and returned.
     */
    private String outsourcetype;

    private String subitemjson;

    /**
     * Narrows Object.clone to this type. The class implements Cloneable, so the declared exception
     * is not raised for it. The copy is shallow: it shares the same BigDecimal and String
     * references, but a setter on one copy replaces only that copy's field.
     */
    @Override
    public WipCostInitInfo clone() throws CloneNotSupportedException {
        return (WipCostInitInfo) super.clone();
    }

    /**
     * 设置是否为 半成品到生产成本对象级别
     */
    public void setCostObjLevel(boolean isCostObjLevel) {
        // The only way to change the level flag after build(); the other identifiers cannot
        // change.
        this.isCostObjLevel = isCostObjLevel;
    }

    /**
     * Mutable collector whose fields mirror the outer class one to one; each setter stores its
     * value and returns this, so calls chain, for example new
     * Builder().orgId(1L).amount(BigDecimal.ONE).build().
     */
    public static final class Builder {

        private long orgId;

        private long costAccountId;

        private long costObjId;

        private long costCenterId;

        private long subMaterialId;

        private long subMatVersionId;

        private long subMatAuxPtyId;

        private long calcKeycolId;

        private long elementId;

        private long subElementId;

        /**
         * Field order here differs from the outer class, but the copy in the private constructor
         * matches fields by name, so the order has no effect.
         */
        private String outsourcetype;

        private long currencyId;

        private BigDecimal amount;

        private boolean isCostObjLevel;

        private BigDecimal initQty;

        private BigDecimal initAmount;

        private BigDecimal subQty;

        private BigDecimal subAmount;

        private BigDecimal yearInputQty;

        private BigDecimal yearInputAmt;

        private BigDecimal yearFinishQty;

        private BigDecimal yearFinishAmt;

        private BigDecimal matYearInputQty;

        private BigDecimal matYearInputAmt;

        private BigDecimal matYearFinishQty;

        private BigDecimal matYearFinishAmt;

        private String subitemjson;

        /**
         * Boxed like its outer counterpart, so null passes through to the built object unchanged.
         */
        private Long processCostCenter;

        private Long processEntryId;

        /**
         * Every field starts at its Java default: 0, false or null.
         */
        public Builder() {
        }


        /**
         * Accepts null, which leaves the built object's processCostCenter null.
         */
        public Builder processCostCenter(Long val) {
            processCostCenter = val;
            return this;
        }

        public Builder processEntryId(Long val) {
            processEntryId = val;
            return this;
        }

        /**
         * Calling a setter twice keeps only the last value.
         */
        public Builder orgId(long val) {
            orgId = val;
            return this;
        }

        public Builder costAccountId(long val) {
            costAccountId = val;
            return this;
        }

        public Builder costObjId(long val) {
            costObjId = val;
            return this;
        }

        public Builder costCenterId(long val) {
            costCenterId = val;
            return this;
        }

        public Builder subMaterialId(long val) {
            subMaterialId = val;
            return this;
        }

        public Builder calcKeycolId(long val) {
            calcKeycolId = val;
            return this;
        }

        public Builder subMatVersionId(long val) {
            subMatVersionId = val;
            return this;
        }

        public Builder subMatAuxPtyId(long val) {
            subMatAuxPtyId = val;
            return this;
        }

        public Builder elementId(long val) {
            elementId = val;
            return this;
        }

        public Builder subElementId(long val) {
            subElementId = val;
            return this;
        }

        public Builder currencyId(long val) {
            currencyId = val;
            return this;
        }

        public Builder amount(BigDecimal val) {
            amount = val;
            return this;
        }

        /**
         * Defaults to false when never called, which gives the cost-center-level case.
         */
        public Builder isCostObjLevel(boolean val) {
            isCostObjLevel = val;
            return this;
        }

        public Builder initQty(BigDecimal val) {
            initQty = val;
            return this;
        }

        public Builder initAmount(BigDecimal val) {
            initAmount = val;
            return this;
        }

        public Builder subQty(BigDecimal val) {
            subQty = val;
            return this;
        }

        public Builder subAmount(BigDecimal val) {
            subAmount = val;
            return this;
        }

        public Builder yearInputQty(BigDecimal val) {
            yearInputQty = val;
            return this;
        }

        public Builder yearInputAmt(BigDecimal val) {
            yearInputAmt = val;
            return this;
        }

        public Builder yearFinishQty(BigDecimal val) {
            yearFinishQty = val;
            return this;
        }

        public Builder yearFinishAmt(BigDecimal val) {
            yearFinishAmt = val;
            return this;
        }

        public Builder matYearInputQty(BigDecimal val) {
            matYearInputQty = val;
            return this;
        }

        public Builder matYearInputAmt(BigDecimal val) {
            matYearInputAmt = val;
            return this;
        }

        public Builder matYearFinishQty(BigDecimal val) {
            matYearFinishQty = val;
            return this;
        }

        public Builder matYearFinishAmt(BigDecimal val) {
            matYearFinishAmt = val;
            return this;
        }

        public Builder outsourcetype(String val) {
            outsourcetype = val;
            return this;
        }

        public Builder subitemjson(String val) {
            subitemjson = val;
            return this;
        }

        /**
         * The constructor copies the fields, so changing this Builder afterwards does not affect
         * objects already built, and two build() calls give two separate objects with equal
         * values.
         */
        public WipCostInitInfo build() {
            return new WipCostInitInfo(this);
        }

    }
}
