/*
 * Immutable serializable summary in which trips holds one CalcTripMInfo per segment. Lombok's
 * constructor takes the eight fields in declaration order, totals first and the segment list last.
 */
package rhen.taxiandroid.gps.data.triplog.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import rhen.taxiandroid.gps.data.triplog.CalcTripMInfo;

/**
 * The meter's sums at the end of a trip, with its segments. Distances in km, times in ms.
 */
@Getter
@AllArgsConstructor
public final class TripResult implements Serializable {

    private final BigDecimal totalCost;
    private final double totalDistance;
    private final long totalTime;
    private final long moveCost;
    private final long paidStandTime;
    private final BigDecimal tripSum;
    private final long moveTime;
    private final List<CalcTripMInfo> trips;

}
