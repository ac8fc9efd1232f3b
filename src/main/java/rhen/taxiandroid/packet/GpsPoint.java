/*
 * A GPS fix with time, position and speed, plus a separate timestamp, that reads and writes itself
 * as fixed binary fields. readFields and writeFields use the same order: long time, double
 * longitude, double latitude, float speed, which makes 28 bytes per point.
 */
package rhen.taxiandroid.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class GpsPoint {
    private long time;
    /**
     * Not part of the binary layout or of equality; only its setter fills it.
     */
    private long timestamp;
    private double longitude;
    private double latitude;
    private float speed;

    public GpsPoint() {
    }

    @Override
    public boolean equals(Object obj) {
        // Compares time, position and speed but not timestamp, so a point read back from the
        // stream equals the one that was written.
        if (!(obj instanceof GpsPoint))
            return false;
        GpsPoint other = (GpsPoint) obj;
        return this.time == other.time && this.longitude == other.longitude
                && this.latitude == other.latitude
                && this.speed == other.speed;
    }

    void readFields(DataInput in) throws IOException {
        // Values go into locals first, so an IOException partway through leaves this point
        // unchanged.
        long time = in.readLong();
        double longitude = in.readDouble();
        double latitude = in.readDouble();
        float speed = in.readFloat();

        this.time = time;
        this.longitude = longitude;
        this.latitude = latitude;
        this.speed = speed;

    }

    void writeFields(DataOutput out) throws IOException {
        out.writeLong(this.time);
        out.writeDouble(this.longitude);
        out.writeDouble(this.latitude);
        out.writeFloat(this.speed);
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public String toString() {
        return "GPSPointRecord [dt=" + time + ", latitude=" + latitude
                + ", longitude=" + longitude + ", speed=" + speed + "]";
    }
}
