/*
 * Picks one of three noun forms by the plural category of the count and ignores the case argument.
 */
package money.text.ru;

public class SimpleWordSelector extends AbstractWordSelector {

	final String one;
	final String few;
	final String many;

	public SimpleWordSelector(String one, String few, String many) {
		this.one = one;
		this.few = few;
		this.many = many;
	}

	@Override
	public String select(int n, GrammaticalCase gc) {
		// Example: 5 and 11 give many, 22 gives few.
		PluralForm pl = pluralForm(n);
		String word;
		switch (pl) {
			case ONE:
				word = one;
				break;
			case FOUR:
				word = few;
				break;
			case FIVE:
				word = many;
				break;
			default:
				throw new IllegalStateException();
		}
		return word;
	}
}
