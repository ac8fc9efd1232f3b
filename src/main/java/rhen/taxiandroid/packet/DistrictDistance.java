/*
 * Pairs a district index with an optional distance to the nearest order and stores both in a
 * PreferenceStore under prefixed keys. The index key is the same one District uses.
 */
package rhen.taxiandroid.packet;

public class DistrictDistance {
    private int index;
    private Double nearestOrderDistance;

    public DistrictDistance(int index, Double nearestOrderDistance) {
        this.index = index;
        this.nearestOrderDistance = nearestOrderDistance;
    }

    public static DistrictDistance load(PreferenceStore prefs, String prefix) {
        try {
            // The distance key is checked directly so that an absent value loads as null instead
            // of getDouble's default of 0.
            return new DistrictDistance(
                    prefs.getInt("DISTRICT_IDX_" + prefix, 0),
                    (prefs.values.containsKey("NEAREST_ORDER_DISTANCE_" + prefix) ? prefs.getDouble("NEAREST_ORDER_DISTANCE_" + prefix, 0) : null)
            );
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return null;
    }

    public static void save(PreferenceStore prefs, String prefix, DistrictDistance rec) {
        try {
            if (rec != null) {
                prefs.putInt("DISTRICT_IDX_" + prefix, rec.index);
                // A null distance writes nothing, so a later load finds any value stored earlier,
                // or null if there is none.
                if (rec.nearestOrderDistance != null)
                    prefs.putDouble("NEAREST_ORDER_DISTANCE_" + prefix, rec.nearestOrderDistance);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public int getIndex() {
        return index;
    }

    public Double getNearestOrderDistance() {
        return nearestOrderDistance;
    }
}
