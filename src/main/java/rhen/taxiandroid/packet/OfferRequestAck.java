/*
 * Has no fields of its own; only toString is overridden.
 */
package rhen.taxiandroid.packet;

public class OfferRequestAck extends UniversalPacket {
	@Override
	public String toString() {
		return "PacketPredlagRequestAcc []";
	}

}
