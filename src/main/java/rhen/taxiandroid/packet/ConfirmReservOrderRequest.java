package rhen.taxiandroid.packet;

/**
 * The code field inherited from CodeResponse carries the order index, as the toString label shows.
 */
public class ConfirmReservOrderRequest extends CodeResponse
{
	public String toString() 
    {
        return "PacketConfirmReservOrderRequest [orderIdx=" + code +  "]";
    }
}
