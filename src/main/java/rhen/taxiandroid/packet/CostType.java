/*
 * Order cost kinds, each with a display symbol; UNKNOWN's symbol is null.
 */
package rhen.taxiandroid.packet;

public enum CostType {
    UNKNOWN(null),
    FIXED("="),
    APPROXIMATE("\u2248");

    private String symbol;

    CostType(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
