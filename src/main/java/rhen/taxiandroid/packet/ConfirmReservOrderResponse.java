/*
 * The reply to a reservation confirmation: SimpleResponse's message and success flag, plus a log
 * label.
 */
package rhen.taxiandroid.packet;

public class ConfirmReservOrderResponse extends SimpleResponse 
{
    public String toString() 
    {
        return "PacketConfirmReservOrderResponse [message=" + message
                + ", successful=" + successful + "]";
    }
    
}
