/*
 * The free-order list reply; storage comes from OrdersListPacket.
 */
package rhen.taxiandroid.packet;

public class ListFreeOrdersResponse extends OrdersListPacket 
{
    public String toString() 
    {
        return "PacketListFreeOrdersResponse [orders=" + orders + "]";
    }
    
}
