/*
 * Reports a login result: a successful flag, a message and closedSmena, read and written under
 * keys of the same names. Only loadFields sets them, so a fresh object reports successful as false
 * (the Java default), an empty message and closedSmena false.
 */
package rhen.taxiandroid.packet;

public class LoginResponse extends UniversalPacket {
	private boolean closedSmena;
	private boolean successful;
	private String message;

	public LoginResponse() {
		closedSmena = false;
		message = "";
	}

	@Override
	protected void loadFields(PreferenceStore prefs) {
		closedSmena = prefs.getBoolean("closedSmena", false);
		successful = prefs.getBoolean("successful", false);
		message = prefs.getString("message", "");
	}

	@Override
	protected void saveFields(PreferenceStore prefs) {
		prefs.putBoolean("closedSmena", this.closedSmena);
		prefs.putBoolean("successful", this.successful);
		prefs.putString("message", this.message);
	}

	public boolean getClosedSmena() {
		return this.closedSmena;
	}

	public boolean getSuccessful() {
		return this.successful;
	}

	public String getMessage() {
		return this.message;
	}

	@Override
	public String toString() {
		return "PacketLoginResponse{closedSmena=" + this.closedSmena
				+ ", successful=" + this.successful + ", message='"
				+ this.message + '\'' + "}";
	}

}
