/*
 * Carries one boolean stored under the key "flagvalue". It is false on a fresh object, and only
 * setFlagValue or loadFields changes it before saveFields writes it.
 */
package rhen.taxiandroid.packet;

public class DelayPhotoInspectionRequest extends UniversalPacket {
    
	private boolean flagValue;
	
	 public DelayPhotoInspectionRequest() {
	    flagValue=false;
	 }
	 
	  @Override
	  protected void loadFields(PreferenceStore prefs) {
	    flagValue=prefs.getBoolean("flagvalue", false);
	  }

	  @Override
	  protected void saveFields(PreferenceStore prefs) {
		  prefs.putBoolean("flagvalue", flagValue);
	  }	 
	  
	  public void setFlagValue(boolean value) {
	    flagValue = value;
	  }
	  @Override
	  public String toString() {
	    return "PacketTakeDelayPhotoosmotrRequest{" +
	            "flagvalue=" +  flagValue  +
	            '}';
	  }
}
