/*
 * A SimpleResponse that adds nothing but a toString of its inherited fields.
 */
package rhen.taxiandroid.packet;

public class OfferResponseAck extends SimpleResponse {
	@Override
	public String toString() {
		return "PacketPredlagResponseAcc [message=" + message
				+ ", successful=" + successful + "]";
	}

}
