/*
 * Immutable serializable snapshot of a tariff's settings and conditions for the trip log. Lombok's
 * constructor takes all nine fields in declaration order, and the flags record the fixed-sum,
 * start-sum and notCalcWithoutGps settings.
 */
package rhen.taxiandroid.gps.data.triplog.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * Copy of a Tariff for the trip log, with its conditions.
 */
@Getter
@AllArgsConstructor
public final class EmulTariff implements Serializable {

    private final int idx;
    private final String name;
    private final List<EmulTariffCond> conds;
    private final boolean fixSum;
    private final boolean startSum;
    private final String currency;
    private final BigDecimal baseRound;
    private final BigDecimal finishRound;
    private final boolean notCalcWithoutGps;

}
