package rhen.taxiandroid.packet;

/**
 * The reservation order list reply; storage comes from OrdersListPacket.
 */
public class ListReservationOrderResponse extends OrdersListPacket 
{
    public String toString() 
    {
        return "PacketListReservationOrderResponse [orders=" + orders + "]";
    }
    
}
