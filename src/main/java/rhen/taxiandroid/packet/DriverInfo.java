/*
 * One driver entry with an index, a name and whether a password is needed. It is read from and
 * written to a PreferenceStore under keys ending in a list position, so entries 0 and 1 use
 * dr_idx0 and dr_idx1.
 */
package rhen.taxiandroid.packet;

public class DriverInfo {
    private int idx;
    private String name;
    private boolean isNeedPassword;

    /**
     * Missing keys give idx 0, an empty name and no password requirement.
     */
    void load(PreferenceStore prefs, int index) {
        idx = prefs.getInt("dr_idx" + index, 0);
        name = prefs.getString("dr_name" + index, "");
        isNeedPassword = prefs.getBoolean("dr_psw" + index, false);
    }

    void save(PreferenceStore prefs, int index) {
        prefs.putInt("dr_idx" + index, idx);
        prefs.putString("dr_name" + index, name);
        prefs.putBoolean("dr_psw" + index, isNeedPassword);
    }

    public int getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }

    public boolean isNeedPassword() {
        return isNeedPassword;
    }

    @Override
    public String toString() {
        return "DriverInfo{" +
                "idx=" + idx +
                ", name='" + name + '\'' +
                ", isNeedPassword=" + isNeedPassword +
                '}';
    }
}
