/*
 * Same body as EkipCheckOnStoyanRequest, a sid plus the flag under "ch", but registered as packet
 * id 51. It also shares that class's log label.
 */
package rhen.taxiandroid.packet;

public class EkipCheckOnStoyanRequestAlt extends SidPacket {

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
