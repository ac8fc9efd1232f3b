/*
 * The reply to the check request: SimpleResponse's message and success flag, plus a label.
 */
package rhen.taxiandroid.packet;

public class EkipCheckOnStoyanResponse extends SimpleResponse 
{
    
    public String toString() 
    {
        return "PacketEkipCheckOnStoyanResponse [message=" + message
                + ", successful=" + successful + "]";
    }
}
