/*
 * Keeps one district's index, name and default flag, and copies them into or out of a
 * PreferenceStore under keys that end with a prefix, so several districts can share one store.
 */
package rhen.taxiandroid.packet;

public class District {
    private int index;
    private String name;
    private boolean isDefault;

    public District(int index, String name, boolean isDefault) {
        this.index = index;
        this.name = name;
        this.isDefault = isDefault;
    }

    /**
     * Missing or unparsable keys fall back to 0, an empty name and false, so even a prefix that
     * was never saved loads a District rather than null.
     */
    public static District load(PreferenceStore prefs, String prefix) {
        try {
            return new District(
                    prefs.getInt("DISTRICT_IDX_" + prefix, 0),
                    prefs.getString("DISTRICT_NAME_" + prefix, ""),
                    (prefs.getInt("DISTRICT_IS_DEFAULT_" + prefix, 0) == 1)
            );
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return null;
    }

    /**
     * A null record writes nothing.
     */
    public static void save(PreferenceStore prefs, String prefix, District rec) {
        try {
            if (rec != null) {
                prefs.putInt("DISTRICT_IDX_" + prefix, rec.index);
                prefs.putString("DISTRICT_NAME_" + prefix, rec.name);
                prefs.putBoolean("DISTRICT_IS_DEFAULT_" + prefix, rec.isDefault);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
