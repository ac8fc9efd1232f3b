/*
 * Concrete subclasses supply the clock, position validity, logging, saving and sending through the
 * abstract hooks. They feed each fix through processFix and then calcMove, which reads the moving
 * flag processFix just set. Every path that changes state first calls countTime, so each interval
 * since runStartTime is charged under the mode and moving flag that held during it. tick nests
 * calcLock outside calculator.lock, copies the segment counters into the calculator's last segment
 * and reads the cost back; its save, log and send hooks run after both locks are released.
 */
package rhen.taxiandroid.gps;

import android.location.Location;
import android.location.LocationManager;

import java.math.BigDecimal;
import java.util.Date;

import rhen.taxiandroid.packet.GpsPoint;
import rhen.taxiandroid.packet.Tariff;
import rhen.taxiandroid.packet.Tariff2;
import rhen.taxiandroid.packet.TripInfo;
import rhen.taxiandroid.packet.TripSummary;

/**
 * The taximeter engine. It takes the GPS fixes (processFix, calcMove) and counts the distance in
 * km and the time in ms of the current trip segment; each tick hands them to the calculator,
 * which prices the segments by the tariff's conditions and starts a new segment when the tariff
 * changes. A valid fix at MOVE_SPEED_KMH or faster counts as moving: its distance is added, and
 * the time until the next fix is moving time; otherwise that time is idle (standing) time. In
 * pause the time counts as free standing, and in mode none nothing counts.
 */
public abstract class GpsMeter {

	public enum GpsMode { none, active, pause }

	public enum GpsSignal { GoodSignal, BadSignal }

	/** Slowest speed, in km/h, that counts as moving. */
	private static final double MOVE_SPEED_KMH = 5.0;

	private static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * Created with this meter; its lock guards the counters below, and code holding both locks
	 * takes calcLock first, as tick does.
	 */
	protected TripTracker calculator = new TripTracker(this);

	/** Held by tick while it counts and prices, and by a trip start while it resets. */
	protected final Object calcLock = new Object();

	/** The time is counted up to runStartTime; setting it to now drops the time before. */
	protected Date runStartTime;
	protected Date tripStartTime;
	protected Date tripEndTime;
	protected Date prevFixTime;

	protected double currentLat;
	protected double currentLon;
	/** Distance moved in this trip, and distance drifted while standing (not charged), in km. */
	protected double tripDistance;
	protected double idleDistance;
	protected double minCost;
	/**
	 * The cost tick last read from the calculator, as a double.
	 */
	protected double currentCost;

	/** Time priced so far, and the trip's standing and whole time, in ms. */
	protected long calcTime;
	protected long standTime;
	protected long paidStandTime;
	protected long totalTime;
	protected long moveCost;
	protected long moveDistance;
	/** Moving time of the current segment, in ms. */
	protected long moveTime;
	protected int satelliteCount;
	/** The tariff's notCalcWithoutGps: no time counts while the position is not valid. */
	protected boolean notCalcWithoutGps;
	/** The order's sum: the price of a fixed-sum tariff, and the base of a start-sum tariff. */
	protected BigDecimal fixedSum = BigDecimal.ZERO;
	/**
	 * Replaced by each processFix with a point stamped with the local time and the fix time.
	 */
	protected GpsPoint lastPacket;
	protected GpsPoint pendingPacket;

	private GpsMode mode = GpsMode.none;
	private Location lastFix;
	/**
	 * Integer.MAX_VALUE until the first fix arrives.
	 */
	private int accuracy = Integer.MAX_VALUE;
	/**
	 * Set by each fix and kept until the next, so countTime charges the time after a fix as moving
	 * or idle by that fix's speed.
	 */
	private boolean moving;
	/**
	 * False until the first valid fix, so that fix only sets the previous point and adds no
	 * distance.
	 */
	private boolean hasPrevPoint;
	private double prevLat;
	private double prevLon;
	/**
	 * Read and written without taking either lock; volatile makes each write visible to other
	 * threads.
	 */
	private volatile boolean tariffChanged;
	/**
	 * Returned by getCost only while there is no tariff.
	 */
	private BigDecimal cost = BigDecimal.ZERO;
	private int orderNumber;

	// The current segment: charged and whole distance in km, top speed in km/h, times in ms.
	private double distance;
	private double allDistance;
	private double maxSpeed;
	/**
	 * Subtracted from allDistance to give the charged distance, floored at zero.
	 */
	private double distanceOffset;
	private long idleTime;
	private long tripTime;
	private long freeStanding;

	public abstract Date getCurrentTime();

	/**
	 * Called just before getCurrentTime in tick and setMode, so the clock is refreshed before the
	 * time is read.
	 */
	protected abstract void resetCurrentTime();

	protected abstract void saveSumsIfDue();

	protected abstract void sendPendingGps();

	protected abstract void logTripState(boolean forceLog);

	protected abstract void onCalcStep();

	public abstract void startTrip(Date startTime);

	public abstract void finishTrip(Date finishDate);

	public abstract void pauseTrip();

	protected abstract void onPositionUpdate(float speed, double latitude, double longitude, long time, int accuracy);

	protected abstract boolean isPositionValid();

	protected abstract void logTripInfo(String text);

	public abstract void logInfo(String text);

	protected abstract void logError(String text);

	protected abstract boolean isFinalState();

	public abstract BigDecimal getFixedSum();

	public abstract int getSatelliteCount();

	protected abstract void onRefresh();

	protected abstract BigDecimal applyPrepay(BigDecimal cost);

	/**
	 * Runs every second and once when a trip starts: counts the time up to now and, during a trip,
	 * prices the current segment, saves the sums and logs them. The pending GPS point is sent in
	 * every mode.
	 */
	protected void tick() {
		try {
			// Both locks are held while counting and pricing, so no fix or mode change can slip
			// between counting the time and copying the counters.
			synchronized (calcLock) {
				synchronized (calculator.lock) {
					resetCurrentTime();
					// Counting first makes the segment include the time up to this tick before it
					// is priced.
					countTime(getCurrentTime().getTime());
					// With no tariff or no segment yet, nothing is priced and getCost returns the
					// cost field.
					if (isInTrip() && calculator.getTariffConfig() != null && calculator.getTrips().size() > 0) {
						// Average km/h over moving time: 2 km in 600000 ms (0.1667 h) gives 12
						// km/h; zero moving time gives 0 instead of a division by zero.
						double avgSpeed = moveTime > 0 ? allDistance / (moveTime / 3600000.0) : 0.0;
						calculator.updateLastTrip(avgSpeed, distance, maxSpeed, allDistance, idleTime, tripTime,
								freeStanding, 0, moveTime);
						// Read under the lock right after the update, so it matches the counters
						// just handed over.
						currentCost = getCost().doubleValue();
						calcTime = totalTime;
					}
				}
			}
			if (isInTrip()) {
				onCalcStep();
				saveSumsIfDue();
				logTripState(false);
			}
			// Sent in every mode, also when no trip runs.
			sendPendingGps();
		} catch (Exception e) {
			// Any exception is logged and swallowed, so tick never throws to its caller.
			logError("tick: " + e);
		}
	}

	/** Adds the time since runStartTime to the counters of the current mode. */
	private void countTime(long now) {
		// The first call has no start, counts nothing and only sets runStartTime. Example: start
		// 1000 ms, now 2500 ms gives a step of 1500.
		long step = runStartTime == null ? 0 : now - runStartTime.getTime();
		// runStartTime moves to now before any check, so time in mode none, a non-positive step or
		// time dropped for lack of GPS is never charged later.
		runStartTime = new Date(now);
		if (step <= 0) {
			return;
		}
		if (mode == GpsMode.pause) {
			freeStanding += step;
		} else if (mode == GpsMode.active && !(notCalcWithoutGps && !isPositionValid())) {
			tripTime += step;
			totalTime += step;
			// Moving time feeds the segment only; idle time goes to both the segment and the
			// trip-wide standTime.
			if (moving) {
				moveTime += step;
			} else {
				idleTime += step;
				standTime += step;
			}
		}
	}

	/**
	 * Takes a fix, with calculator.lock held: the time up to now is counted as before it, then the
	 * fix becomes the last position and the point to send.
	 */
	protected void processFix(float speed, double latitude, double longitude, long fixTime, int accuracy, long now) {
		// Counted before the fix changes moving, so the time since the last step is charged under
		// the previous fix's speed.
		countTime(now);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setSpeed(speed);
		fix.setTime(fixTime);
		fix.setAccuracy(accuracy);
		lastFix = fix;
		this.accuracy = accuracy;
		currentLat = latitude;
		currentLon = longitude;
		GpsPoint point = new GpsPoint();
		point.setTime(now);
		point.setTimestamp(fixTime);
		point.setLatitude(latitude);
		point.setLongitude(longitude);
		point.setSpeed(speed);
		lastPacket = point;
		// Speed is in m/s, times 3.6 for km/h: 1.5 m/s is 5.4 km/h and moving, 1.3 m/s is 4.68
		// km/h and standing; an invalid position always counts as standing.
		moving = isPositionValid() && speed * 3.6 >= MOVE_SPEED_KMH;
		if (moving && mode == GpsMode.active) {
			// Top speed only grows, and only in mode active.
			maxSpeed = Math.max(maxSpeed, speed * 3.6);
		}
		// Only the first fix sets it here; calcMove moves it on afterwards.
		if (prevFixTime == null) {
			prevFixTime = new Date(fixTime);
		}
		onPositionUpdate(speed, latitude, longitude, fixTime, accuracy);
	}

	/**
	 * Adds the way from the previous valid fix to this one, after processFix: to the trip when
	 * moving, to idleDistance when standing. Distance counts only in mode active.
	 */
	protected void calcMove(long prevTime, long time, double latitude, double longitude, double currentCost) {
		if (isPositionValid()) {
			// Distance needs an earlier valid point, a strictly later time and mode active; a
			// repeated or out-of-order timestamp adds nothing.
			if (hasPrevPoint && time > prevTime && mode == GpsMode.active) {
				double step = distance(prevLat, prevLon, latitude, longitude);
				if (moving) {
					tripDistance += step;
					allDistance += step;
					// Example: allDistance 3.2 km with a 1.0 km offset gives 2.2 km charged; below
					// 1.0 km it stays 0.
					distance = Math.max(0.0, allDistance - distanceOffset);
				} else {
					idleDistance += step;
				}
			}
			// The previous point moves on every valid fix, in any mode, so the way covered during
			// a pause is not added when the trip resumes.
			prevLat = latitude;
			prevLon = longitude;
			hasPrevPoint = true;
		}
		// Updated even for an invalid fix.
		prevFixTime = new Date(time);
	}

	/** Great-circle distance in km. */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula on a sphere; one degree of latitude gives about 111.19 km (6371 × π /
		// 180).
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public GpsMode getMode() {
		return mode;
	}

	/** The time up to now is counted in the old mode. */
	public void setMode(GpsMode mode) {
		// Takes calculator.lock alone, not calcLock.
		synchronized (calculator.lock) {
			resetCurrentTime();
			countTime(getCurrentTime().getTime());
			this.mode = mode;
		}
		logInfo("mode=" + mode);
	}

	public boolean isInTrip() {
		return mode != GpsMode.none;
	}

	public GpsSignal getGpsSignal() {
		return isPositionValid() ? GpsSignal.GoodSignal : GpsSignal.BadSignal;
	}

	/**
	 * The trip's price from its segments, rounded as final once the meter is stopped
	 * (isFinalState). Without a tariff it is the cost last set.
	 */
	public BigDecimal getCost() {
		return calculator.getTariffConfig() == null ? cost : calculator.calculateCost(isFinalState());
	}

	public void setCost(BigDecimal cost) {
		this.cost = cost;
	}

	/** The amount to pay: the cost less the order's prepay. */
	public BigDecimal getFullCost() {
		return applyPrepay(getCost());
	}

	/** The tariff's currency code, null without a tariff. */
	public String getCurrencyCode() {
		return getTariff() == null ? null : getTariff().getCurrency();
	}

	/** The tariff conditions' tariff now in use; TripTracker.NO_TARIFF (id -1) when none. */
	public Tariff2 getActiveTariff() {
		return calculator.getActiveTarificator();
	}

	public Tariff getTariff() {
		return calculator.getTariffConfig();
	}

	/** A new tariff starts a new segment; null clears it. */
	public void setTariff(Tariff tariff) {
		synchronized (calculator.lock) {
			calculator.setTariffConfig(tariff);
		}
	}

	/** The tariff as text, as Tariff.parse reads it back. */
	public String getSerializedTariff() {
		return Tariff.serialize(getTariff());
	}

	/** The calculator, which holds the trip's segments and their totals. */
	public TripTracker getTripTracker() {
		return calculator;
	}

	/** Clears the last trip: its segments, the segment counters and the cost. */
	public void resetCounters() {
		// Only the segment counters and the cost are cleared; trip totals such as tripDistance,
		// idleDistance, totalTime and standTime, and distanceOffset, keep their values.
		synchronized (calculator.lock) {
			calculator.clearTrips();
			onTripStarted();
			cost = BigDecimal.ZERO;
		}
	}

	/** Counts the whole trip time as stand time. */
	protected void applyMinimum(long time) {
		// standTime never decreases here: a standTime of 120000 with time 90000 stays 120000, and
		// with time 150000 it becomes 150000.
		standTime = Math.max(standTime, time);
	}

	public TripSummary buildSummary(Tariff tariff, Date start, Date end) {
		// tariff is dereferenced for name and index, so it must not be null; the cost and full
		// cost are computed at this call.
		return new TripSummary(getCost(), calculator.getTotalChargedDistance(), calculator.getTotalDistance(),
				calculator.getTotalIdleTime(), calculator.getTotalDuration(), start, end, orderNumber,
				calculator.getTotalFreeStanding(), TripInfo.serializeList(calculator.getTrips()), getFixedSum(),
				getFullCost(), tariff.name, tariff.index, calculator.getTotalMoveTime());
	}

	protected void notifyGpsStatus() {
		onRefresh();
	}

	public Location getLastFix() {
		return lastFix;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public GpsPoint getLastPoint() {
		return lastPacket;
	}

	public Date getDate() {
		return getCurrentTime();
	}

	/** The order of the segment that starts. */
	public int getNextTripId() {
		return orderNumber;
	}

	/**
	 * The current route number, which a segment keeps and a condition's bonus asks for. Nothing in
	 * the app counts routes, so a trip stays on route 0.
	 */
	public int getRouteNumber() {
		return 0;
	}

	/** A new segment starts: its counters start from zero. */
	protected void onTripStarted() {
		// distanceOffset and the trip-wide totals are kept, so a new segment still deducts the
		// same free km.
		distance = 0.0;
		allDistance = 0.0;
		maxSpeed = 0.0;
		idleTime = 0L;
		tripTime = 0L;
		freeStanding = 0L;
		moveTime = 0L;
	}

	protected void onTariffCalculated() {
	}

	/** Km of each segment that its tariff does not charge (freeDistance). */
	public void setDistanceOffset(double distanceOffset) {
		this.distanceOffset = distanceOffset;
		// Recomputed at once, so the charged distance reflects the new offset before the next fix:
		// 3.2 km with an offset of 4.0 gives 0.
		distance = Math.max(0.0, allDistance - distanceOffset);
	}

	public boolean isTariffChanged() {
		return tariffChanged;
	}

	public void setTariffChanged(boolean tariffChanged) {
		this.tariffChanged = tariffChanged;
	}

	public boolean isLogEnabled() {
		// Trip logging is on in active and pause, off in mode none.
		return isInTrip();
	}

	public void log(String text) {
		logTripInfo(text);
	}

	public void debug(String text) {
		logTripInfo(text);
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		// Set as given, without the offset; the next moving fix recomputes it from allDistance.
		this.distance = distance;
	}

	public double getAllDistance() {
		return allDistance;
	}

	public void setAllDistance(double allDistance) {
		this.allDistance = allDistance;
	}

	public long getIdleTime() {
		return idleTime;
	}

	public void setIdleTime(long idleTime) {
		this.idleTime = idleTime;
	}

	public long getTripTime() {
		return tripTime;
	}

	public void setTripTime(long tripTime) {
		this.tripTime = tripTime;
	}

	public long getFreeStanding() {
		return freeStanding;
	}

	public void setFreeStanding(long freeStanding) {
		this.freeStanding = freeStanding;
	}

	public long getMoveTime() {
		return moveTime;
	}

	public void setMoveTime(long moveTime) {
		this.moveTime = moveTime;
	}

	public long getStandTime() {
		return standTime;
	}

	public void setStandTime(long standTime) {
		this.standTime = standTime;
	}
}
