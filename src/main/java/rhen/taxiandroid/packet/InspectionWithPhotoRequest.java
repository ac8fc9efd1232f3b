/*
 * Carries a photo number, a packet number and a string buffer under the keys numphoto,
 * numberpacket and buffer. Apart from loadFields, the three setters are the only way to change
 * them.
 */
package rhen.taxiandroid.packet;

public class InspectionWithPhotoRequest extends UniversalPacket {

	private int numPhoto;
	private int numberPacket;
	/**
	 * The constructor leaves this null until setBuffer or loadFields assigns it, and toString
	 * omits it.
	 */
	private String buffer;


	public InspectionWithPhotoRequest() {
		numPhoto=0;
		numberPacket=0;		
	}

	@Override
	protected void loadFields(PreferenceStore prefs) {
		numPhoto=prefs.getInt("numphoto", 0);
		numberPacket=prefs.getInt("numberpacket", 0);
		buffer = prefs.getString("buffer", "");		
	}

	@Override
	protected void saveFields(PreferenceStore prefs) {
		prefs.putInt("numphoto", numPhoto);
		prefs.putInt("numberpacket", numberPacket);
		prefs.putString("buffer", buffer);
	}
	
	public void setNumPhoto(int numPhoto) {
		this.numPhoto = numPhoto;
	}
	
	public void setNumberPacket(int numberpacket) {
		this.numberPacket = numberpacket;
	}

	@Override
	public String toString() {
		return "PacketRegularOsmotrWithNumPhotoRequest{" +
				"numPhoto=" + numPhoto + ','+ 
				" numberPacket=" + numberPacket +               
				'}';
		}

	public void setBuffer(String buff) {
		this.buffer = buff;
	}
}
