/*
 * Describes one tariff condition: index, a Tariff2 type, order, amount, step, an optional map
 * polygon, an optional time-interval list, a multiplier and a bonus. parseList and serializeList
 * convert a list of conditions to and from text, with ":" between conditions and ";" between
 * fields. load and save use PreferenceStore keys ending in a suffix, and pass the type, polygon
 * and term to their own classes with "_" prefixed to the suffix.
 */
package rhen.taxiandroid.packet;

import java.util.ArrayList;
import java.util.List;

public class TariffCondition {
	public int index;
	private Tariff2 type;
	public int order;	
	public double amount, step;
	private Polygon mapRayon;
	private TimeIntervalList term;
	public int multiplier;
	public int bonus;
	
	public TariffCondition(int index, Tariff2 type, int order, double amount,
			double step, Polygon mapRayon, TimeIntervalList term,
			int multiplier, int bonus) {		
		this.index = index;
		this.type = type;
		this.order = order;
		this.amount = amount;
		this.step = step;
		this.mapRayon = mapRayon;
		this.term = term;
		this.multiplier = multiplier;
		this.bonus = bonus;
	}
	
	/**
	 * An empty string gives an empty list. Fields 0 to 4 are required: if one throws, parsing
	 * stops and the conditions already added are returned. Fields 5 and 6 are skipped, and fields
	 * 7 to 10 are each parsed in their own try, so a missing or bad one keeps its default: no
	 * term, no polygon, multiplier 1, bonus 0.
	 */
	public static List<TariffCondition> parseList(String str)
	{
		List<TariffCondition> tcList = new ArrayList<TariffCondition>();
		int index;
		Tariff2 type;
		int order; 
		double amount, step;
		
		try
		{
			String[] arr = CommonPrefs.splitString(str, ":");
			
			if (arr.length > 0)
			{
				if (!str.equals(""))
				{
					for (String s : arr)
					{
						String[] params = CommonPrefs.splitString(s, ";");
						
						index = Integer.parseInt(params[0]);
						type = Tariff2.parse(params[1]);
						order = Integer.parseInt(params[2]);
						amount = Double.parseDouble(params[3]);
						step = Double.parseDouble(params[4]);
						
						TimeIntervalList term = null;
						try
						{
							term = TimeIntervalList.parse(params[7]);
						}
						catch(Exception e)
						{}
						
						Polygon mapRayon = null;
						try
						{
							mapRayon = Polygon.decode(params[8]);
						}
						catch(Exception e)
						{}
						
						int multiplier = 1;
						try
						{
							multiplier = Integer.parseInt(params[9]);
						}
						catch(Exception e)
						{}
						
						int bonus = 0;
						try
						{
							bonus = Integer.parseInt(params[10]);
						}
						catch(Exception e)
						{}
						
						TariffCondition tc = new TariffCondition(index, type, order, amount, step, mapRayon, term, multiplier, bonus);
						tcList.add(tc);
					}
				}
			}
		}
		catch(Exception e)
		{}
		
		return tcList;
	}

	public static String serializeList(List<TariffCondition> tcList)
	{		
		StringBuilder sb = new StringBuilder();
		
		if (tcList != null)
		{
			for (TariffCondition tc : tcList)
			{
				// Positions 5 and 6 are written as false so that later fields keep the indexes
				// parseList reads. Amount and step use Double.toString, which Double.parseDouble
				// reads back.
				String s = tc.index + ";" + Tariff2.serialize(tc.getType()) + ";" + tc.order + ";" + 
					Double.toString(tc.amount) + ";" + Double.toString(tc.step) + ";" + false + ";" + 
					false + ";" + TimeIntervalList.serialize(tc.getTerm()) + ";" + Polygon.encode(tc.getMapRayon()) 
					+ ";" + tc.multiplier + ";" + tc.bonus;
				
				if (sb.length() == 0)
				{
					sb.append(s);
				}
				else
				{
					sb.append(":" + s);
				}					
			}
		}
		
		
		return sb.toString();
	}
	
	public Tariff2 getType() {
		return type;
	}	
	
	public Polygon getMapRayon() {
		return mapRayon;
	}
	
	public TimeIntervalList getTerm() {
		return term;
	}
	
	public static TariffCondition load(PreferenceStore store, String suffix)
	{
		TariffCondition res = null;
		
		try
		{
			// Keys TFC1 to TFC4, TFC7 and TFC8 carry the plain fields, and a missing multiplier
			// reads as 1, the same default parseList uses. On exception the trace is printed and
			// null is returned.
			int index = store.getInt("TFC1_" + suffix, 0);
			Tariff2 type = Tariff2.load(store, "_" + suffix);
			int order = store.getInt("TFC2_" + suffix, 0);
			double amount = store.getDouble("TFC3_" + suffix, 0);
			double step = store.getDouble("TFC4_" + suffix, 0);
			Polygon mapRayon = Polygon.load(store, "_" + suffix);
			TimeIntervalList term = TimeIntervalList.load(store, "_" + suffix);
			int multiplier = store.getInt("TFC7_" + suffix, 1);
			int bonus = store.getInt("TFC8_" + suffix, 0);
			
			res = new TariffCondition(index, type, order, amount, step, mapRayon, term, multiplier, bonus);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		return res;
	}
	
	public static void save(PreferenceStore store, String suffix, TariffCondition rec)
	{
		if (rec != null)
		{
			store.putInt("TFC1_" + suffix, rec.index);
			Tariff2.save(store, "_" + suffix, rec.getType());
			store.putInt("TFC2_" + suffix, rec.order);
			store.putDouble("TFC3_" + suffix, rec.amount);
			store.putDouble("TFC4_" + suffix, rec.step);
			Polygon.save(store, "_" + suffix, rec.getMapRayon());
			TimeIntervalList.save(store, "_" + suffix, rec.getTerm());
			store.putInt("TFC7_" + suffix, rec.multiplier);
			store.putInt("TFC8_" + suffix, rec.bonus);
		}		
	}

}
