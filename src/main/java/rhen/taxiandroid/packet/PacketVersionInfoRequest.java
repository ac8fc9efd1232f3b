/*
 * Packet carrying one version string, stored under key "version" and read back as an empty string
 * when absent.
 */
package rhen.taxiandroid.packet;

public class PacketVersionInfoRequest extends UniversalPacket {
	
	private String version; 

	@Override
	protected void loadFields(PreferenceStore store)
	{
		version = store.getString("version", "");
	}
	

	@Override
	protected void saveFields(PreferenceStore store)
	{
		store.putString("version", version);
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "PacketVersionInfoRequest [_version=" + version + "]";
	}
	
}
