/*
 * Carries a text message with a caption and a one-byte type under the short keys "t", "m" and "c".
 * The type is stored as an int and cast back to byte on load, so only the low 8 bits survive: a
 * stored 300 becomes 44.
 */
package rhen.taxiandroid.packet;

public class MessageToClient extends UniversalPacket {
	byte type;
	String message;
	String caption;

	public MessageToClient() {
		type = 0;
		message = "";
		caption = "";
	}

	@Override
	protected void loadFields(PreferenceStore prefs) {
		type = (byte) prefs.getInt("t", 0);
		message = prefs.getString("m", "PMN Ошибка");
		caption = prefs.getString("c", "");
	}

	@Override
	protected void saveFields(PreferenceStore prefs) {
		prefs.putInt("t", this.type);
		prefs.putString("m", this.message);
		prefs.putString("c", this.caption);
	}

	public String getMessage() {
		return this.message;
	}

	public byte getType() {
		return this.type;
	}

	public String getCaption() {
		return this.caption;
	}

	@Override
	public String toString() {
		return "PacketMessageToClient [caption=" + this.caption + ", message="
				+ this.message + ", type=" + this.type + "]";
	}

}
