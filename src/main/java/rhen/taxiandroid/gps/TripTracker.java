/*
 * Tracks a ride as a list of trip segments, each tied to the tariff active when the segment began.
 * The metering side feeds measurements into the last segment through updateLastTrip, which prices
 * that segment and then calls recalculateTarificator. recalculateTarificator walks the configured
 * conditions, picks the first one that matches, and when the tariff changes (or force is set)
 * closes the current segment and opens a new one. calculateCost merges segment costs by cost
 * group, applies minimum prices, start sums and step rounding to get the fare. tripMList,
 * activeTarificator and tariffConfig are shared by all methods. calculateTripCost needs
 * tariffConfig, so setTariffConfig must run before the first update.
 */
package rhen.taxiandroid.gps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import rhen.taxiandroid.packet.Polygon;
import rhen.taxiandroid.packet.Tariff;
import rhen.taxiandroid.packet.Tariff2;
import rhen.taxiandroid.packet.TariffCondition;
import rhen.taxiandroid.packet.TimeIntervalList;
import rhen.taxiandroid.packet.TripInfo;

public class TripTracker {
	/**
	 * Smallest rounding step. A configured rounding below 0.01 is raised to it.
	 */
	private static final BigDecimal minStep = new BigDecimal("0.01");
	private GpsMeter gpsMeter;
	/**
	 * Returned by getActiveTarificator whenever no tariff is active; its id is -1.
	 */
	public static final Tariff2 NO_TARIFF = new Tariff2(-1,
			"НЕ УКАЗАН",
			BigDecimal.ZERO,BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
			BigDecimal.ONE, BigDecimal.ZERO,0,0,"",BigDecimal.ONE,BigDecimal .ZERO, BigDecimal.ZERO);
	private final int flagVersion = 2;
	/**
	 * Segments in start order; the last one receives updates. The totals iterate a shallow clone,
	 * so a segment added meanwhile does not shift their indexes.
	 */
	protected Vector<TripInfo> tripMList = new Vector<TripInfo>();
	protected Tariff tariffConfig;
	protected Tariff2 activeTarificator = null;

	/**
	 * Held by recalculateTarificator only; other methods change the same fields without it.
	 */
	public final Object lock = new Object();

	public TripTracker(GpsMeter gpsMeter) {
		this.gpsMeter = gpsMeter;
	}

	public Vector<TripInfo> getTrips() {
		return tripMList;
	}

	/**
	 * A fresh list with no active tariff lets recalculateTarificator evaluate conditions
	 * regardless of GPS state. A match opens the first segment; with no match the list stays
	 * empty.
	 */
	public void resetTrips() {
		tripMList = new Vector<TripInfo>();
		gpsMeter.log("tripMList.clear");
		this.tripMList.clear();
		this.activeTarificator = null;
		recalculateTarificator(false);
	}

	public double getTotalDistance() {
		double result = 0.0;
		Vector tripMList = (Vector) this.tripMList.clone();
		for (int i = 0; i < tripMList.size(); i++) {
			result += ((TripInfo) tripMList.elementAt(i)).getAllDistance();
		}
		return result;
	}

	/**
	 * Adds up the per-segment averages rather than weighting them by time.
	 */
	public double getTotalAvgSpeed() {
		double result = 0.0;
		Vector tripMList = (Vector) this.tripMList.clone();
		for (int i = 0; i < tripMList.size(); i++) {
			result += ((TripInfo) tripMList.elementAt(i)).getAvgSpeed();
		}
		return result;

	}

	/**
	 * Uses getDistance, the charged part, where getTotalDistance uses getAllDistance.
	 */
	public double getTotalChargedDistance() {
		double result = 0.0;
		Vector tripMList = (Vector) this.tripMList.clone();
		for (int i = 0; i < tripMList.size(); i++) {
			result += ((TripInfo) tripMList.elementAt(i)).getDistance();
		}
		return result;

	}

	/**
	 * Adds up the per-segment maxima.
	 */
	public double getTotalMaxSpeed() {
		double result = 0.0;
		Vector tripMList = (Vector) this.tripMList.clone();
		for (int i = 0; i < tripMList.size(); i++) {
			result += ((TripInfo) tripMList.elementAt(i)).getMaxSpeed();
		}
		return result;

	}

	public long getTotalIdleTime() {
		long result = 0;
		Vector tripMList = (Vector) this.tripMList.clone();
		for (int i = 0; i < tripMList.size(); i++) {
			result += ((TripInfo) tripMList.elementAt(i)).getIdleTime();
		}
		return result;
	}

	public long getTotalMoveTime() {
		long result = 0;
		Vector tripMList = (Vector) this.tripMList.clone();
		for (int i = 0; i < tripMList.size(); i++) {
			result += ((TripInfo) tripMList.elementAt(i)).getMoveTime();
		}
		return result;
	}

	public long getTotalDuration() {
		long result = 0;
		Vector tripMList = (Vector) this.tripMList.clone();
		for (int i = 0; i < tripMList.size(); i++) {
			result += ((TripInfo) tripMList.elementAt(i)).getTripTime();
		}
		return result;
	}

	public long getTotalFreeStanding() {
		long result = 0;
		Vector tripMList = (Vector) this.tripMList.clone();
		for (int i = 0; i < tripMList.size(); i++) {
			result += ((TripInfo) tripMList.elementAt(i)).getFreeStanding();
		}
		return result;
	}

	public Vector<TripInfo> getTripList() {
		return tripMList;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when there are no segments.
	 */
	protected TripInfo getLastTrip() {
		return tripMList.elementAt(tripMList.size() - 1);
	}

	public Tariff2 getActiveTarificator() {
		return activeTarificator != null ? activeTarificator : NO_TARIFF;
	}

	/**
	 * Unlike resetTrips, leaves the active tariff in place.
	 */
	public void clearTrips() {
		tripMList.clear();
	}

	public Tariff getTariffConfig() {
		return tariffConfig;
	}

	/**
	 * Each group counts the larger of its summed cost and its minimum price, plus the start price,
	 * rounded to the tariff step.
	 */
	public BigDecimal calculateCost(boolean finishMode) {
		BigDecimal result;

		// Works on a snapshot, so segments appended during the calculation are ignored.
		Vector<TripInfo> cloneList = (Vector<TripInfo>) tripMList.clone();

		gpsMeter.log("calcallcost cloneList="+TripInfo.serializeList(cloneList));

		boolean onlyWaitingMode = true;
		CostSummary summary = new CostSummary();

		// The fixed sum is added once, as the base of both totals.
		if ((tariffConfig != null) && (tariffConfig.isStartSum())) {
			summary.setBase(gpsMeter.getFixedSum());
		}

		// Starts at 0, so the first segment adds its extraCharge unless its route number is 0.
		// Each later change of route number adds the new segment's extraCharge once.
		int prevRouteNumber = 0;
		for (int i = 0; i < cloneList.size(); i++) {
			TripInfo item = cloneList.elementAt(i);
			BigDecimal minPrice = item.getTariff().minPrice;
			// Segments under 10000 ms get no minimum price and do not count as travel.
			if (item.getTripTime() < 10000) {
				minPrice = BigDecimal.ZERO;
			} else {
				onlyWaitingMode = false;
			}
			BigDecimal extra = BigDecimal.ZERO;
			if (prevRouteNumber!=item.getRouteNumber()) {
				extra = item.getTariff().extraCharge;
			    prevRouteNumber =  item.getRouteNumber();
			}
			// Example: cost 70, coefficient 1.5 and extraCharge 20 give 20 + 105 = 125.
			BigDecimal calculatedCost = extra.add(item.getCost().multiply(item.getTariff().coefficient));
			summary.addItem(new CostItem(item.getGroupCost(), calculatedCost, minPrice));
		}
		// If every segment was under 10 s, the first positive minimum price is still charged once.
		if (onlyWaitingMode) {
			// только ожидание: учитываем плату за ожидание первой поездки, где она задана
			for (int i = 0; i < cloneList.size() && onlyWaitingMode; i++) {
				TripInfo item = cloneList.elementAt(i);
				if (item.getTariff().minPrice.compareTo(BigDecimal.ZERO) > 0) {
					summary.addItem(new CostItem(item
							.getGroupCost(), BigDecimal.ZERO, item
							.getTariff().minPrice));
					onlyWaitingMode = false;
				}
			}
		}

		// Steps never go below 0.01, and startStep is capped at finishStep.
		BigDecimal finishStep = tariffConfig == null ? minStep
				: tariffConfig.getFinishRound().max(minStep);
		BigDecimal startStep = tariffConfig == null ? minStep
				: tariffConfig.getBaseRound().max(minStep);
		startStep = startStep.min(finishStep);

		// Total with minimums, rounded half-up to finishStep. Example: 127.3 with step 5 gives
		// 25.46, which rounds to 25, so 125.
		result = summary.total(true).divide(finishStep, 0, RoundingMode.HALF_UP)
				.multiply(finishStep);
		// Outside finish mode the result uses the sum without minimum prices, rounded to
		// startStep. Example with both totals 44.6, finishStep 10 and startStep 1: the finish
		// result is 40 and startCost 45 rounds to 50; since 40 < 50 the floored 44 is returned
		// instead of 45.
		if (!finishMode) {
			BigDecimal startCost = summary.total(false);
			startCost = startCost.divide(startStep, 0, RoundingMode.HALF_UP).multiply(
					startStep);
			if (result.compareTo(startCost.divide(finishStep, 0, RoundingMode.HALF_UP)
					.multiply(finishStep)) < 0) {
				result = summary.total(false).divide(startStep, 0, RoundingMode.FLOOR)
						.multiply(startStep);
			} else {
				result = startCost;
			}
		}

		return result;
	}

	/**
	 * Closes the current segment at the given time; does nothing when there are no segments.
	 */
	public void setLastTripTime(Date now) {
		if (tripMList.size() > 0) {
				getLastTrip().setEnd(now);
				if (gpsMeter.isLogEnabled()) {
					gpsMeter.debug("fix activeTripMInfo="
							+ TripInfo.serialize(getLastTrip()));
				}
		}
	}

	/**
	 * A segment starts only when the tariff id changes or force is set; the condition's index and
	 * multiplier become its sign and cost group. A tariff kept without a condition keeps those of
	 * the last segment.
	 */
	private void setActiveTarificator(Tariff2 newTarif, TariffCondition tripCause,
			boolean force) {
		if ((activeTarificator == null)
				|| (newTarif.id != activeTarificator.id) || force) {
			if (gpsMeter.isLogEnabled()) {
				gpsMeter.debug("setActiveTarificator="
						+ Tariff2.serialize(newTarif));
			}
			activeTarificator = newTarif;

			// Without a condition the new segment copies the last segment's sign and group, so a
			// segment must already exist. Reaching here from recalculateTarificator needs force
			// and a kept tariff.
			if (tripCause != null)
				startTrip(newTarif, tripCause.index, tripCause.multiplier);
			else
				startTrip(newTarif, getLastTrip().getStatus(), getLastTrip().getGroupCost());
			// Raised on every switch, including a forced restart under the same tariff.
			gpsMeter.setTariffChanged(true);
		}
	}

	public void startTrip(Tariff2 newTarif, int tripSign, int groupCost) {
		// Falls back to the system clock when the meter has no time.
		Date now = gpsMeter.getDate();
		if (now == null) {
			now = java.util.Calendar.getInstance().getTime();
		}
		// The previous segment ends at the same instant the new one starts.
		setLastTripTime(now);

		TripInfo newTrip = new TripInfo(gpsMeter.getNextTripId(),
				BigDecimal.ZERO, 0.0, 0.0, 0L, 0L, newTarif,
				now, now, 0L, tripSign,
				groupCost, gpsMeter.getRouteNumber(), 0L);

		tripMList.add(newTrip);
		gpsMeter.onTripStarted();
		// Takes the free distance from activeTarificator, which setActiveTarificator sets to
		// newTarif before calling this.
		gpsMeter.setDistanceOffset(activeTarificator.freeDistance.doubleValue());

	}

	public void recalculateTarificator(boolean force) {

		synchronized (lock) {
			Tariff2 newTarif = null;
			if (gpsMeter.isLogEnabled()) {
				gpsMeter
						.debug("calculateActiveTarificator");
				gpsMeter
						.debug("calculateActiveTarificator this.activeTarificator ="
								+ Tariff2.serialize(activeTarificator));
				gpsMeter
						.debug("calculateActiveTarificator gpsMeter.IsPositionValid() ="
								+ gpsMeter.isPositionValid()
								+ ", gpsMeter.getLastPoint()="
								+ gpsMeter.getLastPoint());
			}

			// Conditions are evaluated only with a valid fix and a known point, or when no tariff
			// is active yet. Otherwise the current tariff is preset and the loop below is skipped.
			if ((gpsMeter.isPositionValid() && gpsMeter
					.getLastPoint() != null)
					|| (activeTarificator == null)) {

				if (gpsMeter.isLogEnabled()) {
					gpsMeter
							.debug("calculateActiveTarificator TariffCond ="
									+ TariffCondition.serializeList(tariffConfig
											.getConditions()));
				}
			} else {// текущую точку использовать в этом случае нельзя!
				gpsMeter
						.debug("calculateActiveTarificator no start ");
				newTarif = activeTarificator;
			}

			TariffCondition activeCondition = null;
			// Ends at the first match, because newTarif becomes non-null, so the order of the
			// conditions sets their priority.
			for (int i = 0; ((newTarif == null) && (tariffConfig != null)
					&& (i < tariffConfig.getConditions().size())); i++) { // Пока не выбрали нужный тариф
				TariffCondition item = tariffConfig.getConditions().get(
						i);
				// by marks a criterion the condition uses, check that it currently holds. A match
				// needs every used criterion to hold, so a condition using none of them matches
				// always.
				boolean byKM = false, byMM = false, byH = false, byS = false, byArea = false;
				boolean checkKM = false, checkMM = false, checkH = false, checkS = false, checkArea = false;
				if (gpsMeter.isLogEnabled()) {
					gpsMeter
							.debug("calculateActiveTarificator i =" + i);
				}
				// Strictly greater than amount. Never satisfied while no tariff is active, so such
				// conditions cannot be the first choice.
				if (item.amount > 0) {
					byKM = true; // по пробегу
					if ((activeTarificator != null)
							&& (getTotalDistance() > item.amount)) {
						if (gpsMeter.isLogEnabled()) {
							gpsMeter
									.debug("calculateActiveTarificator 1 ");
						}
						checkKM = true;
					}

				}
				if (item.step > 0) {
					byMM = true; // по длительности
					if ((activeTarificator != null)
							&& ((getTotalDuration() / 60000.0) > item.step)) {
						if (gpsMeter.isLogEnabled()) {
							gpsMeter
									.debug("calculateActiveTarificator 2 ");
						}
						checkMM = true;
					}
				}

				if ((item.getTerm() != null)
						&& (item.getTerm().getIntervals() != null)
						&& (item.getTerm().getIntervals().size() != 0)) {
					// по времени
					byH = true;
					if (gpsMeter.isLogEnabled()) {
						gpsMeter
								.debug("calculateActiveTarificator item.getTimelimits()= "
										+ TimeIntervalList.serialize((item.getTerm())));
					}
					// Checked against the meter's time, not the system clock.
					if (item.getTerm().contains(gpsMeter.getDate())) {
						if (gpsMeter.isLogEnabled()) {
							gpsMeter
									.debug("calculateActiveTarificator 5 ");
						}
						checkH = true;
					}
				}
				if ((item.getMapRayon() != null)

						&& (item.getMapRayon().getPoints() != null)
						&& (item.getMapRayon().getPoints().size() != 0)) {
					byArea = true; // по местоположению
					if (gpsMeter.isLogEnabled()) {
						gpsMeter
								.debug("calculateActiveTarificator  _lastPoint="
										+ gpsMeter.getLastPoint());
					}
					if ((gpsMeter.isPositionValid())
							&& (gpsMeter.getLastPoint() != null)) {
						if (gpsMeter.isLogEnabled()) {
							gpsMeter
									.debug("calculateActiveTarificator item.MapRayon()= "
											+ Polygon.encode(item.getMapRayon()));
						}
						// Takes longitude first, then latitude. Without a valid position this
						// criterion stays unmet.
						if (item.getMapRayon().containsPoint(
								gpsMeter.getLastPoint().getLongitude(),
								gpsMeter.getLastPoint().getLatitude())) {
							if (gpsMeter.isLogEnabled()) {
								gpsMeter
										.debug("calculateActiveTarificator 6 ");
							}
							checkArea = true;
						}

					}
				}
				if (item.bonus > 0) {
					byS = true;
					// Met once the meter's route number reaches bonus.
					if (gpsMeter.getRouteNumber() >= item.bonus) {
						if (gpsMeter.isLogEnabled()) {
							gpsMeter
									.debug("calculateActiveTarificator 7 ");
						}
						checkS = true;
					}
				}

				if ((byKM == checkKM) && (byMM == checkMM) && (byH == checkH)
						&& (byArea == checkArea) && (byS == checkS)) {
						newTarif = item.getType();
						activeCondition = item;
						if (gpsMeter.isLogEnabled()) {
							gpsMeter
									.debug("calculateActiveTarificator choosed "
											+ Tariff2.serialize(newTarif));
						}
				}
			}
			// A chosen or kept tariff may open a new segment. With no match the active tariff
			// becomes null, getActiveTarificator returns NO_TARIFF, and no segment is opened.
			if (newTarif != null) {
				setActiveTarificator(newTarif, activeCondition, force);
			} else {
				activeTarificator = newTarif;
				if (gpsMeter.isLogEnabled()) {
					gpsMeter
							.debug("calculateActiveTarificator NO ONE choosed!");
				}
			}
			// Called after every evaluation, whether or not the tariff changed.
			gpsMeter.onTariffCalculated();
		}
	}

	public void setTrips(Vector<TripInfo> tripMList) {
		// Uses the given Vector itself. An empty list leaves the active tariff unchanged.
		this.tripMList = tripMList;
		if (this.tripMList.size() > 0) {
			activeTarificator = this.tripMList
					.elementAt(this.tripMList.size() - 1).getTariff();
		}
	}

	/**
	 * Overwrites the last segment's metrics, reprices it, then re-evaluates the tariff, which may
	 * open a new segment. Needs at least one segment.
	 */
	public void updateLastTrip(double avgSpeed, double distance, double maxSpeed,
			double allDistance, long idleTime, long tripTime, long freeStanding, int tripSign,
			long moveTime) {
		TripInfo last = getLastTrip();
		// начисления, специфические для расчета дополнительной платы (например
		// посадка по-тарифу)
		// должны содержаться в только одной поездке
		last.setAvgSpeed(avgSpeed);
		last.setDistance(distance);
		last.setMaxSpeed(maxSpeed);
		last.setAllDistance(allDistance);
		last.setIdleTime(idleTime);
		last.setTripTime(tripTime);
		last.setFreeStanding(freeStanding);

		// Only the sole first segment gets the boarding price or fixed sum, so it is never counted
		// twice.
		boolean isStartTrip = tripMList.size() == 1;

		last.setMoveTime(moveTime);
		last.setCost(calculateTripCost(last, isStartTrip));

		recalculateTarificator(false);
	}

	// расчет - сколько должно быть накоплено к моменту окончания данной
	// поездки
	public BigDecimal calculateTripCost(TripInfo trip,
			boolean isStartTrip) {
		BigDecimal result;
		// Requires tariffConfig; with a fixed sum only the start segment carries
		// gpsMeter.getFixedSum().
		if (!tariffConfig.isFixSum()) {
			// Example: waitPrice 60 with idle 1800000 ms gives 30; movePrice 2 with move 300000 ms
			// gives 10; distancePrice 20 times distance 1.5 gives 30; total 70.00.
			double idleCost = trip.getTariff().waitPrice.doubleValue()
					* (trip.getIdleTime() / (60.0 * 60.0 * 1000.0));
			double moveTimeCost = trip.getTariff().movePrice.doubleValue()
					* (trip.getMoveTime() / (60.0 * 1000.0));
			double distanceCost = trip.getTariff().distancePrice.doubleValue()
					* trip.getDistance();
			// Built from the double sum, so the double's binary rounding is carried up to this
			// two-decimal half-up rounding.
			result = new BigDecimal(idleCost + distanceCost + moveTimeCost).setScale(2,
					RoundingMode.HALF_UP);
			if (isStartTrip) {
				// Added after rounding, so the boarding price is kept exact.
				result = result.add(trip.getTariff().boardingPrice);
			}
		} else {
			if (isStartTrip) {
				result = gpsMeter.getFixedSum();
			} else {
				result = BigDecimal.ZERO;
			}
		}
		return result;
	}

	/**
	 * Costs are merged per group; a group's minimum price is the largest seen, not summed.
	 */
	public class CostSummary {
		/**
		 * Counted in both totals, with or without minimums.
		 */
		private BigDecimal base = BigDecimal.ZERO;
		List<CostItem> items = new ArrayList<CostItem>();

		public void addItem(CostItem item) {
			CostItem find = null;
			for (CostItem i : items) {
				// Items are keyed by the integer cost group; the first item seen for a group
				// absorbs later ones.
				if (i.group == item.group) {
					find = i;
					break;
				}
			}
			if (find != null) {
				find.amount = find.amount.add(item.amount);
				find.minPrice = find.minPrice.max(item.minPrice);
			} else {
				items.add(item);
			}
		}

		/**
		 * With max true each group counts at least its minimum price; base is included either way.
		 */
		public BigDecimal total(boolean max) {
			BigDecimal result = base;
			for (CostItem i : items) {
				if (!max) {
					result = result.add(i.amount);
				} else {
					result = result.add(i.amount.max(i.minPrice));
				}
			}
			return result;
		}

		public void setBase(BigDecimal basePrice) {
			this.base = basePrice;
		}
	}

	/**
	 * One cost group's entry: group is the merge key, amount is summed, and minPrice is the floor
	 * that total(true) applies.
	 */
	public class CostItem {
		int group;
		BigDecimal amount, minPrice;

		public CostItem(int group, BigDecimal amount, BigDecimal minPrice) {
			this.group = group;
			this.amount = amount;
			this.minPrice = minPrice;
		}
	}

	public void setTariffConfig(Tariff tariff) {

		// очистить таксометр, если старый или новый тариф с фиксированной суммой
		if (tariffConfig != null && tariff != null) {
			try {
				// Switching from or to a fixed-sum config discards segments priced under the old
				// rules.
				if (tariffConfig.isFixSum() || tariff.isFixSum()) {
					tripMList.clear();
				}
			}
			catch (Exception e){
				tripMList.clear();
			}
		}
		this.tariffConfig = tariff;

		// Always resets the active tariff. A non-null config then re-evaluates the conditions and
		// may open a new segment; with null, no tariff stays active.
		this.activeTarificator = null;
		if (tariff != null) {
			recalculateTarificator(false);
		}
	}

	/**
	 * Replaces the config without clearing segments, resetting the active tariff or re-evaluating.
	 */
	public void setTariffConfigSilently(Tariff tariff) {
		this.tariffConfig = tariff;

	}
}
