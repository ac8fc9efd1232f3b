/*
 * Response to the version report that only adds a toString over the inherited message and success
 * flag.
 */
package rhen.taxiandroid.packet;

public class PacketVersionInfoResponse extends SimpleResponse {
	
	@Override
	public String toString() {
		return "PacketVersionInfoResponse [message=" + message + ", successful=" + successful + "]";
	}

	
}
