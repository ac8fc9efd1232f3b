/*
 * Adds a list of PhotoRecord entries to SimpleResponse's message and success fields. The list is
 * stored as a count plus one record per key "1" to count.
 */
package rhen.taxiandroid.packet;

import java.util.Vector;

public class PacketClientStateAddInfoBaseRequest extends SimpleResponse {
  private final String  countKey ="count";
  private Vector photoHints;

  @Override
  protected void loadFields(PreferenceStore s) {
    super.loadFields(s);
    int p = s.getInt(countKey, 0);
    // Clearing first keeps a repeated load from appending duplicates.
    getPhotoHints().removeAllElements();
    // One-based keys, matching saveFields; a count of 0 leaves the list empty.
    for (int i=1; i<=p; i++)
       getPhotoHints().addElement(PhotoRecord.load(s, String.valueOf(i)));
  }

  @Override
  protected void saveFields(PreferenceStore s) {
    super.saveFields(s);
    s.putInt(countKey, getPhotoHints().size());
    for (int i=1; i<= getPhotoHints().size(); i++)
         PhotoRecord.save(s, Integer.toString(i), (PhotoRecord) getPhotoHints().elementAt(i-1));
  }

  /**
   * Created on first access, so loading and saving never meet null, while toString reads the field
   * directly and can print null.
   */
  public Vector getPhotoHints() {
    if (photoHints == null)
          photoHints = new Vector();
    return photoHints;
  }


  @Override
  public String toString() {
    return "PacketClientStateAddInfoBaseRequest [" +
            "message=" + message +
            ", successful=" + successful +
           "photoHintList"+ photoHints+
            ']';
  }
}
