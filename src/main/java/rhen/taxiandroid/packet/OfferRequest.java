/*
 * Carries one order record together with a comment, a timeout and an action string. The
 * OrderRecord is created once in the constructor and loaded or saved in place at index 0; this
 * class never replaces it, so getOrderRecord returns the same object across loads. loadFields
 * passes "PREDLAG" as the default action.
 */
package rhen.taxiandroid.packet;

public class OfferRequest extends UniversalPacket {
	OrderRecord orderRecord;
	String comment;
	int timeOut;
	String action;

	public OfferRequest() {
		orderRecord = new OrderRecord();
	}

	@Override
	protected void loadFields(PreferenceStore prefs) {
		comment = prefs.getString("comment", "");
		timeOut = prefs.getInt("timeOut", 0);
		orderRecord.load(prefs, 0);
		action = prefs.getString("action", "PREDLAG");
	}

	@Override
	protected void saveFields(PreferenceStore prefs) {
		prefs.putString("comment", this.comment);
		prefs.putInt("timeOut", this.timeOut);
		orderRecord.save(prefs, 0);
		prefs.putString("action", this.action);
	}

	public OrderRecord getOrderRecord() {
		return orderRecord;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public String getAction() {
		return action;
	}

	@Override
	public String toString() {
		return "PacketPredlagRequest{" + "orderRecord=" + orderRecord
				+ ", comment='" + comment + '\'' + ", timeOut=" + timeOut
				+ ", action='" + action + '\'' + "}";
	}

}
