/*
 * Field keys for a manufacturing fee import scheme, added to those inherited from BaseBillProp;
 * several dimensions come as a pair of keys, a type key plus a value key.
 */
package kd.macc.sca.common.prop;

public class MfgFeeImpSchProp extends BaseBillProp {
	public static final String ACCOUNTBOOK = "accountbook";
	public static final String BOOKSTYPE = "bookstype";
	public static final String SRCBIZSYS = "srcbizsys";
	public static final String ACCOUNTVIEW = "accountview";
	/**
	 * Plural form of ACCOUNTVIEW and a separate field, so the two cannot be used in place of each
	 * other.
	 */
	public static final String ACCOUNTVIEWS = "accountviews";
	public static final String SRCBILL = "srcbill";
	public static final String ISFROMGL = "isfromgl";
	public static final String SHOWASSGRP = "showassgrp";
	public static final String ASSGRP = "assgrp";
	public static final String ASSGRPCON = "assgrpcondition";
	public static final String ADDTYPE = "addtype";
	public static final String BIZDATE = "bizdate";

	/**
	 * 成本中心
	 */
	public static final String COSTCENTERTYPE = "costcentertype";
	/**
	 * Paired with COSTCENTERTYPE above; the expense item, project number and beneficiary cost
	 * center keys below follow the same type-then-value pattern.
	 */
	public static final String COSTCENTER = "costcenter";

	public static final String EXPENSEITEMTYPE = "expenseitemtype";
	public static final String EXPENSEITEM = "expenseitem";

	public static final String PROJECTNUMBERTYPE = "projectnumbertype";
	public static final String PROJECTNUMBER = "projectnumber";

	public static final String AMOUNT = "amount";

	public static final String ELEMENT = "element";

	public static final String SUBELEMENT = "subelement";

	public static final String BENEFCOSTCENTERTYPE = "benefcostcentertype";
	/**
	 * Pair of benefcostcentertype and benefcostcenter, kept apart from the sender-side costcenter
	 * pair.
	 */
	public static final String BENEFCOSTCENTER = "benefcostcenter";

	public static final String MANUORG = "manuorg";

	public static final String PRODUCT_GROUP = "productgroup";
}
