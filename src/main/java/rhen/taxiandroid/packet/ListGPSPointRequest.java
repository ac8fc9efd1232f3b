package rhen.taxiandroid.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Unlike the store-based packets, this one streams its body directly. It writes an int count, then
 * each GpsPoint's own fields in list order, and readBody reads them back in the same order.
 */
public class ListGPSPointRequest extends AbstractSimplePacket 
{
    /**
     * Created lazily by getGpsPoints. toString prints this field directly, so it shows null until
     * the list is first accessed.
     */
    Vector gpsPoints;

    /**
     * {@inheritDoc}
     */
    protected void readBody(DataInput dis) 
    	throws IOException
    {
        int count = dis.readInt();
        // Cleared before reading, so the points from one stream replace any points held before.
        getGpsPoints().removeAllElements();
        for (int i = 0; i < count; i++)
        {
            GpsPoint gp = new GpsPoint();
            gp.readFields(dis);
            getGpsPoints().addElement(gp);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void writeBody(DataOutput dos)  
    	throws IOException
    {
        dos.writeInt(getGpsPoints().size());
        Enumeration enumeration = getGpsPoints().elements();
        while (enumeration.hasMoreElements())
        {
            // Every element must be a GpsPoint, or this cast throws ClassCastException.
            GpsPoint gp = (GpsPoint) enumeration.nextElement();
            gp.writeFields(dos);
        }
    }

    /**
     * Return gps points Vector object
     * 
     * @return Vector gpsPoints Vector object
     */
    public Vector getGpsPoints()
    {
        // Lazy creation means callers can add points to the returned list without a null check.
        if (gpsPoints == null)
            gpsPoints = new Vector();
        return gpsPoints;
    }
    
    /**
     * Return string of constant text and gps points field
     * of packet.
     */
    public String toString() 
    {
        return "PacketListGPSPointRequest [gpsPoints=" + gpsPoints + "]";
    }
}
