/*
 * The reply to the finishing request: SimpleResponse's message and success flag, plus a label.
 */
package rhen.taxiandroid.packet;

public class FinishOsmotrResponse extends SimpleResponse 
{
    
    public String toString() 
    {
        return "PacketFinishOsmotrResponse [message=" + message
                + ", successful=" + successful + "]";
    }
}
