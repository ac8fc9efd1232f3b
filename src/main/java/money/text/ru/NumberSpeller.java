/*
 * Builds Russian numeral word lists from fixed word tables. spell splits the number into billions,
 * millions, thousands and the last three digits, and triple spells each three-digit part from the
 * hundreds, teens, tens and units tables. Each nonzero part above the last is followed by its
 * scale word, chosen by a WordSelector, and the unit word for the whole number comes last.
 */
package money.text.ru;

import java.util.ArrayList;
import java.util.List;

/**
 * Spells a non-negative count in Russian words, followed by the unit word that forms selects
 * for it, e.g. 21 with the ruble forms gives [двадцать, один, рубль].
 */
public class NumberSpeller {

	private static final String[] UNITS = {"", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"};
	private static final String[] TEENS = {"десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать",
			"пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
	private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят",
			"семьдесят", "восемьдесят", "девяносто"};
	private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот",
			"семьсот", "восемьсот", "девятьсот"};

	private static final WordSelector BILLIONS = new SimpleWordSelector("миллиард", "миллиарда", "миллиардов");
	private static final WordSelector MILLIONS = new SimpleWordSelector("миллион", "миллиона", "миллионов");
	private static final WordSelector THOUSANDS = new CaseWordSelector("тысяча", "тысячи", "тысяч", "тысячу");

	/**
	 * The numeral words of n, then forms.select(n, gc); an empty unit word is left out. Zero is
	 * "ноль". Only the feminine units (the CaseWordSelector ones) take одна/две, and одну in
	 * VINITEL.
	 */
	public static List<String> spell(int n, WordSelector forms, GrammaticalCase gc) {
		List<String> rv = new ArrayList<>();
		if (n == 0) {
			rv.add("ноль");
		} else {
			group(rv, n / 1000000000, BILLIONS, GrammaticalCase.IMENITEL);
			group(rv, n / 1000000 % 1000, MILLIONS, GrammaticalCase.IMENITEL);
			// Only the thousands scale takes the caller's case, so in VINITEL 1000 gives одну plus
			// the form THOUSANDS picks for that case; higher scales are always spelled in the
			// nominative.
			group(rv, n / 1000 % 1000, THOUSANDS, gc);
			triple(rv, n % 1000, forms, gc);
		}
		// The unit form depends on the whole n, not just its last group: for 2112 the group words
		// are две тысячи сто двенадцать, then whatever forms.select(2112, gc) returns.
		String unit = forms.select(n, gc);
		if (!unit.isEmpty()) rv.add(unit);
		return rv;
	}

	private static void group(List<String> rv, int n, WordSelector forms, GrammaticalCase gc) {
		if (n == 0) return;
		triple(rv, n, forms, gc);
		rv.add(forms.select(n, gc));
	}

	private static void triple(List<String> rv, int n, WordSelector forms, GrammaticalCase gc) {
		// Feminine forms are keyed on the selector's type, so group passes THOUSANDS to make 2000
		// start with две, while the plain selectors get два.
		boolean feminine = forms instanceof CaseWordSelector;
		if (n >= 100) rv.add(HUNDREDS[n / 100]);
		int rest = n % 100;
		// Returning here keeps 11 to 19 from also getting a units word, so 112 gives сто
		// двенадцать rather than сто двенадцать два.
		if (rest >= 10 && rest < 20) {
			rv.add(TEENS[rest - 10]);
			return;
		}
		if (rest >= 20) rv.add(TENS[rest / 10]);
		int unit = rest % 10;
		if (unit == 1 && feminine) {
			rv.add(gc == GrammaticalCase.VINITEL ? "одну" : "одна");
		} else if (unit == 2 && feminine) {
			rv.add("две");
		} else if (unit > 0) {
			rv.add(UNITS[unit]);
		}
	}
}
