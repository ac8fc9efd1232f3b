package rhen.taxiandroid.packet;

/**
 * The history order list reply; storage comes from OrdersListPacket.
 */
public class ListHistoryOrderResponse extends OrdersListPacket 
{
    public String toString() 
    {
        return "PacketListHistoryOrderResponse [orders=" + orders + "]";
    }
    
}
