/*
 * Checks Russian money spelling end to end through MoneyText for rubles and hryvnias, covering the
 * plural form picked for the unit, the scale words and the feminine одна/две.
 */
package money.text.ru;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import money.text.Currency;
import money.text.MoneyText;
import org.junit.Test;

public class NumberSpellerTest {

	private static List<String> words(Currency currency, String amount) {
		return MoneyText.forLanguage("ru").wordsFor(currency).toWords(new BigDecimal(amount));
	}

	@Test
	public void unitTakesItsPluralForm() {
		assertEquals(Arrays.asList("ноль", "рублей"), words(Currency.RUB, "0"));
		assertEquals(Arrays.asList("один", "рубль"), words(Currency.RUB, "1"));
		assertEquals(Arrays.asList("два", "рубля"), words(Currency.RUB, "2"));
		assertEquals(Arrays.asList("пять", "рублей"), words(Currency.RUB, "5"));
		// 21.01 spells both parts: рубль is masculine, so один, and копейка is feminine, so одна.
		assertEquals(Arrays.asList("двадцать", "один", "рубль", "одна", "копейка"), words(Currency.RUB, "21.01"));
	}

	@Test
	public void spellsThousandsAndMillions() {
		assertEquals(Arrays.asList("один", "миллион", "рублей"), words(Currency.RUB, "1000000"));
		// In 2112, тысяча is feminine, so две, and 112 is сто plus the teen двенадцать with no
		// units word.
		assertEquals(Arrays.asList("две", "тысячи", "сто", "двенадцать", "рублей"), words(Currency.RUB, "2112"));
	}

	@Test
	public void feminineUnitTakesOdnaDve() {
		// гривна is feminine, so the main amount takes две and одна just as the kopecks do.
		assertEquals(Arrays.asList("две", "гривны", "одна", "копейка"), words(Currency.UAH, "2.01"));
		assertEquals(Arrays.asList("двадцать", "одна", "гривна"), words(Currency.UAH, "21"));
	}
}
