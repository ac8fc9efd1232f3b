/*
 * Picks a noun form from the count and the grammatical case; only the singular differs between the
 * two cases, and the few and many forms are shared.
 */
package money.text.ru;

public class CaseWordSelector extends AbstractWordSelector {

	final String nominativeOne;
	final String few;
	final String many;
	final String accusativeOne;

	public CaseWordSelector(String nominativeOne, String few, String many, String accusativeOne) {
		this.nominativeOne = nominativeOne;
		this.few = few;
		this.many = many;
		this.accusativeOne = accusativeOne;
	}

	@Override
	public String select(int n, GrammaticalCase gc) {
		// Example: select(21, VINITEL) has plural form ONE and returns accusativeOne; select(3,
		// IMENITEL) returns few.
		PluralForm pl = pluralForm(n);
		switch (gc) {
			case IMENITEL:
				switch (pl) {
					case ONE:
						return nominativeOne;
					case FOUR:
						return few;
					case FIVE:
						return many;
					default:
						break;
				}
				break;
			case VINITEL:
				switch (pl) {
					case ONE:
						return accusativeOne;
					case FOUR:
						return few;
					case FIVE:
						return many;
					default:
						break;
				}
				break;
			default:
				break;
		}
		throw new IllegalStateException();
	}
}
