/*
 * Chooses a noun form for a count in a grammatical case.
 */
package money.text.ru;

public interface WordSelector {
	String select(int n, GrammaticalCase gc);
}
