/*
 * The credit reply: SimpleResponse's message and success flag, plus a label.
 */
package rhen.taxiandroid.packet;

public class CreditResponse extends SimpleResponse 
{
    
    public String toString() 
    {
        return "PacketCreditResponse [message=" + message
                + ", successful=" + successful + "]";
    }
    
}
