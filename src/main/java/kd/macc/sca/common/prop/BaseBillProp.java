package kd.macc.sca.common.prop;

/**
 * Base of the bill key classes. MfgFeeAllocProp and MfgFeeImpSchProp extend it; no caller reaches a shared key through
 * it yet, so it declares none.
 */
public class BaseBillProp {
}
