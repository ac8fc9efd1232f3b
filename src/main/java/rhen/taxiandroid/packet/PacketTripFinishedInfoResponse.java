/*
 * Response to the finished-trip report that only adds a toString over the inherited message and
 * success flag.
 */
package rhen.taxiandroid.packet;

public class PacketTripFinishedInfoResponse extends SimpleResponse {

	@Override
	public String toString() {
		return "PacketTripFinishedInfoResponse [message=" + message + ", successful=" + successful + "]";
	}
	
		
}
