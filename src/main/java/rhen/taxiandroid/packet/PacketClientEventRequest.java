/*
 * Packet carrying an event name and an order id. Loading falls back to an empty string and 0 when
 * a key is absent.
 */
package rhen.taxiandroid.packet;

public class PacketClientEventRequest extends UniversalPacket {

	/**
	 * Stays null until setEvent or loading runs; saveFields writes whatever it holds.
	 */
	private String event;
	private int orderid;

	protected void loadFields(PreferenceStore s) {
		event = s.getString("event", "");
		orderid = s.getInt("orderid", 0);
	}

	protected void saveFields(PreferenceStore s) {
		s.putString("event", event);
		s.putInt("orderid", orderid);
	}

	public PacketClientEventRequest() {
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getEvent() {
		return event;
	}

	public int getOrderId() {
		return orderid;
	}

	public void setOrderId(int orderId) {
		this.orderid = orderId;
	}

	@Override
	public String toString() {
		return "PacketClientEventRequest{" +
				"event='" + event + '\'' +
				", orderid=" + orderid +
				'}';
	}
}
