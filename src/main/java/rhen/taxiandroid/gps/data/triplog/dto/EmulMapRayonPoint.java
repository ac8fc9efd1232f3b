/*
 * Immutable log copy of one polygon vertex; idx gives its place among the area's points, and
 * Lombok generates the getters and constructor.
 */
package rhen.taxiandroid.gps.data.triplog.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.io.Serializable;

/**
 * A numbered vertex of an area polygon.
 */
@Getter
@AllArgsConstructor
public final class EmulMapRayonPoint implements Serializable {

    private final int idx;
    private final double lat;
    private final double lon;

}
