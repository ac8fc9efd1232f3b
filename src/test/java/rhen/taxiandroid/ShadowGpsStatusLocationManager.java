/*
 * A LocationManager shadow that keeps GpsStatus listeners in its own list. It stores each
 * simulated GnssStatus, answers getGpsStatus from it, and tells every listener a satellite status
 * event happened. The listener list and lastStatus are the only state, and simulateGnssStatus is
 * the single place where both are used.
 */
package rhen.taxiandroid;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Test host: Robolectric at SDK 35 refuses the GpsStatus listener that the meter registers, which
 * a device running the app's target SDK accepts. This shadow accepts it, answers getGpsStatus from
 * the last simulated GnssStatus, and reports each simulated GnssStatus to the listeners as
 * GPS_EVENT_SATELLITE_STATUS, as such a device does.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

    /**
     * Listeners are kept in registration order; adding one twice means it is called twice, and
     * remove drops one occurrence.
     */
    private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<>();
    /**
     * Starting from an empty status lets getGpsStatus answer with no satellites before anything is
     * simulated.
     */
    private GnssStatus lastStatus = new GnssStatus.Builder().build();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The passed-in object is ignored, and every call builds a new GpsStatus from the last
        // simulated status.
        return GpsStatus.create(lastStatus, 0);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        // The status is stored before listeners are told, so a listener that calls getGpsStatus in
        // its callback sees the new satellites.
        lastStatus = status;
        super.simulateGnssStatus(status);
        // Iterating over a copy lets a listener remove itself during the callback.
        for (GpsStatus.Listener listener : new ArrayList<>(gpsStatusListeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
