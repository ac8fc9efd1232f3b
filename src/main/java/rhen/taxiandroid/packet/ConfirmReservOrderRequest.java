package rhen.taxiandroid.packet;

/**
 * The orderIdx field inherited from CodeResponse is the only one the toString label shows.
 */
public class ConfirmReservOrderRequest extends CodeResponse
{
	public String toString() 
    {
        return "PacketConfirmReservOrderRequest [orderIdx=" + orderIdx +  "]";
    }
}
