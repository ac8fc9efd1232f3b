/*
 * Output for one currency: the amount spelled as a word list, and full and abbreviated numeric
 * strings.
 */
package money.text;

import java.math.BigDecimal;
import java.util.List;

public interface WordForms {
	List<String> toWords(BigDecimal amount);

	String formatFull(Object value);

	String formatAbbreviated(Object value);
}
