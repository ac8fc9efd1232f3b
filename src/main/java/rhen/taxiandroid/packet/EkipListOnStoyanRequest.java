/*
 * Asks for the list tied to one sid; it adds only a log label to SidPacket.
 */
package rhen.taxiandroid.packet;

public class EkipListOnStoyanRequest extends SidPacket {

	public String toString() 
    {
        return "PacketEkipListOnStoyanRequest [stoyanId=" + sid + "]";
    }
}
