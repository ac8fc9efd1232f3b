/*
 * Builds a real Session under Robolectric, takes its GpsTripMeter, and feeds it satellites and GPS
 * fixes through the shadow LocationManager. Each test sets a Tariff, starts the trip, and moves
 * Robolectric's clock with minutes(), sending fixes stamped with ServerClock.now(). It ticks the
 * meter and compares costs with compareTo, so the BigDecimal scale does not matter. setUp reports
 * satellites before any fix, and tearDown destroys the service.
 */
package rhen.taxiandroid.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.meter.GpsTripMeter;
import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.packet.Polygon;
import rhen.taxiandroid.packet.Tariff;
import rhen.taxiandroid.packet.Tariff2;
import rhen.taxiandroid.packet.TariffCondition;
import rhen.taxiandroid.packet.TimeIntervalList;
import rhen.taxiandroid.system.ServerClock;

/**
 * The taximeter as Session builds it: GpsTripMeter over GpsMeter and TripTracker, fed with fixes
 * and satellites through the location manager. The tests tick the meter as its 1 s timer does.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTripMeterTest {

    /** 32 km/h in m/s. */
    private static final float DRIVING = 8.93f;
    /**
     * Kilometres per degree of latitude on a sphere of radius 6371 km, about 111.19; drive() uses
     * it to turn distance into latitude steps.
     */
    private static final double KM_PER_DEGREE = 6371.0 * Math.PI / 180;

    private ServiceController<Session> service;
    private Session session;
    private GpsTripMeter meter;
    private ShadowLocationManager locations;
    /**
     * This is the car's position, which tests change by setting lat before the next fix; JUnit
     * makes a new instance per test, so each test starts here.
     */
    private double lat = 55.75;
    private double lon = 37.62;

    @Before
    public void setUp() {
        // The service is created without startCommand.
        service = Robolectric.buildService(Session.class).create();
        session = service.get();
        meter = session.getTaxometerInstance();
        LocationManager manager = (LocationManager) session.getSystemService(Context.LOCATION_SERVICE);
        locations = Shadow.extract(manager);
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The satellites go out first so the meter has a satellite count when the first fix
        // arrives.
        satellites();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** system.md J1: 6 min standing, then 7.5 km in 14 min. */
    @Test
    public void tripCostFromTariffAndFixes() {
        // The expected 258 is 50 boarding + 6 idle minutes at 5 + 7.5 km at 20 + 14 moving minutes
        // at 2; the minimum 150 is below it.
        meter.setTariff(tariff(10, always(city(150))));
        fix(0);
        meter.startTrip(ServerClock.now());
        for (int i = 1; i <= 6; i++) {
            minutes(1);
            fix(i == 6 ? DRIVING : 0);
        }
        drive(7.5, 14);
        meter.tick();
        meter.tick();
        assertEquals(0, new BigDecimal(258).compareTo(meter.getCost()));

        // Finishing rounds 258 to 260 with the tariff's step of 10.
        meter.finishTrip(ServerClock.now());
        assertEquals(0, new BigDecimal(260).compareTo(meter.getCost()));
    }

    @Test
    public void tariffSwitchesWhenTheCarEntersItsArea() {
        // The corners are given as longitude then latitude, spanning 37.5–37.7 and 55.6–55.8, so
        // 55.9 is outside and 55.7 inside.
        Polygon area = new Polygon();
        area.addPoint(1, 37.5, 55.6);
        area.addPoint(2, 37.7, 55.6);
        area.addPoint(3, 37.7, 55.8);
        area.addPoint(4, 37.5, 55.8);
        TariffCondition inArea = new TariffCondition(2, fare(7, 30, 0, 0, 0), 0, 0, 0, area, new TimeIntervalList(), 1, 0);
        meter.setTariff(tariff(1, inArea, always(city(0))));
        lat = 55.9;
        fix(0);
        meter.startTrip(ServerClock.now());
        // Outside the area, the always condition's fare id 5 is active.
        assertEquals(5, meter.getActiveTariff().id);

        minutes(1);
        lat = 55.7;
        fix(DRIVING);
        meter.tick();
        assertEquals(7, meter.getActiveTariff().id);
    }

    @Test
    public void tariffSwitchesWhenItsTimeComes() {
        long now = ServerClock.now().getTime();
        TimeIntervalList night = new TimeIntervalList();
        // The interval runs from 30 to 90 minutes after now, so 31 minutes later falls inside it.
        night.add(1, new Date(now + 30 * 60000L), new Date(now + 90 * 60000L));
        TariffCondition atNight = new TariffCondition(2, fare(8, 30, 0, 0, 0), 0, 0, 0, new Polygon(), night, 1, 0);
        meter.setTariff(tariff(1, atNight, always(city(0))));
        fix(0);
        meter.startTrip(ServerClock.now());
        assertEquals(5, meter.getActiveTariff().id);

        minutes(31);
        fix(0);
        meter.tick();
        assertEquals(8, meter.getActiveTariff().id);
    }

    /** 300 per idle hour is 5 a minute; the pause is not charged. */
    @Test
    public void pauseStopsTheChargeAndResumeGoesOn() {
        // The expected sums are boarding 50 + 2 idle minutes at 5 = 60, with nothing for the 10
        // paused minutes, then 65 after one more minute.
        meter.setTariff(tariff(1, always(city(0))));
        fix(0);
        meter.startTrip(ServerClock.now());
        minutes(2);
        meter.tick();
        meter.pauseTrip();
        minutes(10);
        meter.tick();
        assertEquals(0, new BigDecimal(60).compareTo(meter.getCost()));

        meter.startTrip(ServerClock.now());
        minutes(1);
        meter.tick();
        meter.tick();
        assertEquals(0, new BigDecimal(65).compareTo(meter.getCost()));
    }

    /** system.md J2: 260 with step 10 less a credit of 100, or less 10 %. */
    @Test
    public void prepayIsDeductedFromTheCost() {
        // This fare charges only the 260 boarding, with step 10.
        meter.setTariff(tariff(10, always(fare(5, 0, 0, 260, 0))));
        fix(0);
        meter.startTrip(ServerClock.now());
        meter.tick();
        OrderRecord order = session.getClientState().getOrderRecord();
        order.setMaxCredit(new BigDecimal(100));
        // Here 260 less the credit of 100 gives 160.
        assertEquals(0, new BigDecimal(160).compareTo(meter.getFullCost()));

        // The credit is zeroed first so only the percentage applies: 10 % of 260 is 26, and the
        // expected 230 is a multiple of the step 10.
        order.setMaxCredit(BigDecimal.ZERO);
        order.setMaxCreditPercent(BigDecimal.TEN);
        assertEquals(0, new BigDecimal(230).compareTo(meter.getFullCost()));
    }

    /** system.md J4: the sums saved during a trip come back in a new meter, which goes on. */
    @Test
    public void runningTripIsSavedAndRestored() {
        meter.setTariff(tariff(1, always(city(0))));
        fix(0);
        meter.startTrip(ServerClock.now());
        for (int i = 1; i <= 3; i++) {
            minutes(1);
            fix(i == 3 ? DRIVING : 0);
        }
        drive(1.5, 2);
        meter.tick();
        meter.tick();
        BigDecimal cost = meter.getCost();
        meter.getTripLog().saveTaxSum(meter);
        meter.stopGps();

        GpsTripMeter restored = new GpsTripMeter(session);
        restored.loadTripFromLog();
        restored.tick();
        assertEquals(0, cost.compareTo(restored.getCost()));

        // The status is sent again so the restored meter, which registered after the first report,
        // hears a satellite status.
        satellites();
        fix(0);
        minutes(1);
        restored.tick();
        restored.tick();
        // The added 5 is one standing minute at 300 per hour.
        assertEquals(0, cost.add(new BigDecimal(5)).compareTo(restored.getCost()));
        restored.stopGps();
    }

    /** Without a valid fix a forced recalculation starts a new segment under the tariff in use. */
    @Test
    public void forcedRecalculationWithoutAFixKeepsTheTariff() {
        meter.setTariff(tariff(1, always(city(0))));
        meter.getTripTracker().recalculateTarificator(true);
        assertEquals(2, meter.getTripTracker().getTrips().size());
        assertEquals(5, meter.getTripTracker().getTrips().get(1).getTariff().id);
        assertEquals(1, meter.getTripTracker().getTrips().get(1).getGroupCost());
    }

    @Test
    public void tripsResetBeforeAnyTariff() {
        meter.getTripTracker().resetTrips();
        // With no tariff ever set, the active tariff reports id -1.
        assertEquals(-1, meter.getActiveTariff().id);
    }

    /** Drives km straight north in the given minutes, one fix a minute. */
    private void drive(double km, int minutes) {
        for (int i = 0; i < minutes; i++) {
            minutes(1);
            // For example, 7.5 km in 14 minutes moves about 0.00482 degrees north per fix; the
            // clock moves first, so each fix is stamped a minute after the last.
            lat += km / minutes / KM_PER_DEGREE;
            fix(DRIVING);
        }
    }

    private void fix(float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(ServerClock.now().getTime());
        locations.simulateLocation(location);
        // Running the main looper delivers the simulated fix to the meter's listener before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Eight GPS satellites, all used in the fix. */
    private void satellites() {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= 8; svid++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 40, 45, 90, true, true, true, false, 0, false, 0);
        }
        locations.simulateGnssStatus(status.build());
    }

    private static void minutes(int minutes) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
    }

    /** 20 per km, 300 per idle hour, 50 boarding, the given minimum, 2 per moving minute. */
    private static Tariff2 city(int minimum) {
        return fare(5, 20, 300, 50, minimum, 2);
    }

    private static Tariff2 fare(int id, int perKm, int perIdleHour, int boarding, int minimum) {
        // This overload sets the moving-minute rate to 0.
        return fare(id, perKm, perIdleHour, boarding, minimum, 0);
    }

    private static Tariff2 fare(int id, int perKm, int perIdleHour, int boarding, int minimum, int perMovingMinute) {
        return new Tariff2(id, "Город", new BigDecimal(perKm), new BigDecimal(perIdleHour), new BigDecimal(boarding),
                new BigDecimal(minimum), BigDecimal.ZERO, BigDecimal.ZERO, 0, 0, "", BigDecimal.ONE, BigDecimal.ZERO,
                new BigDecimal(perMovingMinute));
    }

    private static TariffCondition always(Tariff2 fare) {
        // With an empty polygon and no time intervals, this condition is the one the tests expect
        // in force when no other one matches.
        return new TariffCondition(1, fare, 0, 0, 0, new Polygon(), new TimeIntervalList(), 1, 0);
    }

    private static Tariff tariff(int finishRound, TariffCondition... conditions) {
        // finishRound is the step the finished cost is rounded to, so 258 becomes 260 with 10.
        return new Tariff(1, "Город", Arrays.asList(conditions), false, false, "RUB", BigDecimal.ONE,
                new BigDecimal(finishRound), false);
    }
}
