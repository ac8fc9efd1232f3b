/*
 * Carries a text message from a given pozivnoy, with a forDisp flag, under the keys "m", "p" and
 * "d". With no constructor, message starts null, pozivnoy 0 and forDisp false until the setters
 * run, while loadFields passes -1 and true as its own defaults.
 */
package rhen.taxiandroid.packet;

public class MessageToServer extends UniversalPacket {
	String message;
	int pozivnoy;
	boolean forDisp;

	@Override
	protected void loadFields(PreferenceStore prefs) {
		message = prefs.getString("m", "PMS Error");
		pozivnoy = prefs.getInt("p", -1);
		forDisp = prefs.getBoolean("d", true);
	}

	@Override
	protected void saveFields(PreferenceStore prefs) {
		prefs.putString("m", this.message);
		prefs.putInt("p", this.pozivnoy);
		prefs.putBoolean("d", this.forDisp);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setForDisp(boolean forDisp) {
		this.forDisp = forDisp;
	}

	public void setPozivnoy(int pozivnoy) {
		this.pozivnoy = pozivnoy;
	}

	@Override
	public String toString() {
		return "PacketMessageToServer [forDisp=" + this.forDisp + ", message="
				+ this.message + ", pozivnoy=" + this.pozivnoy + "]";
	}

}
