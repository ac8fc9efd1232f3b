/*
 * Base class for word selectors that works out the Russian plural category of a count.
 */
package money.text.ru;

public abstract class AbstractWordSelector implements WordSelector {
	// Russian plural rules: 1 -> ONE, 2..4 -> FOUR, otherwise (and 11..19) -> FIVE
	protected PluralForm pluralForm(int n) {
		// Example: 21 gives tens 2 and units 1, so ONE; 112 gives tens 11, whose last digit is 1,
		// so FIVE.
		int tens = n / 10;
		int units = n % 10;

		switch (units) {
			case 1:
				return tens % 10 == 1 ? PluralForm.FIVE : PluralForm.ONE;
			case 2:
			case 3:
			case 4:
				return tens % 10 == 1 ? PluralForm.FIVE : PluralForm.FOUR;
			default:
				return PluralForm.FIVE;
		}
	}

	enum PluralForm {
		ONE, FOUR, FIVE
	}

}
