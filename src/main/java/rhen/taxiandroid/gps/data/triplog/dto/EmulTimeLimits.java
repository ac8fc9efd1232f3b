/*
 * Immutable log holder for a condition's list of time intervals, built through Lombok's
 * one-argument constructor.
 */
package rhen.taxiandroid.gps.data.triplog.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;
import java.util.List;

/**
 * The time intervals of a tariff condition.
 */
@Getter
@AllArgsConstructor
public final class EmulTimeLimits implements Serializable {

    private final List<EmulTimeLimitsInt> intervals;

}
