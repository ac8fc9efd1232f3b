/*
 * Trip event pairing a timestamp with one GPS coordinate; Jackson builds it from JSON whose type
 * is "gpscoord".
 */
package rhen.taxiandroid.gps.data.triplog.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord;

/**
 * Ignoring unknown properties keeps the "type" tag and any extra keys from failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@RequiredArgsConstructor
public final class OnGpsCoord extends TripEvents {
    private final long ts;
    private final GpsCoord coord;
}
