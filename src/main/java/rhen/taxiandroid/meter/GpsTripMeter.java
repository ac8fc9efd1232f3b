/*
 * Runs the taximeter from Android GPS. The constructor subscribes to GPS fixes and satellite
 * status, and starts a one-second timer that drives the inherited tick(). Each fix that does not
 * come from a mock provider is logged as a JSON "TRIPTRIPTRIP" event and fed to processFix and
 * calcMove under calculator.lock. Valid fixes become pendingPacket, which sendPendingGps forwards
 * at the configured interval. startTrip, pauseTrip and finishTrip move GpsMode between none,
 * active and pause, logging an event record at each step. finishTrip also queues a trip summary
 * with TripSender, while running sums are saved to TaxSumDatabase and can be restored by
 * loadTripFromLog.
 */
package rhen.taxiandroid.meter;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.kotlin.KotlinModule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.packet.RoutePoint;
import rhen.taxiandroid.packet.Tariff;
import rhen.taxiandroid.packet.TariffCondition;
import rhen.taxiandroid.packet.TimeInterval;
import rhen.taxiandroid.packet.TripInfo;
import rhen.taxiandroid.packet.TripSummary;
import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.gps.GpsMeter;
import rhen.taxiandroid.gps.data.triplog.CalcTripMInfo;
import rhen.taxiandroid.gps.data.triplog.dto.EmulMapRayon;
import rhen.taxiandroid.gps.data.triplog.dto.EmulMapRayonPoint;
import rhen.taxiandroid.gps.data.triplog.dto.EmulTariff;
import rhen.taxiandroid.gps.data.triplog.dto.EmulTariffCond;
import rhen.taxiandroid.gps.data.triplog.dto.EmulTarificator;
import rhen.taxiandroid.gps.data.triplog.dto.EmulTimeLimits;
import rhen.taxiandroid.gps.data.triplog.dto.EmulTimeLimitsInt;
import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord;
import rhen.taxiandroid.gps.data.triplog.dto.TripResult;
import rhen.taxiandroid.gps.data.triplog.events.OnFinish;
import rhen.taxiandroid.gps.data.triplog.events.OnGpsCoord;
import rhen.taxiandroid.gps.data.triplog.events.OnPause;
import rhen.taxiandroid.gps.data.triplog.events.OnResult;
import rhen.taxiandroid.gps.data.triplog.events.OnResume;
import rhen.taxiandroid.gps.data.triplog.events.OnStart;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.ServerClock;
import rhen.taxiandroid.system.TaxSumDatabase;
import rhen.taxiandroid.system.TripSender;

public class GpsTripMeter extends GpsMeter implements
		GpsStatus.Listener, LocationListener {

	/**
	 * Must be a Session: the constructor and several methods cast it, so any other Context fails
	 * with ClassCastException.
	 */
	Context context;

	/**
	 * Set true by finishTrip and false by startTrip and pauseTrip, or directly through
	 * setTripEnded.
	 */
	private boolean tripEnded;
	/**
	 * Minimum gap in server-clock milliseconds before logTripState refreshes lastLogTime unless
	 * the call forces it.
	 */
	private int updateIntervalMs = 1000;
	private LocationManager locationManager;
	private TripSender tripSender;
	private TaxSumDatabase tripLog;
	
	/**
	 * startTrip replaces this timer because a cancelled java.util.Timer cannot take new tasks;
	 * finishTrip and stopGps cancel it.
	 */
	private Timer tripTimer;
	/**
	 * Calls tick() every 1000 ms from construction until stopGps cancels it and clears the
	 * reference.
	 */
	private Timer gpsTimer;

	/**
	 * A snapshot of ServerClock, not a running clock: getCurrentTime returns the same value until
	 * resetCurrentTime reads the clock again.
	 */
	private Date currentTime;
	private long lastLogTime = ServerClock.now().getTime();
	private boolean tripFinished = false;
	private Logger log = LoggerFactory.getLogger(this.getClass());
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * Volatile so a stopGps call from any thread sees the flag and the timers are cancelled only
	 * once.
	 */
	private volatile boolean stopped = false;
	/**
	 * This field and sumsSavedTime use the device wall clock, not ServerClock, because they only
	 * measure intervals between sends and saves.
	 */
	private long lastSendTime = System.currentTimeMillis();
	private long sumsSavedTime = System.currentTimeMillis();
	private String orderId;
	private AppSettings prefs;
	/**
	 * Recomputed only by updateEkipInPlace; isEkipInPlace returns the last computed value.
	 */
	private boolean ekipInPlace;

	public GpsTripMeter(Context context) {
		this.context = context;
		prefs = ((Session) this.context).getSettings();
		currentTime = ServerClock.now();
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		// Zero minimum time and distance request every fix the GPS provider produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,this);
		locationManager.addGpsStatusListener(this);
		tripSender = new TripSender(this.context);
		tripLog = new TaxSumDatabase(this.context); 
		this.tripEnded = false;

		runStartTime = getCurrentTime();
		tripTimer = new Timer();
		gpsTimer = new Timer();
		// The delay of 0 makes the first tick() run at once, on the timer thread rather than the
		// location callback thread.
		gpsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				tick();
			}
		}, 0, 1000);
		mapper.registerModule(new KotlinModule());
	}

	@Override
	public Date getCurrentTime() {
		if (currentTime == null) {
			resetCurrentTime();
		}
		return currentTime;
	}

	@Override
	protected void resetCurrentTime() {
		currentTime = ServerClock.now();
	}

	@Override
	protected void saveSumsIfDue() {
		if (getTimeSinceSumsSaved() > 5000) {
			tripLog.saveTaxSum(this);
			resetSumsSavedTime();
		}

	}

	@Override
	protected void sendPendingGps() {
		try {
			// An interval of 0 disables sending, because the inner check skips the send even once
			// the time has elapsed.
			if (getTimeSinceGpsSend() > prefs.getGpsSendInterval()) {
				if (prefs.getGpsSendInterval()!=0) {
					if (pendingPacket != null) {
						try {
							((Session) context).sendGpsPoint(pendingPacket);
						} finally {
							pendingPacket = null;
							resetGpsSendTime();
						}
					}
				}
			}
		} catch (Exception e) {
			log.info("GPSMeter error in send GPS", e.toString());
		}
	}

	@Override
	protected void logTripState(boolean forceLog) {
		// This check only refreshes lastLogTime; the record below is written on every call.
		if (getCurrentTime().getTime() - this.lastLogTime > this.updateIntervalMs
				|| forceLog) {
			this.lastLogTime = getCurrentTime().getTime();
		}

		try {

			// After finishTrip the full JSON result is written; otherwise a semicolon line gives
			// time, cost, total distance, idle time (twice), moveCost, paidStandTime, full cost
			// and moveTime.
			if (tripFinished) {
				OnResult result = buildTripResult();
				this.log.debug("TRIPTRIPTRIP "
						+ this.mapper.writeValueAsString(result));
			} else {
				this.log.debug(
						getCurrentTime().getTime()
						+ "  COST ;"
						+String.valueOf(calculator.calculateCost(isFinalState()))+";"
						+String.valueOf(calculator.getTotalDistance())+";"
						+String.valueOf(calculator.getTotalIdleTime())+";"
						+String.valueOf(calculator.getTotalIdleTime())+";"
						+String.valueOf(moveCost)+";"
						+String.valueOf(paidStandTime)+";"
						+getFullCost()+";"
						+String.valueOf(moveTime));
			}
		} catch (Exception e) {
			this.log.error(e.toString());
		}
	}

	/**
	 * Copies each calculator trip, in index order, into a CalcTripMInfo carrying the tariff id,
	 * then wraps the list with the current totals and cost.
	 */
	private OnResult buildTripResult() {
		List<CalcTripMInfo> tripInfoList = new ArrayList();
		for (int i = 0; i < calculator.getTrips().size(); i++) {
			TripInfo trip = calculator.getTrips().elementAt(i);
			tripInfoList.add(new CalcTripMInfo(trip.getOrderId(),
					trip.getCost(), trip.getAvgSpeed(),
					trip.getDistance(), trip.getMaxSpeed(), trip
							.getAllDistance(), trip.getIdleTime(),
					trip.getTripTime(), trip.getTariff().id,
					trip.getStart(), trip.getEnd(), trip
							.getFreeStanding(), trip.getStatus(), trip
							.getGroupCost(), trip.getRouteNumber(), 
							trip.getMoveTime()));
		}
		return new OnResult(
				getCurrentTime().getTime(),
				new TripResult(calculator.calculateCost(isFinalState()), calculator.getTotalDistance(), calculator.getTotalIdleTime(), moveCost, paidStandTime,
						getFullCost(), moveTime, tripInfoList));
	}

	@Override
	protected void onCalcStep() {
	}

	@Override
	public void startTrip(Date startTime) {
		tripFinished = false;
		resetCurrentTime();
		runStartTime = getCurrentTime();
		tripLog.clearTaxSums();
		((Session) this.context).notifyTaxStart();
		this.tripEnded = false;
		if (getMode() != GpsMeter.GpsMode.active) {

			if (getMode() == GpsMeter.GpsMode.none) {

				synchronized (this.calcLock) {

					// Logged before the counters are reset, so the record holds the last fix, the
					// tariff and the fixed sum as they stand at start.
					logTripStart();
					calcTime = 0L;
					standTime = 0L;
					paidStandTime = 0L;
					totalTime = 0L;
					moveCost = 0L;
					moveDistance = 0L;
					moveTime = 0L;
					this.tripStartTime = startTime;
					tripDistance = 0.0D;
					idleDistance = 0.0D;
					resetCounters();
					calculator.resetTrips();
					// The minimum fare for finishTrip comes from the active tariff's minPrice at
					// this moment.
					minCost = getActiveTariff().minPrice.doubleValue();
					notCalcWithoutGps = getTariff().isNotCalcWithoutGps();
				}
			}
			if (getMode() == GpsMeter.GpsMode.pause) {
				try {
					this.log.debug("TRIPTRIPTRIP "
							+ this.mapper.writeValueAsString(new OnResume(
									getCurrentTime().getTime())));
				} catch (JsonProcessingException e) {
					this.log.error(e.toString());
				}
			}
			setMode(GpsMeter.GpsMode.active);
			// Runs one calculation step at once instead of waiting up to a second for the timer.
			tick();
			// When taxometerAfterNMin is non-negative, flag 10 is sent once after taxometerAfterNMin seconds. The
			// task cancels its own timer, so the 36000000 ms period never repeats.
			if (this.prefs.getTaxometerAfterNMin() >= 0) {
				// Cancelling first stops a flag-10 task still pending from an earlier start.
				this.tripTimer.cancel();
				final Timer timer = new Timer();
				this.tripTimer = timer;
				this.tripTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						((Session) GpsTripMeter.this.context)
								.sendTerminalState((byte) 10);
						timer.cancel();
					}
				}, this.prefs.getTaxometerAfterNMin() * 1000, 36000000L);
			}
		}
	}

	private void logTripStart() {
		// The coordinate stays null when no fix has arrived yet; exceptions are only logged, so a
		// logging failure does not block the trip start.
		GpsCoord gpsCoordObj = null;
		try {

			if (getLastFix() != null) {
				gpsCoordObj = new GpsCoord(getLastFix().getLatitude(),
						getLastFix().getLongitude(), getLastFix().getSpeed(),
						getLastFix().getTime(), getAccuracy(), satelliteCount);
			}
			EmulTariff tariffObj = buildTariff();

			OnStart startTripRecord = new OnStart(
					getCurrentTime().getTime(), gpsCoordObj,
					tariffObj, getFixedSum());

			this.log.debug("TRIPTRIPTRIP "
					+ this.mapper.writeValueAsString(startTripRecord));
		} catch (Exception e) {
			this.log.error(e.toString());
		}
	}

	/**
	 * Mirrors the current tariff into the Emul DTOs written to the trip log. Each condition
	 * carries its type, its map area points and its time intervals. A null condition list yields
	 * an empty list.
	 */
	private EmulTariff buildTariff() {
		List<EmulTariffCond> conds = new ArrayList();
		if (getTariff().getConditions() != null) {
			for (TariffCondition condition : getTariff().getConditions()) {
				EmulTarificator tarificator = new EmulTarificator(
						condition.getType().id, condition.getType().title,
						condition.getType().distancePrice, condition.getType().waitPrice,
						condition.getType().boardingPrice, condition.getType().minPrice,
						condition.getType().fareNight, condition.getType().freeDistance,
						condition.getType().minTimeSec, condition.getType().group,
						condition.getType().displayText, condition.getType().coefficient,
						condition.getType().extraCharge, condition.getType().movePrice);
				List<EmulMapRayonPoint> points = new ArrayList();
				for (int i = 0; i < condition.getMapRayon().getPoints().size(); i++) {
					RoutePoint point = (RoutePoint) condition.getMapRayon().getPoints()
							.elementAt(i);
					EmulMapRayonPoint rayonPoint = new EmulMapRayonPoint(
							point.getIndex(), point.getY(), point.getX());
					points.add(rayonPoint);
				}
				EmulMapRayon rayon = new EmulMapRayon(points);
				List<EmulTimeLimitsInt> intervals = new ArrayList();
				for (int i = 0; i < condition.getTerm().getIntervals().size(); i++) {
					TimeInterval interval = condition.getTerm()
							.getIntervals().elementAt(i);
					EmulTimeLimitsInt timeInt = new EmulTimeLimitsInt(
							interval.getId(), interval.getFrom(), interval.getTo());
					intervals.add(timeInt);
				}
				EmulTimeLimits timeLimits = new EmulTimeLimits(intervals);
				EmulTariffCond tariffCond = new EmulTariffCond(
						condition.index, tarificator, condition.order,
						condition.amount, condition.step,
						condition.multiplier, condition.bonus, rayon, timeLimits);
				conds.add(tariffCond);
			}
		}
		return new EmulTariff(getTariff().index, getTariff().name,
				conds, getTariff().isFixSum(),
				getTariff().isStartSum(), getTariff().getCurrency(),
				getTariff().getBaseRound(), getTariff().getFinishRound(),
				getTariff().isNotCalcWithoutGps());
	}

	@Override
	public void finishTrip(Date finishDate) {
		tripLog.clearTaxSums();
		this.tripEnded = true;
		// A trip shorter than 0.1 distance units drops moving cost and distance, and falls back to
		// the minimum fare when the cost is below minCost and standing time is under the tariff's
		// minTimeSec.
		if ((isInTrip())&&(this.tripDistance < 0.1f)) {
			moveCost = 0L;
			moveDistance = 0L;
			this.calcTime = totalTime;
			long standTimeBefore = standTime;
			if ((currentCost < minCost)&&(standTime < getActiveTariff().minTimeSec*1000)) {
				applyMinimum(totalTime);
			}
			long paidStandBefore = paidStandTime;
			// Adds to paidStandTime whatever standing time applyMinimum added. For example,
			// standTime rising from 30000 to 60000 with paidStandTime 10000 gives 40000; without
			// applyMinimum the difference is zero.
			paidStandTime = standTime - standTimeBefore + paidStandBefore;

		}
		this.tripEndTime = finishDate;
		calculator.setLastTripTime(finishDate);
		setMode(GpsMeter.GpsMode.none);

		try {
			this.log.debug("TRIPTRIPTRIP " + this.mapper.writeValueAsString(new OnFinish(getCurrentTime().getTime())));
		} catch (JsonProcessingException e) {
			this.log.error(e.toString());
		}

		// Set before logTripState(true) so the forced record is the full OnResult, not the cost
		// line.
		tripFinished = true;
		logTripState(true);
		((Session) context).notifyTaxStop();
		sendTripInfoToServer();
		// Cancelling here stops a pending flag-10 task from firing after the trip ends.
		this.tripTimer.cancel();

	}

	@Override
	public void pauseTrip() {
		this.tripEnded = false;
		setMode(GpsMeter.GpsMode.pause);

		try {
			this.log.debug("TRIPTRIPTRIP " + this.mapper.writeValueAsString(new OnPause(getCurrentTime().getTime())));
		} catch (JsonProcessingException e) {
			this.log.error(e.toString());
		}

	}

	public void sendTripInfoToServer() {
		try {
			Tariff tariff = getTariff();
			if (tariff == null) {
				logError("sendTripInfoToServer: tariff is null");
			} else {
				// The summary uses tripStartTime and tripEndTime. A null tariff is only logged,
				// and nothing is queued.
				TripSummary trip = buildSummary(tariff, getStartTime(), getEndTime());
				getTripSender().addTrip(trip);
			}
		} catch (Exception e) {
			log.error(e.toString());
		}
	}

	public double getDistToOrder() {
		OrderRecord order = getSession().getClientState().getOrderRecord();
		double res = 0.0;
		// Returns 0 when there is no order, while in a trip, or when either order coordinate is
		// exactly 0.0; otherwise the distance() result is scaled by 1000.
		if ((order != null) && (! isInTrip())) {
			if (order.getLatitude() != 0.0 && order.getLongitude() != 0.0) {
				res = GpsMeter.distance(currentLat, currentLon, order.getLatitude(), order.getLongitude());
				res = res * 1000;
			}
		}
		log.debug(" gertDistToOrder: res=" + res + ", prefs.getLimDistEnableTax()=" + this.prefs.getLimDistEnableTax() + ", time=" + (order == null ? null : getRemainingTime()) + ", isEkipInPlace=" + this.ekipInPlace);
		return res;
	}

	public Time getRemainingTime() {
		OrderRecord order = getSession().getClientState().getOrderRecord();
		Time remainingTime = new Time(0L);
		// Order finish time plus waiting minutes at 60000 ms each, minus server time now. The
		// result is negative once that moment has passed, and the order must be non-null.
		remainingTime.setTime(order.getFinishOrderTime().getTime() + order.getWaiting() * 60000 - ServerClock.now().getTime());
		return remainingTime;
	}

	public void updateEkipInPlace() {
		// True when the limit is 0, which disables the check, or when not in a trip and within the
		// limit; for example, limit 200 and distance 150 gives true. In a trip with a nonzero
		// limit it is false.
		this.ekipInPlace = ((this.prefs.getLimDistEnableTax() == 0) || (!isInTrip() && (getDistToOrder() <= this.prefs.getLimDistEnableTax())));
	}

	/**
	 * Updates and the status listener are removed on every call, but the timers are cancelled only
	 * once, guarded by stopped.
	 */
	public void stopGps() {
		locationManager.removeUpdates(this);
		locationManager.removeGpsStatusListener(this);
		if (!this.stopped) {
			this.stopped = true;

			if (this.gpsTimer != null)
				this.gpsTimer.cancel();
			this.gpsTimer = null;
			this.tripTimer.cancel();
		}
	}

	@Override
	protected void onPositionUpdate(float speed, double latitude,
			double longitude, long time, int accuracy) {
		if (getMode() == GpsMeter.GpsMode.none) {

		}
	} 

	@Override
	public void onLocationChanged(Location location) {
		// Only locations that do not come from a mock provider are processed
		boolean isRealLocation = false;

		// From API 18 each Location carries its own mock flag; older versions fall back to the
		// global allow-mock setting, where "0" means mock locations are off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			isRealLocation = !location.isFromMockProvider();

		} else {
			String mockLocation = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
			isRealLocation = mockLocation.equals("0");
		}

		if (!isRealLocation) {
			return;
		}

		// Holding the calculator lock keeps fix processing and movement calculation from
		// interleaving with other users of that lock.
		synchronized (this.calculator.lock) {
			// The clock is refreshed once per fix, so logging and processFix share one server
			// timestamp.
			resetCurrentTime();
			Date currentTimeLoc = getCurrentTime();
			try {
				GpsCoord c = new GpsCoord(location.getLatitude(), location.getLongitude(), location.getSpeed(),
						location.getTime(), location.getAccuracy(), satelliteCount);
				OnGpsCoord coord = new OnGpsCoord(getCurrentTime().getTime(), c);
				this.log.debug("TRIPTRIPTRIP " + this.mapper.writeValueAsString(coord));
			} catch (Exception e) {
				this.log.error(e.toString());
			}

			processFix(location.getSpeed(), location.getLatitude(), location.getLongitude(), location.getTime(), (int)location.getAccuracy(), currentTimeLoc.getTime());

			// prevFixTime is read after processFix has run with this fix.
			calcMove(prevFixTime.getTime(), location.getTime(), location.getLatitude(),
					location.getLongitude(), currentCost);

			// Only fixes passing isPositionValid replace pendingPacket, so sendPendingGps forwards
			// the last good packet.
			if (isPositionValid()) {
				pendingPacket = lastPacket;
			}
		}
	}

	public long getTimeSinceGpsSend() {
		// Based on the wall clock, so a backwards clock change makes this negative and delays the
		// next send.
		return System.currentTimeMillis() - this.lastSendTime;
	}

	public void resetGpsSendTime() {
		this.lastSendTime = System.currentTimeMillis();
	}

	public long getTimeSinceSumsSaved() {
		return System.currentTimeMillis() - this.sumsSavedTime;
	}

	public void resetSumsSavedTime() {
		this.sumsSavedTime = System.currentTimeMillis();
	}

	@Override
	protected boolean isPositionValid() {
		boolean valid = false;
		try {
			if ((getAccuracy() <= 50) && (satelliteCount >= 3)) {
				valid = true;
			}
		}catch (Exception e) {
			this.log.error("IsPositionValid: ", e);
		}
		return valid;
	}

	@Override
	protected void logTripInfo(String text) {
		if (getMode() != GpsMeter.GpsMode.none) {
			this.log.debug("INFO " + text);
		}
	}

	@Override
	public void logInfo(String text) {
		this.log.debug("INFO " + text);
	}

	@Override
	protected void logError(String logString) {
		// Errors are written at info level.
		log.info(logString);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			this.log.debug("Started GPS");
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			this.log.debug("Sopped GPS");
			break;
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			this.log.debug("FirstFix GPS");
			break;
		// satelliteCount becomes the number of satellites actually used in the fix, not the number
		// visible; isPositionValid reads it.
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			GpsStatus gpsStatus = this.locationManager.getGpsStatus(null);
			int satsUsed = 0;
			for (GpsSatellite satellite : gpsStatus.getSatellites()) {
				if (satellite.usedInFix()) {
					satsUsed++;
				}
			}
			satelliteCount = satsUsed;
		}

		// Called for every status event, including those only logged above.
		notifyGpsStatus();
	}

	@Override
	protected boolean isFinalState() {
		// Sub-state 9 marks the final state used in cost calculation.
		return ((Session) context).getClientState().getSubState() == 9;
	}

	public void loadTripFromLog() {

		// Restores only in client sub-state 8 with no trip running. It switches straight to active
		// without startTrip, so counters come from the database and no OnStart is logged.
		if ((((Session) context).getClientState().getSubState() == 8) && (getMode() == GpsMode.none)) {
			this.log.debug("getTaxometrSum.");
			tripLog.restoreTaxSum(this);

			try {
				this.log.debug("LOGPREF_LOADTRIP {}{}", this.getCurrentTime(), " TimeStart: " + this.tripStartTime + ";" + "TimeFinish: " + this.tripEndTime + ";" + "OrderId: " + getOrderNumber() + ";" + "ActiveTariff: " + getActiveTariff() + ";" + "Distance: " + getDistance() + ";" + "StandTime: " + getStandTime() + ";" + "AllDistance: " + getAllDistance() + ";" + "TripTime: " + getTripTime() + ";" + "TimeMove: " + moveTime);
			} catch (Exception e) {
				this.log.error(e.toString());
			}

			// A restored record without a start time gets the current server time.
			if (tripStartTime == null) {
				tripStartTime = getCurrentTime();
			}
			runStartTime = getCurrentTime();
			setMode(GpsMeter.GpsMode.active);
		}
	}

	public void setEndTime(Date endTime) {
		this.tripEndTime = endTime;
	}

	public Date getEndTime() {
		return tripEndTime;
	}

	public void setStartTime(Date startTime) {
		this.tripStartTime = startTime;
	}

	public Date getStartTime() {
		return tripStartTime;
	}

	public void setFixedSum(BigDecimal fixedSum) {
		this.fixedSum = fixedSum;
	}

	@Override
	public BigDecimal getFixedSum() {
		return this.fixedSum;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setTripEnded(boolean tripEnded) {
		this.tripEnded = tripEnded;
	}

	@Override
	public int getSatelliteCount() {
		return this.satelliteCount;
	}

	public Session getSession() {
		return (Session) this.context;
	}

	public boolean isEkipInPlace() {
		return this.ekipInPlace;
	}

	@Override
	protected void onRefresh() {
	}

	public TripSender getTripSender() {
		return this.tripSender;
	}

	public TaxSumDatabase getTripLog() {
		return this.tripLog;
	}

	/**
	 * Divisor for turning a percentage into a fraction in applyPrepay.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	@Override
	protected BigDecimal applyPrepay(BigDecimal cost) {
		BigDecimal resCost = cost;
		Session session = getSession();
		OrderRecord order = session.getClientState().getOrderRecord();
		boolean hasFixedPrepay = order != null && order.getMaxCredit().compareTo(BigDecimal.ZERO) != 0;
		boolean hasPercentPrepay = order != null && order.getMaxCreditPercent().compareTo(BigDecimal.ZERO) != 0;
		BigDecimal roundStep = BigDecimal.ONE;
		if (getTariff() != null) {
			roundStep = getTariff().getFinishRound();
		}
		if ((order != null) && ((hasFixedPrepay) || (hasPercentPrepay))) {
			BigDecimal prepaySum = null;
			if (hasPercentPrepay) {
				// divide without a scale needs an exact quotient; a non-terminating result throws
				// ArithmeticException.
				prepaySum = roundStep.multiply((resCost.multiply(order.getMaxCreditPercent())).divide(HUNDRED.multiply(roundStep)));

				if (hasFixedPrepay) {
					prepaySum = prepaySum.min(order.getMaxCredit());
				}
			} else {
				prepaySum = order.getMaxCredit();
			}
			if (resCost.compareTo(prepaySum) >= 0) {
				resCost = roundStep.multiply((resCost.subtract(prepaySum)).divide(roundStep, 0, RoundingMode.HALF_UP));
			} else {
				// A prepayment larger than the cost leaves nothing to pay, never a negative
				// amount.
				resCost = BigDecimal.ZERO;
			}
		}
		return resCost;
	}

	public AppSettings getPrefs() {
		return prefs;
	}

}
