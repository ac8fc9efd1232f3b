/*
 * An empty echo request, bound to packet id 1 in PacketRegistry.
 */
package rhen.taxiandroid.packet;

public class EchoRequest extends AbstractSimplePacket {

	public String toString() 
    {
        return "PacketEchoRequest []";
    }
}
