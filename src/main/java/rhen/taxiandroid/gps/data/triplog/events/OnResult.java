/*
 * Trip event pairing a timestamp with a trip result; Jackson builds it from JSON whose type is
 * "result".
 */
package rhen.taxiandroid.gps.data.triplog.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import rhen.taxiandroid.gps.data.triplog.dto.TripResult;

/**
 * Ignoring unknown properties keeps the "type" tag and any extra keys from failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@RequiredArgsConstructor
public final class OnResult extends TripEvents {
    private final long ts;
    private final TripResult tripResult;
}
