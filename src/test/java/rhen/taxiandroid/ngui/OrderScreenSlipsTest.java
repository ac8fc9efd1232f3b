/*
 * Runs two screen-logic checks directly, without the app host: the index frmMinuteList marks for a
 * given arrival time, and whether NavigatorAppAdapter.launch starts an activity for a navigator
 * menu item.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rhen.taxiandroid.system.MenuItem;

/** Plain-logic slips on the order screens: the marked minute and the navigator launch. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenSlipsTest {

    @Test
    public void arrivalBelowTheFirstWaitTimeMarksTheFirstMinute() {
        int[] waitTimes = {5, 7, 9, 11, 13};
        // An arrival of 3 is below the first wait time of 5, so the first entry, index 0, is the
        // one marked.
        assertEquals(Integer.valueOf(0), new frmMinuteList().getIndexRoutingTime(waitTimes, new BigDecimal(3)));
    }

    @Test
    public void navitelRouteGoesToThePackageFoundAndNoLaunchIntentStartsNothing() {
        // A bare activity is enough, because its shadow records every intent started from it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        NavigatorAppAdapter.launch(activity, new MenuItem("com.navitelnavigator", "Navitel", null, MenuItem.TYPE_NAVITEL),
                "A", 55.75, 37.62, false, true);
        // The Navitel item's intent is addressed to that item's package.
        assertEquals("com.navitelnavigator", shadowOf(activity).getNextStartedActivity().getPackage());

        NavigatorAppAdapter.launch(activity, new MenuItem("com.example.maps", "Maps", null, MenuItem.TYPE_GEO),
                "", 0, 0, false, false);
        // No app is installed for this package, so no launch intent exists, nothing is started and
        // the shadow has no next activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
