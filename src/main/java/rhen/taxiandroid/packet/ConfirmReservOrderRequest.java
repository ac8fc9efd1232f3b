package rhen.taxiandroid.packet;

/**
 * The orderIdx field inherited from OrderIdxPacket is the only one the toString label shows.
 */
public class ConfirmReservOrderRequest extends OrderIdxPacket
{
	public String toString() 
    {
        return "PacketConfirmReservOrderRequest [orderIdx=" + orderIdx +  "]";
    }
}
