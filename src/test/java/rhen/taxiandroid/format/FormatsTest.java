package rhen.taxiandroid.format;

import static org.junit.Assert.assertEquals;

import money.text.Currency;
import org.junit.Test;

public class FormatsTest {

	@Test
	public void moneyFormatFollowsTheParsedCurrency() {
		assertEquals("258\u00A0руб", new Formats(Currency.parse("RUB")).money.formatFull(258));
		// a code Currency does not know is UNKNOWN: the plain number
		assertEquals("258", new Formats(Currency.parse("EUR")).money.formatFull(258));
	}
}
