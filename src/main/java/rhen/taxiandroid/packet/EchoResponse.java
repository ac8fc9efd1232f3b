package rhen.taxiandroid.packet;

/**
 * An empty echo reply, bound to packet id 2 in PacketRegistry.
 */
public class EchoResponse extends AbstractSimplePacket {

	public String toString() 
    {
        return "PacketEchoResponse []";
    }
}
