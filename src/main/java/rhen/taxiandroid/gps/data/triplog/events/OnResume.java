/*
 * Trip event that carries only a timestamp; Jackson builds it from JSON whose type is "resume".
 */
package rhen.taxiandroid.gps.data.triplog.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Ignoring unknown properties lets the visible "type" tag pass without a matching field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@RequiredArgsConstructor
public final class OnResume extends TripEvents {
    private final long ts;
}
