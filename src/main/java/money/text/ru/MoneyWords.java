/*
 * Splits a non-negative amount into whole units and hundredths, and spells each part with its own
 * noun selector.
 */
package money.text.ru;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MoneyWords {

	private final WordSelector wholeForms;
	private final WordSelector fractionForms;

	public MoneyWords(WordSelector wholeForms, WordSelector fractionForms) {
		this.wholeForms = wholeForms;
		this.fractionForms = fractionForms;
	}

	public List<String> toWords(BigDecimal theMoney) {
		if (theMoney.signum() < 0) throw new IllegalArgumentException("theMoney should not be negative");
		List<String> rv = new ArrayList<>();

		// intValue drops the fraction and the hundredths come from the rounded double remainder,
		// so 12.5 gives whole 12 and cops 50.
		int whole = theMoney.intValue();
		int cops = (int) Math.round((theMoney.doubleValue() - whole) * 100);

		boolean wholePresent = whole > 0;
		// A null fraction selector turns the fraction off, so 0.50 then falls through to spelling
		// zero whole units; with a selector, 0.50 spells only the hundredths.
		boolean fractionPresent = !(fractionForms == null || cops == 0);
		// a zero amount is still spelled out as the whole part
		if (!(wholePresent || fractionPresent)) wholePresent = true;

		if (wholePresent) {
			rv.addAll(NumberSpeller.spell(whole, wholeForms, GrammaticalCase.IMENITEL));
		}
		if (fractionPresent) {
			rv.addAll(NumberSpeller.spell(cops, fractionForms, GrammaticalCase.IMENITEL));
		}
		return rv;
	}
}
