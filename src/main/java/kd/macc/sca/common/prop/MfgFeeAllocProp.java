/*
 * String field keys for a manufacturing fee allocation bill, added to those inherited from
 * BaseBillProp; code that reads or writes the bill goes through these names.
 */
package kd.macc.sca.common.prop;

public class MfgFeeAllocProp extends BaseBillProp {
	public static final String ALLOC_STATUS = "allocstatus";

	public static final String ALLOC_TIME = "alloctime";

	public static final String ALLOC_TYPE = "alloctype";

	public static final String USE_TYPE = "usetype";

	/**
	 * ALLOCAMT further down holds this same key, so either name reaches the same field.
	 */
	public static final String ALLOC_AMT = "allocamt";

	public static final String COSTDRIVER = "costdriver";

	public static final String ALLOCMOLD = "allocmold";

	public static final String CONFIRM = "confirm";

	public static final String UNCONFIRM = "unconfirm";

	/**
	 * Callers that use ALLOC get the key donothing, not alloc.
	 */
	public static final String ALLOC = "donothing";

	public static final String MULBENEFCOSTCENTER = "mulbenefcostcenter";

	public static final String SRCBILLID = "srcbillid";

	public static final String NOALCSUBELEMENTID = "noalcsubelementid";

	public static final String ELEMENT = "element";

	public static final String SUBELEMENT = "subelement";

	public static final String ALLOCAMT = "allocamt";

	public static final String BENEFCOSTCENTER = "benefcostcenter";

	public static final String VOUCHERNUM = "vouchernum";

	/**
	 * Key of a toolbar control; its value does not follow the constant name.
	 */
	public static final String ENTRYTOOLBAR = "advcontoolbarap";

	public static final String ALLOCOR = "allocor";

	public static final String MANUORG = "manuorg";

	public static final String APPNUM = "appnum";

	public static final String ISSENDER = "issender";

	public static final String ISEXPENSE = "isexpense";

	public static final String ISBENEFICIARY = "isbeneficiary";

	public static final String COSTCENTERGROUP = "costcentergroup";

	public static final String EXPENSEIMTEM = "expenseitem";

	public static final String EXECONDITION = "execondition";

	public static final String CENTERGROUP = "centergroup";
	/**
	 * The last two keys are near twins, one for allocation dimension and one for import dimension,
	 * so take care not to swap them.
	 */
	public static final String ALLOCDIM = "allocdim";
	public static final String IMPORTDIM = "importdim";
}
