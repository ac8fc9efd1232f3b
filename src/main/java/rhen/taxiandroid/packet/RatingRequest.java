/*
 * Carries a rating for an order: orderId, clientId and rating under the keys ORDERID, CLIENTID and
 * RATING, all 0 until set or loaded. Only orderId and rating have setters, so clientId stays 0
 * unless loadFields reads another value.
 */
package rhen.taxiandroid.packet;

public class RatingRequest extends UniversalPacket {
	private int orderId;
	private int clientId;
	private int rating;

	public RatingRequest() {
		this.orderId = 0;
		this.clientId = 0;
		this.rating = 0;
     }

	@Override
	protected void loadFields(PreferenceStore prefs) {
		orderId = prefs.getInt("ORDERID", 0);
		clientId = prefs.getInt("CLIENTID", 0);
		rating = prefs.getInt("RATING", 0);
	}

	@Override
	protected void saveFields(PreferenceStore prefs) {
		prefs.putInt("ORDERID", orderId);
		prefs.putInt("CLIENTID", clientId);
		prefs.putInt("RATING", rating);
	}

 
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	@Override
	public String toString() {
		return "PacketRatingRequest [ orderID=" + orderId + ", clientID="+ clientId +", rating="+rating+"]";
	}
}
