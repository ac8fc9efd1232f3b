/*
 * A SimpleResponse whose toString prints only a fixed label and none of its fields.
 */
package rhen.taxiandroid.packet;

public class RatingResponse extends SimpleResponse {
	@Override
	public String toString() {
		return "PacketRatingResponse";
	}

}
