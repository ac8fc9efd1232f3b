/*
 * Sends finished trips through the Session in the background and keeps the ones that fail for a
 * later try. A Timer calls sendPendingTrips every sendIntervalMs; that pass merges the in-memory
 * list with the legacy store, sends each trip, then rewrites the database to hold only the
 * failures. addTrip and the send pass share one lock over tripList and tripDb, so a trip added
 * mid-pass is neither cleared nor lost.
 */
package rhen.taxiandroid.system;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.packet.TripSummary;

public class TripSender {
    /**
     * Read once when the constructor schedules the timer, so changing it later has no effect.
     */
    int sendIntervalMs = 10000;
    
    private Vector<TripSummary> tripList = new Vector<TripSummary>();
    private Timer timer = null;
    private Object lock = new Object();
    private org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(getClass());
    private TripDatabase tripDb;
    private LegacyTripDatabase legacyTripDb;
    private Session session;
    
    private Context context;
    
    public TripSender(Context context){
        this.context = context;
        // The context must also implement Session; otherwise this cast throws ClassCastException.
        this.session = (Session)this.context;
        
        tripDb = new TripDatabase(this.context);
        legacyTripDb = new LegacyTripDatabase(this.context);
        // Trips left unsent before a restart come first, so a send cannot clear them unread.
        tripList = tripDb.selectTrips();
                
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try{
                    sendPendingTrips();
                }
                catch (Exception e){
                    log.error("timerSendTrips() error ",e);
                }
            }
        }, sendIntervalMs, sendIntervalMs);
    }
    
    private void sendPendingTrips() {
        
        // Nothing is sent unless the session state is 3; until then trips wait in the list and the
        // database.
        if (session.getState() == 3) {
            synchronized (lock){
                log.debug("timerSendTrips() (tripList.size()=" + tripList.size() + ")");
                
                // No trips in memory? Read them from the database
                if (tripList.isEmpty()){
                    tripList = tripDb.selectTrips();
                }
                // Also read the legacy format database
                tripList.addAll(legacyTripDb.selectTrips());
                Vector<TripSummary> failedTrips = new Vector<TripSummary>();
                for (TripSummary trip : tripList){
                    log.debug("trySendTrip from List: " + trip.toString());
                    if (!session.sendTrip(trip)){
                        failedTrips.add(trip);
                    }
                }
                
                // Both stores are emptied before failures are written back, so failed legacy trips
                // move into tripDb and are not read from the legacy store again.
                tripDb.clearTrips();
                legacyTripDb.clearTrips();
                for (TripSummary trip : failedTrips){
                    tripDb.addTrip(trip); 
                }
                tripList = failedTrips;
            }
        }
    }
    
    public void addTrip(TripSummary trip){
        synchronized (lock){
            tripDb.addTrip(trip);
            tripList.add(trip);
        }
    }
}
