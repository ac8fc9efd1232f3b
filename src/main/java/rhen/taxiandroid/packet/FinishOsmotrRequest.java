/*
 * Reports one photo length under the key "lenPhoto", set through setLenPhoto before saving. A
 * missing key loads as 0.
 */
package rhen.taxiandroid.packet;

public class FinishOsmotrRequest extends UniversalPacket 
{

	private int lenPhoto;

	@Override
	protected void loadFields(PreferenceStore pref) {
		lenPhoto = pref.getInt("lenPhoto", 0);
	}

	@Override
	protected void saveFields(PreferenceStore pref) {
		pref.putInt("lenPhoto", lenPhoto);
	}

	@Override
	public String toString() {
		return "PacketFinishOsmotrRequest [lenPhoto="
				+ lenPhoto + "]";
	}

	public void setLenPhoto(int lenPhoto)
	{
		this.lenPhoto = lenPhoto;
	}
}
