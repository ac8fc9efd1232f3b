/*
 * Immutable set of values for one tariff condition, read through generated getters.
 */
package rhen.taxiandroid.gps.data.triplog.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;

/**
 * The generated constructor takes every field in declaration order, so reordering fields changes
 * its parameter order.
 */
@Getter
@AllArgsConstructor
public final class EmulTariffCond implements Serializable {

    private final int idx;
    private final EmulTarificator tarificator;
    private final int priority;
    private final double fromkm;
    private final double fromtime;
    private final int groupCost;
    private final int routeNum;
    private final EmulMapRayon maprayon;
    private final EmulTimeLimits timelimits;

}
