/*
 * The server's reply to a state change: SimpleResponse's message and success flag, plus a log
 * label.
 */
package rhen.taxiandroid.packet;

public class ClientStateChangedResponse extends SimpleResponse {
    
    public String toString() 
    {
        return "PacketClientStateChangedResponse [message=" + message
                + ", successful=" + successful + "]";
    }

}
