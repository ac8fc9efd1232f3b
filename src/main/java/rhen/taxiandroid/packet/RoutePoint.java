/*
 * Plain holder of a vertex's index and coordinates, read through getters; the fields are
 * package-visible but only the constructor here sets them.
 */
package rhen.taxiandroid.packet;

/**
 * A numbered vertex of a Polygon: X is the longitude, Y the latitude.
 */
public class RoutePoint {
    int index;

    double x;

    double y;

    /**
     * Takes longitude before latitude, so swapping the arguments swaps X and Y.
     */
    public RoutePoint(int index, double longitude, double latitude) {
        super();
        this.index = index;
        this.x = longitude;
        this.y = latitude;
    }

    public int getIndex() {
        return index;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

}
