/*
 * Index and name of one vehicle, stored in a PreferenceStore under "vh_idx" and "vh_name" with the
 * number appended, so entries 0 and 1 use "vh_idx0" and "vh_idx1".
 */
package rhen.taxiandroid.packet;

public class VehicleInfo {
    private int index;
    private String name;
    
    /**
     * Missing keys give index 0 and an empty name.
     */
    void load(PreferenceStore sets, int prefix){
        index =  sets.getInt("vh_idx" +prefix, 0);
        name = sets.getString("vh_name" +prefix, "");
    }
    
    void save(PreferenceStore sets, int prefix) {
        sets.putInt("vh_idx"+prefix,index);
        sets.putString("vh_name"+prefix,name);
    }
    
    public int getIndex() {
        return index;
    }
    public String getName() {
        return name;
    }
    @Override
    public String toString() {
        return "VehicleInfo{" +
               "idx=" + index +
               ", name='" + name + '\'' +
               '}';
    }
}
