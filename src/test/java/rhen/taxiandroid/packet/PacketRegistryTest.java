/*
 * Checks the packet wire format. Packets written with write are read back one at a time from a
 * single stream by PacketRegistry.readPacket, and a packet of an unregistered type comes back as
 * PacketUnknown with its body skipped. A second test checks that CommonPrefs keeps
 * TAXOMETRSUMROUND2 through loadFields and saveFields.
 */
package rhen.taxiandroid.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import org.junit.Test;

public class PacketRegistryTest {

    @Test
    public void packetsReadBackAsWrittenAndUnknownTypesAreSkipped() throws IOException {
        PacketClientEventRequest event = new PacketClientEventRequest();
        event.setEvent("do_Exit");
        event.setOrderId(1234);
        ListGPSPointRequest points = new ListGPSPointRequest();
        GpsPoint point = new GpsPoint();
        point.setTime(1000L);
        point.setLongitude(30.5);
        point.setLatitude(59.9);
        point.setSpeed(12.5f);
        points.getGpsPoints().addElement(point);

        ByteArrayOutputStream unknown = new ByteArrayOutputStream();
        // A header of type 250 announcing 20 body bytes, followed by 20 filler bytes; readPacket
        // must skip exactly 20 for the next header to line up.
        new PacketHeader((byte) 250, 20).write(new DataOutputStream(unknown));
        unknown.write(new byte[20]);

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        event.write(out);
        out.write(unknown.toByteArray());
        points.write(out);
        // A small buffer hands skip() fewer bytes than asked, as a socket stream does.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(all.toByteArray()), 8));

        PacketClientEventRequest e = (PacketClientEventRequest) PacketRegistry.readPacket(in);
        assertEquals("do_Exit", e.getEvent());
        assertEquals(1234, e.getOrderId());
        Packet skipped = PacketRegistry.readPacket(in);
        // The type is read as a signed byte, so 250 comes back as 250 - 256 = -6.
        assertEquals(250 - 256, ((PacketUnknown) skipped).getSentPacketType());
        ListGPSPointRequest p = (ListGPSPointRequest) PacketRegistry.readPacket(in);
        assertEquals(1, p.getGpsPoints().size());
        // GpsPoint.equals compares the point that was written with the one read back.
        assertTrue(point.equals(p.getGpsPoints().elementAt(0)));
        // -1 means the stream is used up: all three packets were read with no bytes left over or
        // missing.
        assertEquals(-1, in.read());
    }

    /** The server's rounding step is loaded with its settings and saved again as it came. */
    @Test
    public void commonPrefsKeepTheirRounding() {
        PreferenceStore sent = new PreferenceStore();
        sent.putBigDecimal("TAXOMETRSUMROUND2", new BigDecimal(5));
        CommonPrefs prefs = new CommonPrefs();
        prefs.loadFields(sent);
        PreferenceStore saved = new PreferenceStore();
        prefs.saveFields(saved);
        assertEquals("5", saved.getString("TAXOMETRSUMROUND2", ""));
        // TAXOMETRSUMROUND was never put into sent and is saved as 1.
        assertEquals(1, saved.getInt("TAXOMETRSUMROUND", 0));
    }
}
