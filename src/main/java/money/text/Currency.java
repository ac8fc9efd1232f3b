/*
 * Lists the supported currencies with their decimal places and maps code names to them.
 */
package money.text;

import java.util.Arrays;

public enum Currency {
	UNKNOWN(0), RUB(0), UAH(0), BYN(2), KZT(0);

	public int decimalPlaces = 0;

	Currency(int decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
	}

	/**
	 * Matches exact, case-sensitive names; null or unmatched input gives UNKNOWN.
	 */
	public static Currency parse(String currency) {
		return currency == null ? UNKNOWN
				: Arrays.stream(Currency.values()).filter(c -> c.name().equals(currency)).findFirst().orElse(Currency.UNKNOWN);
	}
}
