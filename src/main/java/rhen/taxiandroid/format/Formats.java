/*
 * Bundles the text formats used for showing numbers, percentages, payment types, times and money
 * amounts. The constructor builds the time and money formats, because they need a time zone and a
 * currency. All the others are fixed when the fields are initialised.
 */
package rhen.taxiandroid.format;

import money.text.Currency;
import money.text.MoneyText;
import money.text.WordForms;

import java.text.ChoiceFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Formats
{
  public final Format decimalFormat = new DecimalFormat("0.##");
  public final Format percentFormat = new MessageFormat("{0,number,0.##}%");
  public final Format paymentTypeFormat = new ChoiceFormat ("0#Наличными|1#По договору|2#Банковской картой");
  public final Format timeFormat;
  public final WordForms money;

  public Formats (Currency currency)
  {
    SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss");
    // With the zone pinned to GMT+0, a millisecond count is formatted as hours, minutes and
    // seconds counted from zero. For example, 3723000 ms becomes 01:02:03 on any device clock.
    sdf.setTimeZone (TimeZone.getTimeZone ("GMT+0"));
    timeFormat = sdf;
    money = MoneyText.forDefaultLocale ().wordsFor (currency);
  }
}
