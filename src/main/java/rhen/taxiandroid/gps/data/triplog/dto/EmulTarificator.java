/*
 * Immutable log copy of one tariff's fares and limits. The all-arguments constructor takes the
 * fourteen fields in the order declared here, so a field added or moved changes every call that
 * builds it.
 */
package rhen.taxiandroid.gps.data.triplog.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Copy of a Tariff2 for the trip log, field for field in its constructor order.
 */
@Getter
@AllArgsConstructor
public final class EmulTarificator implements Serializable {

    private final int idx;
    private final String title;
    private final BigDecimal fareStart;
    private final BigDecimal fareKm;
    private final BigDecimal fareMin;
    private final BigDecimal fareWait;
    private final BigDecimal fareNight;
    private final BigDecimal fareExtra;
    private final int zone;
    private final int group;
    private final String code;
    private final BigDecimal coefficient;
    private final BigDecimal extraCharge;
    private final BigDecimal maxCharge;

}
