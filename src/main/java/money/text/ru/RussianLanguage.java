/*
 * Gives each currency a WordFormsImpl that pairs a MoneyWords speller, built from unit and subunit
 * noun selectors, with MessageFormat patterns for full and abbreviated text. wordsFor looks the
 * currency up in a map and falls back to forms that have no unit. Selectors and formats are built
 * once for each instance.
 */
package money.text.ru;

import money.text.Currency;
import money.text.Language;
import money.text.WordForms;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RussianLanguage implements Language {

	/**
	 * Empty forms give UNKNOWN amounts a blank unit noun.
	 */
	private WordSelector noWords = new SimpleWordSelector("","","");
	private WordSelector rubleWords = new SimpleWordSelector("рубль", "рубля", "рублей");
	private WordSelector hryvniaWords = new CaseWordSelector("гривна", "гривны", "гривен", "гривну");
	private WordSelector kopeckWords = new CaseWordSelector("копейка", "копейки", "копеек", "копейку");
	/**
	 * The three plural forms are the same word, so the count never changes the noun.
	 */
	private WordSelector tengeWords = new SimpleWordSelector("тенге","тенге","тенге");

	/**
	 * The pattern "0.##" prints at most two decimals and drops trailing zeros, so 12.5 prints as
	 * 12.5 and 12 as 12.
	 */
	private WordFormsImpl defaultWords = new WordFormsImpl(
			new MoneyWords(noWords, null),
			new MessageFormat("{0,number,0.##}"),
			new MessageFormat("{0,number,0.##}"),
			new MessageFormat("{0,number,0.##}")
	);
	/**
	 * Constructor order is unit, abbreviated, then plain pattern; a non-breaking space keeps the
	 * number and the unit on one line.
	 */
	private WordFormsImpl rubWords = new WordFormsImpl(
			new MoneyWords(rubleWords, kopeckWords),
			new MessageFormat("{0,number,0.##}\u00A0руб"),
			new MessageFormat("{0,number,0.##}\u00A0\u0420"),
			new MessageFormat("{0,number,0.##}")
	);
	private WordFormsImpl uahWords = new WordFormsImpl(
			new MoneyWords(hryvniaWords, kopeckWords),
			new MessageFormat("{0,number,0.##}\u00A0грн"),
			new MessageFormat("{0,number,0.##}\u00A0₴"),
			new MessageFormat("{0,number,0.##}")
	);
	/**
	 * The pattern "0.00" always prints two decimals, so 12.5 becomes 12.50, which matches BYN's
	 * decimalPlaces of 2.
	 */
	private WordFormsImpl bynWords = new WordFormsImpl(
			new MoneyWords(rubleWords, kopeckWords),
			new MessageFormat("{0,number,0.00}\u00A0руб"),
			new MessageFormat("{0,number,0.00}\u00A0\u0420"),
			new MessageFormat("{0,number,0.00}")
	);
	/**
	 * With no fraction selector, spelled KZT amounts drop their fractional part: 12.5 is spelled
	 * as 12.
	 */
	private WordFormsImpl kztWords = new WordFormsImpl(
			new MoneyWords(tengeWords, null),
			new MessageFormat("{0,number,0.##}\u00A0тг"),
			new MessageFormat("{0,number,0.##}\u00A0\u0422"),
			new MessageFormat("{0,number,0.##}")
	);

	Map<Currency, WordFormsImpl> formatters = new HashMap<Currency, WordFormsImpl>(){{
		put(Currency.UNKNOWN, defaultWords);
		put(Currency.RUB, rubWords);
		put(Currency.UAH, uahWords);
		put(Currency.BYN, bynWords);
		put(Currency.KZT, kztWords);
	}};

	@Override
	public WordForms wordsFor(Currency currency) {
		// A currency absent from the map, such as null, gets defaultWords.
		WordForms rv = formatters.get(currency);
		return rv == null ? defaultWords : rv;
	}

	static class WordFormsImpl implements WordForms {
		public final MoneyWords words;
		public final MessageFormat unitFormat;
		public final MessageFormat abbreviatedFormat;
		public final MessageFormat plainFormat;

		WordFormsImpl(MoneyWords words, MessageFormat unitFormat, MessageFormat abbreviatedFormat, MessageFormat plainFormat) {
			this.words = words;
			this.unitFormat = unitFormat;
			this.abbreviatedFormat = abbreviatedFormat;
			this.plainFormat = plainFormat;
		}

		@Override
		public List<String> toWords(BigDecimal amount) {
			return words.toWords(amount);
		}

		@Override
		public String formatFull(Object amount) {
			// MessageFormat fills {0} from an argument array; an argument that is not a Number
			// makes the number format throw IllegalArgumentException.
			return unitFormat.format(new Object[]{amount});
		}

		@Override
		public String formatAbbreviated(Object amount) {
			return abbreviatedFormat.format(new Object[]{amount});
		}
	}

	@Override
	public String languageCode() {
		return "ru";
	}
}
