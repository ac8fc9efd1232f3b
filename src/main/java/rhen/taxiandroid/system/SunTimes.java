package rhen.taxiandroid.system;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Approximate sunrise and sunset for a position and a day. Angles are in degrees, and
 * 0.0174532925... is pi/180 for each trig call.
 */
public class SunTimes {
	public Date calcSunset(double latitude, double longitude, Date currentTime, TimeZone currentTimeZone) {
		Calendar currentCal = Calendar.getInstance();
		currentCal.clear();
		currentCal.setTimeZone(currentTimeZone);
		currentCal.setTime(currentTime);
		int dayOfYear = currentCal.get(Calendar.DAY_OF_YEAR);
		int currentYear = currentCal.get(Calendar.YEAR);

		// Longitude converted to hours at 15 degrees per hour. Longitude 30 gives 2, so t =
		// dayOfYear + (18 - 2) / 24.
		double longitudeHour = longitude / 15;
		double t = dayOfYear + ((18 - longitudeHour) / 24);
		double M = (0.9856 * t) - 3.289;
		double l = M + (1.916 * Math.sin(M * 0.01745329251994329576923690768489)) + (0.020 * Math
				.sin((2 *M)* 0.01745329251994329576923690768489))+ 282.634;

		if (l < 0) {
			l += 360;
		}

		if (l > 360) {
			l -= 360;
		}

		// atan returns -90..90, so ra is shifted into the same 90-degree quadrant as l. For l =
		// 100, ra comes out near -79 in quadrant -90, gains 180 and ends near 101.
		double ra = Math.atan((0.91764 * Math.tan(l* 0.01745329251994329576923690768489))) * (180 / Math.PI);
		double lQuadrant = (Math.floor(l / (90))) * 90;
		double raQuadrant = (Math.floor(ra / 90)) * 90;
		ra = ra + (lQuadrant - raQuadrant);
		// convert to hours
		ra = ra / 15;

		double sinDec = 0.39782 * Math.sin(l* 0.01745329251994329576923690768489);
		double cosDec = Math.cos(Math.asin(sinDec));
		double cosH = (-0.01454 - (sinDec * Math.sin(latitude* 0.01745329251994329576923690768489))) / (cosDec
				* Math.cos(latitude * 0.01745329251994329576923690768489));

		double returnTime;

		// Outside -1..1, acos would return NaN, so null is returned.
		if (cosH < -1 || cosH > 1) {
			// The sun won't set (or won't rise) on this latitude
			return null;
		}

		returnTime = Math.acos(cosH) * (180 / Math.PI) / 15 + ra - (0.06571 * t) - 6.622 - longitudeHour;

		if (returnTime < 0) {
			// We got a negative time, wrap it into the 24-hour range
			returnTime = returnTime + 24.0;
		}

		// Converts hours to milliseconds: 5.5 h is 19,800,000 ms. Values under 24 h fit in an int.
		int rt = (int) Math.floor(returnTime * 60 * 60 * 1000);

		Calendar resultCal = Calendar.getInstance();
		resultCal.clear();
		resultCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		resultCal.set(Calendar.YEAR, currentYear);
		// The result is UTC midnight of the computed day plus rt.
		resultCal.set(Calendar.DAY_OF_YEAR, dayOfYear);
		resultCal.add(Calendar.MILLISECOND, rt);

		return resultCal.getTime();
	}

	public Date calcSunrise(double latitude, double longitude, Date currentTime, TimeZone currentTimeZone) {
		org.slf4j.Logger log=org.slf4j.LoggerFactory.getLogger(this.getClass());
		Calendar currentCal = Calendar.getInstance();
		currentCal.clear();
		currentCal.setTime(currentTime);
		currentCal.setTimeZone(currentTimeZone);
		int dayOfYear = currentCal.get(Calendar.DAY_OF_YEAR);
		int currentYear = currentCal.get(Calendar.YEAR);

		double longitudeHour = longitude / 15;
		double t = dayOfYear + ((6 - longitudeHour) / 24);
		double M = (0.9856 * t) - 3.289;
		double l = M + (1.916 * Math.sin(M * 0.01745329251994329576923690768489)) + (0.020 * Math.sin((2 * M)* 0.01745329251994329576923690768489))
				+ 282.634;

		if (l < 0) {
			l += 360;
		}

		if (l > 360) {
			l -= 360;
		}

		double ra = Math.atan((0.91764 * Math.tan(l* 0.01745329251994329576923690768489))) * (180 / Math.PI);
		double lQuadrant = Math.floor((l / 90))*90;
		double raQuadrant = Math.floor(ra / 90)*90;
		ra = ra + (lQuadrant - raQuadrant);
		// convert to hours
		ra = ra / 15;

		double sinDec = 0.39782 * Math.sin(l* 0.01745329251994329576923690768489);
		double cosDec = Math.cos(Math.asin(sinDec));
		double cosH = (-0.01454 - (sinDec * Math.sin(latitude* 0.01745329251994329576923690768489))) / (cosDec* Math.cos(latitude* 0.01745329251994329576923690768489));

		double returnTime;

		if (cosH > 1 || cosH < -1) {
			// It won't rise (or won't set) on this latitude
			return null;
		}

		returnTime = (360 - Math.acos(cosH) * (180 / Math.PI)) / 15 + ra - (0.06571 * t) - 6.622;
		// Local mean time of the day's sunrise, 0..24, before the shift to UTC
		returnTime = (returnTime % 24 + 24) % 24;

		double utTime = returnTime - longitudeHour;
		log.debug("calcCurrTheme CalcSunRise localMeanTime:"+returnTime+", longitudeHour:"+longitudeHour+", utcTime="+utTime);
		// We need to convert the Local time to the UTC time

		if (utTime < 0) {
			// We got a negative time, UTC possibly falls on the previous day
			utTime = 24 + utTime;// add
			// Here wrapping a negative time also moves to the previous day, while calcSunset
			// keeps the same day.
			dayOfYear = dayOfYear - 1;
		}

		if (utTime > 24) {
			// We got value that exceeds 24 hours, UTC possibly goes into the next day
			utTime = utTime - 24;// subtract
		}

		int rt = (int) Math.floor(utTime * 60 * 60 * 1000);
		log.debug("calcCurrTheme CalcSunRise dayOfYear:"+dayOfYear+", returnTime="+rt);
		Calendar resultCal = Calendar.getInstance();
		resultCal.clear();
		resultCal.setTimeZone(TimeZone.getTimeZone("UTC"));
		resultCal.set(Calendar.YEAR, currentYear);
		resultCal.set(Calendar.DAY_OF_YEAR, dayOfYear);
		resultCal.add(Calendar.MILLISECOND, rt);

		return resultCal.getTime();
	}
}
