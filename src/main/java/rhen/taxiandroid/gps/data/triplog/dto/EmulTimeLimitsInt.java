/*
 * Immutable log copy of one interval; idx numbers it within its list, and from and to hold the
 * Date objects passed in.
 */
package rhen.taxiandroid.gps.data.triplog.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;
import java.util.Date;

/**
 * One time interval of a tariff condition, both ends inclusive.
 */
@Getter
@AllArgsConstructor
public final class EmulTimeLimitsInt implements Serializable {

    private final int idx;
    private final Date from;
    private final Date to;

}
