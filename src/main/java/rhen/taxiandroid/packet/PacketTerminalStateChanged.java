/*
 * Packet carrying one state byte, stored under key "s" as an int.
 */
package rhen.taxiandroid.packet;

public class PacketTerminalStateChanged extends UniversalPacket {
	byte state = 0;

	@Override
	protected void loadFields(PreferenceStore store)
	{
		// The cast keeps only the low 8 bits of the stored int.
		state = (byte)store.getInt("s", 0);
	}
	
	@Override
	protected void saveFields(PreferenceStore store)
	{
		store.putInt("s", state);
	}	

	public void setState(byte state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "PacketTerminalStateChanged [state=" + state + "]";
	}
	
}
