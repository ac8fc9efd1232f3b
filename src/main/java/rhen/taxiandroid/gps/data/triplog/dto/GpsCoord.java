/*
 * Immutable serializable record of one fix; Lombok's constructor takes lat, lon, speed, time,
 * accuracy and satellites in that order.
 */
package rhen.taxiandroid.gps.data.triplog.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;

/**
 * One GPS fix as the trip log records it: position, speed in m/s, fix time in ms, accuracy in
 * metres and the satellites used in the fix.
 */
@Getter
@AllArgsConstructor
public final class GpsCoord implements Serializable {

    private final double lat;
    private final double lon;
    private final float speed;
    private final long time;
    private final float accuracy;
    private final int satellites;

}
