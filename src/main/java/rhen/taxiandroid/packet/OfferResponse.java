/*
 * Extends CodeResponse with an accepted flag under the key "ac". Each method calls super first, so
 * the inherited fields are loaded and saved before the flag.
 */
package rhen.taxiandroid.packet;

public class OfferResponse extends CodeResponse {
	boolean accepted;

	@Override
	protected void loadFields(PreferenceStore prefs) {
		super.loadFields(prefs);
		accepted = prefs.getBoolean("ac", false);
	}

	@Override
	protected void saveFields(PreferenceStore prefs) {
		super.saveFields(prefs);
		prefs.putBoolean("ac", this.accepted);
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	@Override
	public String toString() {
		return "PacketPredlagResponse [accepted=" + accepted + ", orderIdx="
				+ orderIdx + ", waitTime=" + waitTime + "]";
	}

}
