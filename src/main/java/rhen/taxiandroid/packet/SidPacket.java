/*
 * Base for packets that carry one int sid under the key "sid". A missing key loads as -1.
 * Subclasses that override the hooks call super first.
 */
package rhen.taxiandroid.packet;

public abstract class SidPacket extends UniversalPacket {

  protected int sid;

  @Override
  protected void loadFields(PreferenceStore pref) {
    sid = pref.getInt("sid", -1);
  }

  @Override
  protected void saveFields(PreferenceStore pref) {
    pref.putInt("sid", sid);
  }

  public void setSid(int sid) {
    this.sid = sid;
  }
}
