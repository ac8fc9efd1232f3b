/*
 * Carries a login: pozivnoy, protocolVersion, a version string, an mtEvent tag, needOpenSmena and
 * a session key, each saved and loaded under a matching key. The key for version is spelled
 * "verion" in both methods, and the two spellings must stay identical for the value to survive a
 * round trip. protocolVersion has no setter and is preset to 24.
 */
package rhen.taxiandroid.packet;

public class LoginRequest extends UniversalPacket {
	int pozivnoy;
	int protocolVersion;
	/**
	 * null until setVersion or loadFields assigns it.
	 */
	String version;
	String mtEvent;
	boolean needOpenSmena;
	String sessionkey;

	public LoginRequest() {
		protocolVersion = 24;
		pozivnoy = 0;
		mtEvent = "nop";
		sessionkey = "";
	}

	@Override
	protected void loadFields(PreferenceStore prefs) {
		// -1 is passed as the default here, not the constructor's 24.
		protocolVersion = prefs.getInt("protocolVersion", -1);
		pozivnoy = prefs.getInt("pozivnoy", 0);
		version = prefs.getString("verion", "");
		mtEvent = prefs.getString("mtEvent", "nop");
		needOpenSmena = prefs.getBoolean("needOpenSmena", false);
		sessionkey = prefs.getString("sessionKey", "");
	}

	@Override
	protected void saveFields(PreferenceStore prefs) {
		prefs.putInt("protocolVersion", this.protocolVersion);
		prefs.putInt("pozivnoy", this.pozivnoy);
		prefs.putString("verion", this.version);
		prefs.putString("mtEvent", this.mtEvent);
		prefs.putBoolean("needOpenSmena", this.needOpenSmena);
		prefs.putString("sessionKey", this.sessionkey);

	}

	public void setPozivnoy(int pozivnoy) {
		this.pozivnoy = pozivnoy;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setMtEvent(String mtEvent) {
		this.mtEvent = mtEvent;
	}

	public void setNeedOpenSmena(boolean needOpenSmena) {
		this.needOpenSmena = needOpenSmena;
	}

	public void setSessionKey(String sessionkey) {
		this.sessionkey = sessionkey;
	}

	@Override
	public String toString() {
		return "PacketLoginRequest{" + "protocolVersion=" + protocolVersion
				+ ", pozivnoy=" + pozivnoy + ", version='" + version + '\''
				+ ", mtEvent='" + mtEvent + '\'' + ", needOpenSmena="
				+ needOpenSmena + ", sessionkey='" + sessionkey + '\'' + "}";
	}

}
