/*
 * Contract for a language: word forms for each currency, plus its language code.
 */
package money.text;

public interface Language {
	WordForms wordsFor(Currency currency);

	String languageCode();
}
