// Replacement of the kd.macc.cad module's DutyIdConstants: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.constants;

/** Ids of the cost-centre duties (bos_costcenter field orgduty): 4 basic production, 5 assist production. */
public class DutyIdConstants {

    public static final Long BASIC_PRODUCT_ID = 4L;

    public static final Long ASSIST_PRODUCT_ID = 5L;
}
