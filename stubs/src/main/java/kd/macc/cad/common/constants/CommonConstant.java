// Replacement of the kd.macc.cad module's CommonConstant: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.constants;

/** Constants shared by the cost module. */
public class CommonConstant {

    /** The preset actual-cost cost type (cad_costtype id), the one the project's start-up form also sets for aca. */
    public static final Long ACA_COST_TYPE_ID = 957770985921275904L;
}
