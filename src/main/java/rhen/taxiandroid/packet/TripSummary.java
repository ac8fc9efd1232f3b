/*
 * Immutable summary of a trip, built from values that are already computed. Its only conversion is
 * at construction, where TripInfo.parseList turns the routes string into a vector of TripInfo;
 * serializeRoutes turns that vector back into text.
 */
package rhen.taxiandroid.packet;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

/**
 * Fixed snapshot of a trip. Cost, costFix and costTax are never null because null becomes zero.
 */
public class TripSummary {

    private final BigDecimal cost;

    private final double distance;

    private final double allDistance;

    private final long idleTime;

    private final Date start;

    private final Date end;

    private final int orderId;

    private final long freeStanding;

    private final long tripTime;

    /**
     * Kept as the raw string; nothing in this class parses it.
     */
    private final String tariffData;

    private final int groupCost;

    /**
     * Parsed once in the constructor. A null, empty or malformed routes string gives an empty or
     * partial vector and never an exception. getRoutes returns this vector itself, so final does
     * not stop callers from changing its contents.
     */
    private final Vector routes;

    private final long moveTime;

    private final BigDecimal costFix;

    private final BigDecimal costTax;

    public TripSummary(BigDecimal cost, double distance, double allDistance, long idleTime, long tripTime, Date start, Date end, int orderId, long freeStanding,
            String routes, BigDecimal costFix, BigDecimal costTax, String tariffData, int groupCost, long moveTime) {
        this.cost = cost == null ? BigDecimal.ZERO : cost;
        this.distance = distance;
        this.allDistance = allDistance;
        this.idleTime = idleTime;
        this.tripTime = tripTime;
        this.start = start;
        this.end = end;
        this.orderId = orderId;
        this.freeStanding = freeStanding;
        this.tariffData = tariffData;
        this.groupCost = groupCost;
        this.routes = TripInfo.parseList(routes);
        this.costFix = costFix == null ? BigDecimal.ZERO : costFix;
        this.costTax = costTax == null ? BigDecimal.ZERO : costTax;
        this.moveTime = moveTime;
    }

    public int getOrderId() {
        return orderId;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public double getDistance() {
        return distance;
    }

    public double getAllDistance() {
        return allDistance;
    }

    public long getIdleTime() {
        return idleTime;
    }

    public long getTripTime() {
        return tripTime;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public long getFreeStanding() {
        return freeStanding;
    }

    public Vector getRoutes() {
        return routes;
    }

    /**
     * Rebuilds the ":" and ";" text from the parsed vector, so fields that parseList defaulted
     * come out in their defaulted form, such as status -1 and group 1, and not as originally
     * given.
     */
    public String serializeRoutes() {
        return TripInfo.serializeList(routes);
    }

    public BigDecimal getCostFix() {
        return costFix;
    }

    public BigDecimal getCostTax() {
        return costTax;
    }

    public String getTariffData() {
        return tariffData;
    }

    public int getGroupCost() {
        return groupCost;
    }

    public long getMoveTime() {
        return moveTime;
    }

}
