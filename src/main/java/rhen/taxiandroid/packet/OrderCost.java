/*
 * An order's cost amount and cost kind, zero and UNKNOWN until loaded, stored in a PreferenceStore
 * by list position.
 */
package rhen.taxiandroid.packet;

import java.math.BigDecimal;

public class OrderCost {
    private BigDecimal cost = BigDecimal.ZERO;
    private CostType costType = CostType.UNKNOWN;

    public OrderCost() {
    }

    void load(PreferenceStore prefs, int index) {
        cost = prefs.getBigDecimal("ordercost" + index, BigDecimal.ZERO);
        // valueOf throws IllegalArgumentException if the stored text is not the name of a CostType
        // constant. save writes name(), so its own output always loads back.
        costType = CostType.valueOf(prefs.getString("ordercosttype" + index, CostType.UNKNOWN.name()));
    }

    void save(PreferenceStore prefs, int index) {
        prefs.putBigDecimal("ordercost" + index, cost);
        prefs.putString("ordercosttype" + index, costType.name());
    }

    public BigDecimal getCost() {
        return cost;
    }

    public CostType getCostType() {
        return costType;
    }

    @Override
    public String toString() {
        return "OrderCostRecord{" +
                "cost=" + cost +
                ", orderCostType=" + costType +
                '}';
    }
}
