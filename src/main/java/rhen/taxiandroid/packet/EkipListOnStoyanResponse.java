package rhen.taxiandroid.packet;

import java.util.Vector;

/**
 * Holds a list of integer ids, stored as a count under "c" and one key per entry: "p0", "p1" and
 * so on.
 */
public class EkipListOnStoyanResponse extends UniversalPacket {

	Vector ekips = new Vector();

	@Override
	protected void loadFields(PreferenceStore pref) {
		int size = pref.getInt("c", 0);
		// Cleared first, so reloading replaces the list rather than appending to it. For example,
		// c=3 reads p0, p1 and p2.
		ekips.removeAllElements();

		for (int i=0; i<size; i++) {
			int idx = pref.getInt("p"+i, 0);
			ekips.addElement(new Integer(idx));
		}
	}

	@Override
	protected void saveFields(PreferenceStore pref) {
		pref.putInt("c", ekips.size());
		for (int i=0; i<ekips.size(); i++) {
			// Every element must be an Integer, or this cast throws ClassCastException.
			Integer val = (Integer)ekips.elementAt(i);
			pref.putInt("p"+i, val.intValue());
		}
	}

	public Vector getEkips() 
    {
		return ekips;
	}

	public String toString() 
    {
        return "PacketEkipListOnStoyanResponse [ekips=" + ekips + "]";
    }


}
