/*
 * Holds one record with an index, a name, ekip and order counts, a color, a finishRayon flag and a
 * district index. load and save store all seven fields under short key prefixes followed by a
 * caller-given position, so a list of records can share one store. getColor returns the stored
 * color with its low and third bytes swapped.
 */
package rhen.taxiandroid.packet;

public class StoyanRecord {
	
	int idx; 
	String name;
	int ekipCount; 
	int orderCount;
	int color;
	boolean finishRayon;
	int idxDistrict;
	
	/**
	 * Compares all seven fields and requires this record's name to be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof StoyanRecord)
		{
			StoyanRecord sr = (StoyanRecord)o;
			if (this.idx == sr.idx && this.name.equals(sr.name) &&
					this.ekipCount == sr.ekipCount && this.orderCount == sr.orderCount &&
					this.color == sr.color && this.finishRayon == sr.finishRayon &&
					this.idxDistrict == sr.idxDistrict)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The idx argument is the position used in the keys, not the stored index. Position 2 reads
	 * "i2", "n2", "ec2" and so on, with -1, "err", 0 or false as defaults.
	 */
	public void load(PreferenceStore store, int idx)
	{
		this.idx = store.getInt("i" + idx, -1);
		this.name = store.getString("n" + idx, "err");
		this.ekipCount = store.getInt("ec" + idx, 0);
		this.orderCount = store.getInt("oc" + idx, 0);
		this.color = store.getInt("co" + idx, 0);
		this.finishRayon = store.getBoolean("fr" + idx, false);
		this.idxDistrict = store.getInt("idd" + idx, -1);
	}
	
	public void save(PreferenceStore store, int idx)
	{
		store.putInt("i" + idx, this.idx);
		store.putString("n" + idx, this.name);
		store.putInt("ec" + idx, this.ekipCount);
		store.putInt("oc" + idx, this.orderCount);
		store.putInt("co" + idx, this.color);
		store.putBoolean("fr" + idx, this.finishRayon);
		store.putInt("idd" + idx, this.idxDistrict);
	}
	
	public int getEkipCount() {
		return ekipCount;
	}
	
	public void setEkipCount(int ekipCount) {
		this.ekipCount = ekipCount;
	}
	
	public int getIdx() {
		return idx;
	}
	
	public void setIdx(int idx) {
		this.idx = idx;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getOrderCount() {
		return orderCount;
	}
	
	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}
	
	/**
	 * Swaps the low and third bytes and drops the top byte: a stored 0x112233 gives 0x2200 + 0x11
	 * + 0x330000 = 0x332211.
	 */
	public int getColor() {		
		return (this.color & 0xFF00) + ((this.color & 0xFF0000) >>> 16) + ((this.color & 0xFF) << 16);		
	}
	
	public void setColor(int color) {
		this.color = color;
	}


	@Override
	public String toString() {
		return "StoyanRecord [idx=" + idx + ", name=" + name + ", ekipCount="
				+ ekipCount + ", orderCount=" + orderCount + ", color=" + color
				+ ", finishRayon=" + finishRayon + ", idxDistrict="
				+ idxDistrict + "]";
	}

	public boolean isFinishRayon() {
		return finishRayon;
	}

	public int getIdxDistrict() {
		return idxDistrict;
	}	
}
