/*
 * Immutable serializable record of one priced segment for the trip log. Lombok generates a getter
 * per field and one constructor taking all sixteen values in field order, so callers must pass
 * them in exactly this order.
 */
package rhen.taxiandroid.gps.data.triplog;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Copy of one trip segment (a TripInfo) for the trip log. Distances in km, times in ms.
 */
@Getter
@AllArgsConstructor
public final class CalcTripMInfo implements Serializable {

    private final int orderId;
    private final BigDecimal cost;
    private final double avgSpeed;
    private final double distance;
    private final double maxSpeed;
    private final double allDistance;
    private final long idleTime;
    private final long tripTime;
    private final int tariffId;
    private final Date start;
    private final Date end;
    private final long freeStanding;
    private final int status;
    private final int groupCost;
    private final int routeNumber;
    private final long moveTime;

}
