/*
 * Packet carrying a boolean flag and an integer flag type. They are stored under the keys "mofa"
 * and "flagtype" and read back as false and 0 when absent.
 */
package rhen.taxiandroid.packet;

public class PacketChangeFlagForAuto extends UniversalPacket {

	public boolean getFlagValue(){
		return flagvalue;
	}
	
	private boolean flagvalue = false;
	private int flagtype = 0;

	@Override
	protected void loadFields(PreferenceStore s) {
		// Key names must match saveFields, or a saved value reads back as the default.
		this.flagvalue = s.getBoolean("mofa", false);
		this.flagtype = s.getInt("flagtype", 0);
	}

	@Override
	protected void saveFields(PreferenceStore s) {
		s.putBoolean("mofa", flagvalue);
		s.putInt("flagtype", this.flagtype);
	}
           public void setFlagValue(boolean val){
        	   this.flagvalue = val;
           }
           
           public void setFlagType(int ftype){
        	   this.flagtype = ftype;
           }

	@Override
	public String toString() {
		return "PacketChangeFlagForAuto{" +"flagvalue="+ flagvalue +",flagtype="+flagtype+ '}';
	}
}
