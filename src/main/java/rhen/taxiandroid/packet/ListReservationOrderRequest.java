package rhen.taxiandroid.packet;

/**
 * Declares no fields; only its type and log label set it apart.
 */
public class ListReservationOrderRequest extends UniversalPacket 
{
    public String toString() 
    {
        return "PacketListReservationOrderRequest []";
    }
    
}
