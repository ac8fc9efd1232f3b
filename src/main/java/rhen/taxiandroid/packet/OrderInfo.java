/*
 * Wraps a single OrderRecord, created with the packet and loaded or saved in place at index 0;
 * getOrderRecord returns that same object.
 */
package rhen.taxiandroid.packet;

public class OrderInfo extends UniversalPacket {
	OrderRecord orderRecord = new OrderRecord();

	@Override
	protected void loadFields(PreferenceStore prefs) {
		orderRecord.load(prefs, 0);
	}

	@Override
	protected void saveFields(PreferenceStore prefs) {
		orderRecord.save(prefs, 0);
	}

	public OrderRecord getOrderRecord() {
		return orderRecord;
	}

	@Override
	public String toString() {
		return "PacketOrderInfo{orderRecord=" + orderRecord + "}";
	}

}
