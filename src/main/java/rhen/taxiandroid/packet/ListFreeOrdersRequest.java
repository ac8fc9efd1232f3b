/*
 * Asks for free orders for one sid; it adds only a label to SidPacket.
 */
package rhen.taxiandroid.packet;

public class ListFreeOrdersRequest extends SidPacket 
{
    public String toString() 
    {
        return "PacketListFreeOrdersRequest [stoyanId=" + sid + "]";
    }
    
}
