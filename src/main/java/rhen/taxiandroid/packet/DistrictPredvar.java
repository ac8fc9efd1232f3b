/*
 * Holds a district index with its predvar order count, and moves the pair into and out of a
 * PreferenceStore under two keys ending in a caller-chosen suffix, so several pairs can share one
 * store.
 */
package rhen.taxiandroid.packet;

public class DistrictPredvar {
	
	private int districtIdx;
	private int predvarOrderCount;
	
    public DistrictPredvar(int districtIdx, int predvarOrderCount) {
    	this.districtIdx = districtIdx;
    	this.predvarOrderCount = predvarOrderCount;
    }

	/**
	 * Missing keys read as 0. If the store throws, the trace is printed and null is returned
	 * instead of a record.
	 */
	public static DistrictPredvar load(PreferenceStore store, String suffix)
	{
		DistrictPredvar pr = null;
		
		try
		{
			int districtIdx = store.getInt("DISTRICT_IDX_" + suffix, 0);
			int predvarOrderCount = store.getInt("PREDVAR_ORDER_COUNT_" + suffix, 0);		
			
			pr = new DistrictPredvar(districtIdx, predvarOrderCount);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return pr;
	}
	
	/**
	 * A null record writes nothing.
	 */
	public static void save(PreferenceStore store, String suffix, DistrictPredvar pr)
	{
		if (pr != null)
		{
			try
			{
				store.putInt("DISTRICT_IDX_" + suffix, pr.districtIdx);
				store.putInt("PREDVAR_ORDER_COUNT_" + suffix, pr.predvarOrderCount);		
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	public int getDistrictIdx() {
		return districtIdx;
	}
	
	public int getPredvarOrderCount() {
		return predvarOrderCount;
	}
	
}
