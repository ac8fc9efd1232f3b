package rhen.taxiandroid.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a list of photo lengths, stored as a count under "cnt" and one key per entry from "len_0"
 * upward.
 */
public class FirstOsmotrRequest extends UniversalPacket {

    private List<Integer> lenPhotoList;

    @Override
    protected void loadFields(PreferenceStore pref) {
      int cnt = pref.getInt("cnt", 0);
      // When cnt is 0 the list is left untouched, which is null for a fresh instance, rather than
      // set to an empty list.
      if (cnt>0) {
        lenPhotoList = new ArrayList<>();
        for (int i = 0; i < cnt; i++) {
          lenPhotoList.add(pref.getInt("len_" + i, 0));
        }
      }
    }

    @Override
    protected void saveFields(PreferenceStore pref) {
      // A null list saves as cnt 0. Null and empty lists therefore both reload as null on a fresh
      // instance.
      pref.putInt("cnt", lenPhotoList == null ? 0 : lenPhotoList.size());
      if (lenPhotoList != null) {
        for (int i = 0; i < lenPhotoList.size(); i++)
          pref.putInt("len_" + i, lenPhotoList.get(i));
      }
    }

    public void setLenPhotoList(List<Integer> lenPhotoList) {
        this.lenPhotoList = lenPhotoList;
    }

    @Override
    public String toString() {
        return "PacketFirstOsmotrRequest{" +
                "lenPhotoList=" + lenPhotoList +
                '}';
    }
}
