// Replacement of the kd.macc.cad module's ElementConstant: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.constants;

/** Ids of the preset cost elements (cad_element). */
public class ElementConstant {

    /** The preset "resource" element. */
    public static final Long RESOURCE_ID = 2001L;

    /** The preset "outsourced work" element. */
    public static final Long OUTWORK_ID = 2002L;
}
