/*
 * Sends a boolean flag under key "ch" together with the sid stored by SidPacket. It is registered
 * as packet id 93.
 */
package rhen.taxiandroid.packet;

public class EkipCheckOnStoyanRequest extends SidPacket {

	boolean check;

	@Override
	protected void loadFields(PreferenceStore pref) {
		// super runs first so the sid is in the same store as the flag.
		super.loadFields(pref);
		check = pref.getBoolean("ch", false);
	}

	@Override
	protected void saveFields(PreferenceStore pref) {
		super.saveFields(pref);
		pref.putBoolean("ch", check);
	}

	public void setCheck(boolean check)
	{
		this.check = check;
	}
	
	public String toString() 
    {
        return "PacketEkipCheckOnStoyanRequest [check=" + check + ", stoyanId=" + sid + "]";
    }
	
}
