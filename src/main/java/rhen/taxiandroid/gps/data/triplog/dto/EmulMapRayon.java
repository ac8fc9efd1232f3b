/*
 * Immutable log copy of one area polygon; Lombok generates the getter and the one-argument
 * constructor.
 */
package rhen.taxiandroid.gps.data.triplog.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;
import java.util.List;

/**
 * The area of a tariff condition, its vertices in polygon order.
 */
@Getter
@AllArgsConstructor
public final class EmulMapRayon implements Serializable {

    private final List<EmulMapRayonPoint> points;

}
