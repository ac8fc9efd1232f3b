/*
 * Mutable record of one trip's cost, distances, times, tariff and timestamps, with two persistence
 * forms. The text form writes fourteen ";"-separated fields per trip, embeds the tariff through
 * Tariff2.serialize, and joins trips with ":"; parseList reads it back. The store form (save and
 * load) uses "TRIPMINFO_*_" plus prefix keys and hands the tariff to Tariff2 under a derived
 * prefix. Status goes into the text form, but load always sets it to -1. avgSpeed and maxSpeed
 * appear in neither form.
 */
package rhen.taxiandroid.packet;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

public class TripInfo {

    /**
     * The constructor and setCost turn null into zero, so the serializers can call toPlainString
     * on this field without a check.
     */
    private BigDecimal cost = BigDecimal.ZERO;

    private double distance;

    private double allDistance;

    private long idleTime;

    private long tripTime;

    /**
     * avgSpeed and maxSpeed are set only through their setters; they are absent from the
     * constructor, the text form and the store form, so they are zero after parseList or load.
     */
    private double avgSpeed;

    private double maxSpeed;

    private int orderId;

    private Tariff2 tariff;

    private Date start;

    private Date end;

    private long freeStanding;

    /**
     * parseList uses -1 when this field is missing or not a number, and load always passes -1.
     */
    private int status;

    private int routeNumber;

    /**
     * Both parseList and load default this to 1 when the value is absent.
     */
    private int groupCost;

    private long moveTime;

    public TripInfo(int orderId, BigDecimal cost, double distance, double allDistance, long idleTime, long tripTime, Tariff2 tariff, Date start, Date end,
            long freeStanding, int status, int groupCost, int routeNumber, long moveTime) {
        this.orderId = orderId;
        this.cost = cost == null ? BigDecimal.ZERO : cost;
        this.distance = distance;
        this.allDistance = allDistance;
        this.idleTime = idleTime;
        this.tripTime = tripTime;
        this.tariff = tariff;
        this.start = start;
        this.end = end;
        this.freeStanding = freeStanding;
        this.status = status;
        this.groupCost = groupCost;
        this.routeNumber = routeNumber;
        this.moveTime = moveTime;
    }

    /**
     * Splits the text on ":" into trips and each trip on ";" into fields, indexed in the order
     * serializeList writes them. Fields 0 to 6 and 9 are required: a missing or malformed one ends
     * the whole parse, keeping trips already added, and the outer catch swallows the error. Fields
     * 7, 8 and 10 to 13 fall back one by one, so
     * "5;12.50;3.2;4.0;60;900;<tariff>;<start>;<end>;30" still yields a trip with status -1, group
     * 1, route 0 and move time 0.
     */
    public static Vector parseList(String routes) {
        Vector result = new Vector();
        try {
            String[] entries = CommonPrefs.splitString(routes, ":");
            // This check runs after the split, so a null argument ends in the outer catch. An
            // empty or one-character string returns an empty vector.
            if (routes.length() <= 1) {
                return result;
            }
            for (int i = 0; i < entries.length; i++) {
                String[] str = CommonPrefs.splitString(entries[i], ";");
                int id = Integer.parseInt(str[0]);
                BigDecimal cost = new BigDecimal(str[1]);
                double distance = Double.parseDouble(str[2]);
                double allDistance = Double.parseDouble(str[3]);
                long idleTime = Long.parseLong(str[4]);
                long tripTime = Long.parseLong(str[5]);
                Tariff2 tariff = Tariff2.parse(str[6]);
                Date tsStart = null;
                Date tsEnd = null;
                try {
                    tsStart = CommonPrefs.parseDateTime(str[7]);
                } catch (Exception eb) {
                }
                ;
                try {
                    tsEnd = CommonPrefs.parseDateTime(str[8]);
                } catch (Exception eb) {
                }
                ;
                long freeStanding = Long.parseLong(str[9]);
                int status = -1;
                try {
                    status = Integer.parseInt(str[10]);
                } catch (Exception ex) {

                }
                int group = 1;
                try {
                    group = Integer.parseInt(str[11]);
                } catch (Exception ex) {

                }
                int route = 0;
                try {
                    route = Integer.parseInt(str[12]);
                } catch (Exception ex) {

                }
                long moveTime = 0;
                try {
                    // The value is read as an int and then widened, so a number outside int range
                    // falls back to 0.
                    moveTime = Integer.parseInt(str[13]);
                } catch (Exception ex) {

                }
                result.addElement(
                        new TripInfo(id, cost, distance, allDistance, idleTime, tripTime, tariff, tsStart, tsEnd, freeStanding, status, group, route, moveTime));
            }
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Joins entries with ":" and adds no leading or trailing separator. A null or empty vector
     * gives the empty string, which parseList reads back as an empty vector. Each element is cast
     * to TripInfo, so any other element type throws ClassCastException.
     */
    public static String serializeList(Vector routes) {
        StringBuilder result = new StringBuilder();

        if (routes != null) {
            for (int i = 0; i < routes.size(); i++) {
                TripInfo route = (TripInfo) routes.elementAt(i);
                String entry = route.orderId + ";" + route.cost.toPlainString() + ";" + Double.toString(route.distance) + ";"
                        + Double.toString(route.allDistance) + ";" + Long.toString(route.idleTime) + ";" + Long.toString(route.tripTime) + ";"
                        + Tariff2.serialize(route.getTariff()) + ";" + CommonPrefs.formatDateTime(route.start) + ";" + CommonPrefs.formatDateTime(route.end) + ";"
                        + Long.toString(route.freeStanding) + ";" + Integer.toString(route.status) + ";" + Integer.toString(route.groupCost) + ";"
                        + Integer.toString(route.routeNumber) + ";" + Long.toString(route.moveTime);

                if (result.length() == 0) {
                    result.append(entry);
                } else {
                    result.append(":" + entry);
                }
            }
        }
        return result.toString();
    }

    /**
     * Uses the same fourteen-field layout as one entry of serializeList; parseList reads this
     * output as a list holding one trip.
     */
    public static String serialize(TripInfo route) {
        StringBuilder result = new StringBuilder();

        if (route != null) {
            result.append(route.orderId + ";" + route.cost.toPlainString() + ";" + Double.toString(route.distance) + ";" + Double.toString(route.allDistance)
                    + ";" + Long.toString(route.idleTime) + ";" + Long.toString(route.tripTime) + ";" + Tariff2.serialize(route.getTariff()) + ";"
                    + CommonPrefs.formatDateTime(route.start) + ";" + CommonPrefs.formatDateTime(route.end) + ";" + Long.toString(route.freeStanding) + ";"
                    + Integer.toString(route.status) + ";" + Integer.toString(route.groupCost) + ";" + Integer.toString(route.routeNumber) + ";"
                    + Long.toString(route.moveTime));
        }
        return result.toString();
    }

    public Tariff2 getTariff() {
        return tariff;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost == null ? BigDecimal.ZERO : cost;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    public void setAllDistance(double allDistance) {
        this.allDistance = allDistance;
    }

    public void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
    }

    public long getIdleTime() {
        return idleTime;
    }

    public void setTripTime(long tripTime) {
        this.tripTime = tripTime;
    }

    public long getTripTime() {
        return tripTime;
    }

    public void setFreeStanding(long freeStanding) {
        this.freeStanding = freeStanding;
    }

    public double getAllDistance() {
        return allDistance;
    }

    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public int getOrderId() {
        return orderId;
    }

    public BigDecimal getCost() {
        return cost;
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

    public int getStatus() {
        return status;
    }

    public int getGroupCost() {
        return groupCost;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public long getMoveTime() {
        return moveTime;
    }

    public void setMoveTime(long moveTime) {
        this.moveTime = moveTime;
    }

    /**
     * Reads the values written by save. Idle, trip, free-standing and move times come back through
     * getInt, so they only cover int range. Missing start or end dates default to the current time
     * and groupCost defaults to 1, while status is always -1. The tariff loads from
     * "TRIPMINFO_TFC_" plus prefix and is null if that load fails. Any other exception leaves
     * result null.
     */
    public static TripInfo load(PreferenceStore sets, String prefix) {
        TripInfo result = null;
        try {

            int orderId = sets.getInt("TRIPMINFO_ORDERID_" + prefix, 0);
            BigDecimal cost = sets.getBigDecimal("TRIPMINFO_COST_" + prefix, BigDecimal.ZERO);
            double dist = sets.getDouble("TRIPMINFO_DIST_" + prefix, 0);
            double alldist = sets.getDouble("TRIPMINFO_ALLDIST_" + prefix, 0);
            long idle = sets.getInt("TRIPMINFO_IDLE_" + prefix, 0);
            long tripTime = sets.getInt("TRIPMINFO_TIMETRIP_" + prefix, 0);
            Date start = sets.getDate("TRIPMINFO_START_" + prefix, new Date());
            Date end = sets.getDate("TRIPMINFO_END_" + prefix, new Date());
            long freeStand = sets.getInt("TRIPMINFO_FREESTAND_" + prefix, 0);
            Tariff2 tariff = Tariff2.load(sets, "TRIPMINFO_TFC_" + prefix);
            int groupcost = sets.getInt("TRIPMINFO_GROUPCOST_" + prefix, 1);
            int routenum = sets.getInt("TRIPMINFO_ROUTENUM_" + prefix, 0);
            long movetime = sets.getInt("TRIPMINFO_TIMEMOVE_" + prefix, 0);
            result = new TripInfo(orderId, cost, dist, alldist, idle, tripTime, tariff, start, end, freeStand, -1, groupcost, routenum, movetime);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The long times are cast to int before they are stored, so larger values wrap; for example,
     * 3,000,000,000 is stored as -1,294,967,296. Status, avgSpeed and maxSpeed are not written. A
     * null trip throws at the first getter before anything is put, and the catch swallows that.
     */
    public static void save(PreferenceStore sets, String prefix, TripInfo trip) {

        try {

            sets.putInt("TRIPMINFO_ORDERID_" + prefix, trip.getOrderId());

            sets.putBigDecimal("TRIPMINFO_COST_" + prefix, trip.getCost());

            sets.putDouble("TRIPMINFO_DIST_" + prefix, trip.getDistance());

            sets.putDouble("TRIPMINFO_ALLDIST_" + prefix, trip.getAllDistance());

            sets.putInt("TRIPMINFO_IDLE_" + prefix, (int) trip.getIdleTime());

            sets.putInt("TRIPMINFO_TIMETRIP_" + prefix, (int) trip.getTripTime());

            Tariff2.save(sets, "TRIPMINFO_TFC_" + prefix, trip.getTariff());

            sets.putDate("TRIPMINFO_START_" + prefix, trip.getStart());

            sets.putDate("TRIPMINFO_END_" + prefix, trip.getEnd());

            sets.putInt("TRIPMINFO_FREESTAND_" + prefix, (int) trip.getFreeStanding());

            sets.putInt("TRIPMINFO_GROUPCOST_" + prefix, trip.getGroupCost());

            sets.putInt("TRIPMINFO_ROUTENUM_" + prefix, trip.getRouteNumber());

            sets.putInt("TRIPMINFO_TIMEMOVE_" + prefix, (int) trip.getMoveTime());

        } catch (Exception e) {
        }

    }

}
