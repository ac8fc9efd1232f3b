/*
 * Runs the taximeter screens end to end under Robolectric. The test moves the device clock with
 * ShadowSystemClock and feeds GPS reports through host.fix, so the meter, which counts once a
 * second, sees minutes pass and kilometres driven. The fields lat and lon hold the car's current
 * position: drive moves lat north, and each report carries ServerClock time, so reports follow the
 * advanced clock. Results are read back from screen text, from packets the dispatch server
 * records, from the theme settings and from the Session's client state.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.packet.ClientStateChangedRequest;
import rhen.taxiandroid.packet.GpsPoint;
import rhen.taxiandroid.packet.ListGPSPointRequest;
import rhen.taxiandroid.packet.PacketChangeFlagForAuto;
import rhen.taxiandroid.packet.PacketClientEventRequest;
import rhen.taxiandroid.packet.PacketTripFinishedInfoRequest;
import rhen.taxiandroid.packet.RatingRequest;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.ServerClock;
import rhen.taxiandroid.system.TripDatabase;
import standin.DispatchStandIn;

/**
 * Issue 17: the taximeter on order 511 and on a free ride, a running meter across a restart, GPS
 * points and the day/night theme. Time passes by the device clock (minutes at a step), the GPS
 * reports fixes as the car drives.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiMeterTest {

    /**
     * Kilometres per degree of latitude on a sphere of radius 6371 km: 6371 × π / 180 ≈ 111.19, so
     * 1 km north adds about 0.008993 degrees to lat.
     */
    private static final double KM_PER_DEGREE = 6371.0 * Math.PI / 180;

    /**
     * A GPS send interval of 1000 is what the theme test measures as at least 900 ms between two
     * sent points.
     */
    @Rule public AppHost host = new AppHost().data("prefs.INTERVAL_SEND_GPS=1000");

    /**
     * Mutable position: drive adds to lat, the theme test changes lon, and every report uses
     * whatever these fields hold at the time.
     */
    private double lat = 55.751;
    private double lon = 37.618;

    /**
    * Tariff "Город" (data file): 100 boarding, 20 a km, 5 a minute in motion, 3 a minute standing.
    * 1.5 km in 3 minutes, a fix a minute: the first minute counts as standing (the car stood at
    * the fix before it), the others in motion: 100 + 30 + 3 + 10 = 143; a 2 minute pause is free,
    * 1 minute standing after it adds 3.
    */
    @Test
    public void orderRideFromStartToTheStandList() throws Exception {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        fix(0, 8);
        // This server command puts the app on order 511, which opens frmOrderAccept.
        host.servers().dispatch.command("state 6 511");
        host.waitFor(frmOrderAccept.class);
        host.click(R.id.btnLeft); // "Таксометр"
        frmGPSMeter meter = host.waitFor(frmGPSMeter.class);
        assertEquals("Город", host.text(R.id.tvTarifName));
        assertEquals("20\u00a0руб/км\n3\u00a0руб/мин\nОплата: Наличными", host.text(R.id.tvTarifMove));
        host.click("Старт");
        assertEvent("event_TaxStart");
        // Three one-minute steps of 0.5 km each; the clock moves before each report, so every
        // report carries the new time.
        drive(1.5, 3);
        assertShows(R.id.tvTotalCost, "143\u00a0Р");
        assertShows(R.id.tvDistance, "Расстояние: 1.5 км.");
        // Only hours and minutes are fixed by the test; the seconds depend on the idle time the
        // host has let pass.
        assertTrue(host.text(R.id.tvTotalTime).matches("Время в пути: 00:03:\\d\\d"));

        host.click("Пауза"); // from here to "Продолжить" nothing counts
        assertEquals(View.VISIBLE, meter.findViewById(R.id.tvPause).getVisibility());
        fix(0, 0); // no satellites in the fix
        host.idle(1100);
        // The cost text turns orange after the report with no satellites and leaves orange after
        // the one with 8; each check waits 1100 ms, so one meter tick has passed.
        assertEquals(meter.getResources().getColor(R.color.Orange), costColor());
        fix(0, 8);
        host.idle(1100);
        assertNotEquals(meter.getResources().getColor(R.color.Orange), costColor());
        minutes(2);
        host.idle(1100);
        assertShows(R.id.tvTotalCost, "143\u00a0Р");
        host.click("Меню");
        host.waitFor(frmGpsMeterMenu.class);
        host.click("Включить назначение встречных заказов");
        assertEquals("Прием встречных заказов ВКЛЮЧЕН", ShadowToast.getTextOfLatestToast());
        // The menu toggle both shows a toast and sends PacketChangeFlagForAuto with mofa true.
        assertTrue(host.servers().dispatch.await(PacketChangeFlagForAuto.class, 3000).values.getBoolean("mofa", false));
        host.waitFor(frmGPSMeter.class);
        host.click("Продолжить");
        // One minute after resuming, a report at speed 0 counts as standing: 143 + 3 = 146.
        minutes(1);
        fix(0, 8);
        assertShows(R.id.tvTotalCost, "146\u00a0Р");

        // Set up before Стоп, so the cost announcement after stopping plays files that exist and
        // is recorded in order.
        List<String> spoken = speaker("announcefullcost", "сто", "сорок", "шесть", "рублей");
        host.click("Пауза");
        host.click("Стоп");
        assertEvent("event_TaxStop");
        assertShows(R.id.tvTotalCost, "146\u00a0Р");
        assertTrue(host.until(() -> spoken.size() == 5, 5000));
        assertEquals(Arrays.asList("announcefullcost", "сто", "сорок", "шесть", "рублей"), spoken);

        // Waits up to 12000 ms for the trip report, which carries the cost as the string 146 and
        // order id 511.
        DispatchStandIn.Received trip = host.servers().dispatch.await(PacketTripFinishedInfoRequest.class, 12000);
        assertEquals("146", trip.values.getString("cost", ""));
        assertEquals(511, trip.values.getInt("orderid", 0));
        // A new TripDatabase is built on each poll, so it reads the current rows; the stored trip
        // must be gone within 2000 ms.
        assertTrue(host.until(() -> new TripDatabase(RuntimeEnvironment.getApplication()).selectTrips().isEmpty(), 2000));

        host.click("Назад");
        host.waitFor(frmRating.class);
        // Clicking 5 sends a RatingRequest with RATING 5; the app then reports do_Exit and returns
        // to the stand list.
        host.click("5");
        DispatchStandIn.Received rating = host.servers().dispatch.await(RatingRequest.class, 5000);
        assertEquals(5, rating.values.getInt("RATING", 0));
        assertEvent("do_Exit");
        host.waitFor(frmStoyanList.class);
        assertTrue(host.until(() -> state(0, 0), 5000)); // the stand-in's state 0
    }

    /**
     * Tariff "Загород": 150 boarding, 30 a km, 6 a minute in motion. 2 km in 2 minutes: 150 + 60 +
     * 12 = 222, and the same after the app is killed and started again.
     */
    @Test
    public void freeRideChoosesItsTariffAndSurvivesARestart() throws Exception {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        fix(0, 8);
        host.click("Меню");
        host.waitFor(frmMainMenu.class);
        host.click("Таксометр");
        host.waitFor(frmGPSMeter.class);
        host.click("Старт");
        // With no order, Старт first asks for a tariff in frmButtonList.
        host.waitFor(frmButtonList.class);
        host.click("Загород");
        host.waitFor(frmGPSMeter.class);
        host.idle(1100);
        assertEquals("Загород", host.text(R.id.tvTarifName));
        // Unlike the order ride, the report before driving has a speed, and the total 222 has no
        // standing minute in it.
        fix(8.93f, 8);
        drive(2, 2);
        assertShows(R.id.tvTotalCost, "222\u00a0Р");
        host.click("Пауза"); // nothing counts while the sums are saved
        host.idle(5500);

        // After host.kill, logging in again goes straight to frmGPSMeter, with the saved total,
        // distance and tariff shown.
        host.kill();
        host.logIn("101", null);
        host.waitFor(frmGPSMeter.class);
        host.idle(1100);
        assertShows(R.id.tvTotalCost, "222\u00a0Р");
        assertShows(R.id.tvDistance, "Расстояние: 2 км.");
        assertEquals("Загород", host.text(R.id.tvTarifName));

        host.click("Пауза");
        host.click("Стоп");
        host.click("Назад"); // no order, no rating
        assertEvent("do_Exit");
        host.waitFor(frmStoyanList.class);
        assertTrue(host.until(() -> state(0, 0), 5000));
    }

    /**
     * Moscow on 21 June 2024: sunrise 00:45, sunset 18:18 UTC. In auto mode a point at 10:00 UTC
     * brings the day theme, one at 20:00 the night theme. Vladivostok (UTC+10) at 13:00 on 11
     * January 2024, after a sunrise at 22:43 UTC the day before, brings the day theme again.
     */
    @Test
    public void gpsPointsAreSentAndTheThemeFollowsTheSun() throws Exception {
        host.logIn("101", null);
        host.waitFor(frmStoyanList.class);
        AppSettings settings = ((TaxiApplication) RuntimeEnvironment.getApplication()).getSettings();
        // Day is the theme right after log-in.
        assertTrue(settings.isDayTheme());
        host.click("Меню");
        host.waitFor(frmMainMenu.class);
        host.click("Режим"); // day -> night
        assertFalse(settings.isDayTheme());
        host.waitFor(frmStoyanList.class);
        host.click("Меню");
        host.waitFor(frmMainMenu.class);
        host.click("Режим"); // night -> auto, kept until a point comes
        assertEquals("auto", settings.getThemeMode());
        assertFalse(settings.isDayTheme());

        frmStoyanList before = host.waitFor(frmStoyanList.class);
        // Makes ActivityManager's shadow list this stand list as the top task before the points
        // that change the theme arrive.
        topActivity(before);
        // The time given to the report, not the device clock, decides the theme: mid-day gives day
        // and evening gives night.
        DispatchStandIn.Received first = report(lat, "2024-06-21T10:00:00Z");
        long firstAt = System.currentTimeMillis();
        assertTrue(host.until(settings::isDayTheme, 2000));
        DispatchStandIn.Received second = report(lat + 0.01, "2024-06-21T20:00:00Z");
        assertTrue(System.currentTimeMillis() - firstAt >= 900); // one point a second
        // Each sent point carries the latitude of the report that produced it, within 1e-9.
        assertEquals(lat, point(first).getLatitude(), 1e-9);
        assertEquals(lat + 0.01, point(second).getLatitude(), 1e-9);
        assertTrue(host.until(() -> !settings.isDayTheme(), 2000));
        assertTrue(host.until(() -> host.current() != before && nightStandList(), AppHost.TIMEOUT)); // reopened in the new theme
        // lon is changed through the field, while lat goes in as report's argument.
        lon = 131.885;
        report(43.115, "2024-01-11T03:00:00Z");
        // All three must hold together: the day theme is set, the stand list is on top, and its
        // theme is light.
        assertTrue(host.until(() -> settings.isDayTheme() && host.current() instanceof frmStoyanList && !nightStandList(), AppHost.TIMEOUT));

        host.waitFor(frmStoyanList.class);
        host.click("Меню");
        host.waitFor(frmMainMenu.class);
        host.click("Режим"); // auto -> day
        assertTrue(settings.isDayTheme());
    }

    /** The top screen is the stand list in the night theme (the day theme is a light one). */
    private boolean nightStandList() {
        // resolveAttribute returns false when isLightTheme isn't defined; that case counts as
        // night, as does a value of 0.
        TypedValue light = new TypedValue();
        return host.current() instanceof frmStoyanList
                && !(host.current().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true) && light.data != 0);
    }

    /** The device's GPS reports this position every 300 ms until the app sends a point to the server. */
    private DispatchStandIn.Received report(double lat, String time) throws InterruptedException {
        // Up to 20 tries of 300 ms, about 6 s in all. The position is reported again on each try,
        // so one is pending whenever the app's send interval comes round.
        for (int k = 0; k < 20; k++) {
            // Speed 0 and 8 satellites, timed at the parsed instant, whatever the device clock
            // says.
            host.fix(lat, lon, 0, Instant.parse(time).toEpochMilli(), 8);
            DispatchStandIn.Received sent = host.servers().dispatch.await(ListGPSPointRequest.class, 300);
            if (sent != null) return sent;
        }
        throw new AssertionError("no GPS point sent");
    }

    private static GpsPoint point(DispatchStandIn.Received r) {
        // Takes the first point of the packet; the list is expected to be non-empty.
        return (GpsPoint) ((ListGPSPointRequest) r.packet).getGpsPoints().get(0);
    }

    /** The platform reports this activity as the top of the app's task. */
    private static void topActivity(android.app.Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private boolean state(int state, int subState) {
        // Reads the live Session's client state and requires both state and sub-state to match.
        ClientStateChangedRequest s = host.service(Session.class).getClientState();
        return s.getState() == state && s.getSubState() == subState;
    }

    /** The screen shows this text within 3 s (the meter counts once a second). */
    private void assertShows(int id, String text) {
        // until's result is ignored; the assertEquals that follows reports the expected and shown
        // texts if the wait ran out.
        host.until(() -> text.equals(host.text(id)), 3000);
        assertEquals(text, host.text(id));
    }

    private int costColor() {
        // Reads the text colour of tvTotalCost on whatever activity is current.
        return ((TextView) host.current().findViewById(R.id.tvTotalCost)).getCurrentTextColor();
    }

    /** Waits for the app's next event of this name to reach the stand-in. */
    private void assertEvent(String name) throws InterruptedException {
        // Events with other names are consumed and skipped, so an earlier event can't satisfy a
        // later call; await returning null after 5000 ms ends the loop with an error.
        for (DispatchStandIn.Received r; (r = host.servers().dispatch.await(PacketClientEventRequest.class, 5000)) != null;)
            if (name.equals(r.values.getString("event", ""))) return;
        throw new AssertionError("no event " + name);
    }

    /**
     * The device speaks the app's sound clips of these names (put where the app keeps its sounds);
     * returns the names of the clips played, in order.
     */
    private List<String> speaker(String... clips) throws IOException {
        File sounds = new File(TaxiApplication.getInstance().getSoundPlayer().basePath, "sounds");
        sounds.mkdirs();
        // Synchronized because played is filled by the media-info provider and read by the test's
        // polling.
        List<String> played = Collections.synchronizedList(new ArrayList<>());
        for (String clip : clips)
            new File(sounds, clip + ".wav").createNewFile();
        // Every source gets 10 ms of media info, listed or not, but only listed clips are
        // recorded, once for each lookup.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (String clip : clips)
                if (source.equals(DataSource.toDataSource(new File(sounds, clip + ".wav").getPath()))) played.add(clip);
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
        return played;
    }

    /** Drives km north in the given minutes, one fix a minute. */
    private void drive(double km, int minutes) {
        for (int i = 0; i < minutes; i++) {
            minutes(1);
            // Example: 1.5 km in 3 minutes adds 0.5 / 111.19 ≈ 0.0045 degrees to lat each minute.
            lat += km / minutes / KM_PER_DEGREE;
            fix(8.93f, 8);
        }
    }

    private static void minutes(int n) {
        // Moves the clock the app reads without waiting in real time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(n));
    }

    private void fix(float speed, int satellites) {
        host.fix(lat, lon, speed, ServerClock.now().getTime(), satellites); // the fix time follows the device clock
    }
}
