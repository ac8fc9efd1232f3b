/*
 * Converts dates to and from epoch-millisecond decimal text; a null date formats as the current
 * time.
 */
package rhen.taxiandroid.packet;

import java.util.Date;

public class DateConverter {
    public static Date parseDate(String str) {
        long time = Long.parseLong(str);
        return new Date(time);
    }

    public static String formatDate(Date date) {
        if (date == null)
            date = new Date();
        return Long.toString(date.getTime());
    }
}
