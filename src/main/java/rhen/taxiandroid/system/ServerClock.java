/*
 * Gives time aligned with the server. now() adds the monotonic time elapsed since the last
 * setServerTime to the server time given at that call, so changes to the device clock don't affect
 * it.
 */
package rhen.taxiandroid.system;

import android.os.SystemClock;

import java.util.Date;

public class ServerClock {
	private static long bootTime =new Date().getTime();
	private static long timeOffset = 0;

    private static long elapsedBase = SystemClock.elapsedRealtime();
    private static long serverTimeBase = new Date().getTime();

    public static Date now() {
        // Example: setServerTime(1000000) at elapsed 5000 ms, then at elapsed 8000 ms this returns
        // 1003000.
        return new Date(serverTimeBase + (SystemClock.elapsedRealtime() - elapsedBase));
    }

	public static void setServerDate(Date serverDate)
	{
		// Positive when the server is ahead of the device clock; now() does not use this value.
		timeOffset = serverDate.getTime() - (new Date()).getTime();
	}

	public static long getTimeOffset()
	{
		return timeOffset;
	}

    public static void setServerTime(long serverTime) {
        serverTimeBase = serverTime;
        elapsedBase = SystemClock.elapsedRealtime();
    }
	
}
