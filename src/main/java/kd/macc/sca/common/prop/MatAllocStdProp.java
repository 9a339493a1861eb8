/*
 * String constants naming the fields of a bill that has header fields, an allocation entry and a
 * process allocation entry; code reads and writes bill data by these keys, so a field renamed in
 * the form changes only here.
 */
package kd.macc.sca.common.prop;

public class MatAllocStdProp {
	public static final String ORG = "org";

	public static final String COSTACCOUNT = "costaccount";

	public static final String MANUORG = "manuorg";

	public static final String BILLNO = "billno";

	public static final String APPNUM = "appnum";

	public static final String STATUS = "billstatus";

	/**
	 * Key of the allocation entry collection, as opposed to ALLOC_PROCESS_ENTRY below.
	 */
	public static final String ALLOCENTRY = "allocentry";

	public static final String COSTCENTER = "costcenter";

	public static final String BMATERIAL = "bmaterial";

	public static final String MATVERSION = "matversion";

	public static final String AUXPTY = "auxpty";

	public static final String MATERIALGROUP = "materialgroup";

	public static final String COSTDRIVER = "costdriver";

	public static final String MATERIAL_GROUP_STANDARD = "materialgroupstandard";

	/**
	 * The p-prefixed keys that follow repeat the material, version, auxiliary property and group
	 * keys above with a leading p, so the two entries do not clash.
	 */
	public static final String ALLOC_PROCESS_ENTRY = "allocpentry";

	public static final String PROCESS_MATERIAL = "pmaterial";

	public static final String PROCESS_MATVERSION = "pmatversion";

	public static final String PROCESS_AUXPTY = "pauxpty";

	public static final String PROCESS_MATERIAL_GROUP = "pmaterialgroup";

	/**
	 * Use the constant name as it stands; its value is processcostdriver.
	 */
	public static final String PROCESS_COST_DRIVCER = "processcostdriver";

	public static final String AUDITOR = "auditor";

	public static final String AUDITDATE = "auditdate";

	public static final String EFFECTDATE = "effectdate";

	public static final String EXPDATE = "expdate";
}
