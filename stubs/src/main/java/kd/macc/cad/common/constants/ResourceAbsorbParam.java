// Replacement of the kd.macc.cad module's ResourceAbsorbParam: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.constants;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the resource absorb bills of one accounting org and cost account are made with: the org, the cost
 * accounts, each account's current period and currency, each period's start, each currency's row (with
 * amtprecision and priceprecision) and the cost rule plan of the cost types. Filled by ResourceAbsorbHelper.
 */
public class ResourceAbsorbParam {

    private Long accountOrg;
    private Set<Long> costAccountSet = new HashSet<>();
    private Map<Long, Long> costAccountPeriodMap = new HashMap<>();
    private Map<Long, Date> periodTimeMap = new HashMap<>();
    private Map<Long, Long> costActCurrMap = new HashMap<>();
    private Map<Long, DynamicObject> curreyMap = new HashMap<>();
    private Object costRulePlan;

    public Long getAccountOrg() {
        return accountOrg;
    }

    public void setAccountOrg(Long accountOrg) {
        this.accountOrg = accountOrg;
    }

    public Set<Long> getCostAccountSet() {
        return costAccountSet;
    }

    public void setCostAccountSet(Set<Long> costAccountSet) {
        this.costAccountSet = costAccountSet;
    }

    /** Cost account id to the id of its current period (bd_period). */
    public Map<Long, Long> getCostAccountPeriodMap() {
        return costAccountPeriodMap;
    }

    public void setCostAccountPeriodMap(Map<Long, Long> costAccountPeriodMap) {
        this.costAccountPeriodMap = costAccountPeriodMap;
    }

    /** Period id to its begin date (bd_period begindate). */
    public Map<Long, Date> getPeriodTimeMap() {
        return periodTimeMap;
    }

    public void setPeriodTimeMap(Map<Long, Date> periodTimeMap) {
        this.periodTimeMap = periodTimeMap;
    }

    /** Cost account id to the id of its currency. */
    public Map<Long, Long> getCostActCurrMap() {
        return costActCurrMap;
    }

    public void setCostActCurrMap(Map<Long, Long> costActCurrMap) {
        this.costActCurrMap = costActCurrMap;
    }

    /** Currency id to its row (bd_currency amtprecision, priceprecision). */
    public Map<Long, DynamicObject> getCurreyMap() {
        return curreyMap;
    }

    public void setCurreyMap(Map<Long, DynamicObject> curreyMap) {
        this.curreyMap = curreyMap;
    }

    public Object getCostRulePlan() {
        return costRulePlan;
    }

    public void setCostRulePlan(Object costRulePlan) {
        this.costRulePlan = costRulePlan;
    }
}
