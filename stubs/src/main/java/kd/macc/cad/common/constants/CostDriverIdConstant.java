// Replacement of the kd.macc.cad module's CostDriverIdConstant: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.constants;

/** Ids of the preset cost drivers (cad_costdriver) of the actual-cost app. */
public class CostDriverIdConstant {

    /** The preset "material quota" cost driver. */
    public static final Long MAT_QUOTA_ACA = 1001L;

    /** The preset "stock-in base quantity" cost driver. */
    public static final Long MFT_STOCK_BASEQTY_ACA = 1002L;
}
