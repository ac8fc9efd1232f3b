/*
 * The cases a selector can be asked for; CaseWordSelector maps them to its singular forms.
 */
package money.text.ru;

public enum GrammaticalCase {
	IMENITEL, VINITEL
}
