package rhen.taxiandroid.packet;

/**
 * The reply to a regular inspection: SimpleResponse's message and success flag, plus a label.
 */
public class RegularOsmotrResponse extends SimpleResponse 
{
    
    public String toString() 
    {
        return "PacketRegularOsmotrResponse [message=" + message
                + ", successful=" + successful + "]";
    }
}
