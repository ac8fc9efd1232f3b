/*
 * Response to a take-reserved-order request that only adds a toString over the inherited message
 * and success flag.
 */
package rhen.taxiandroid.packet;

public class PacketTakeReservOrderResponse extends SimpleResponse {

	@Override
	public String toString() {
		return "PacketTakeReservOrderResponse [message=" + message + ", successful=" + successful + "]";
	}
	
}
