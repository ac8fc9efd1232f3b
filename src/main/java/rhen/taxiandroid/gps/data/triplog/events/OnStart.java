/*
 * Trip event with a timestamp, a starting coordinate, a tariff and a fixed sum; Jackson builds it
 * from JSON whose type is "start".
 */
package rhen.taxiandroid.gps.data.triplog.events;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import rhen.taxiandroid.gps.data.triplog.dto.EmulTariff;
import rhen.taxiandroid.gps.data.triplog.dto.GpsCoord;

/**
 * Ignoring unknown properties lets the visible "type" tag pass without a matching field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@RequiredArgsConstructor
public final class OnStart extends TripEvents {
    private final long ts;
    private final GpsCoord coord;
    private final EmulTariff tariff;
    /**
     * BigDecimal keeps the sum's decimal digits exact.
     */
    private final BigDecimal fixedsum;
}
