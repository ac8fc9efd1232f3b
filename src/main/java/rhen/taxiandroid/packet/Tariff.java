/*
 * Describes a tariff: index, name, a list of TariffCondition, fix-sum and start-sum flags,
 * currency, base and finish rounding values, and a notCalcWithoutGps flag. Tariffs travel in two
 * forms. The first is a "$"-separated string, built by serialize and read by parse, with the name
 * hex-encoded and the conditions delegated to TariffCondition. The second is a set of
 * PreferenceStore keys ending in a caller-chosen suffix, written by save and read by load. The
 * rate map starts empty, and none of these four methods touches it.
 */
package rhen.taxiandroid.packet;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Tariff {

	private Map<String, BigDecimal> rateMap = new HashMap<String, BigDecimal>();
	
	public int index;
	public String name; 
	private List<TariffCondition> conditions; 
	private boolean fixSum = false; 
	private boolean startSum = false; 
	private String currency = ""; 
	private BigDecimal baseRound = BigDecimal.ONE; 
	private BigDecimal finishRound = BigDecimal.ONE;
	private boolean notCalcWithoutGps;	
	
	public Tariff(int index, String name, List<TariffCondition> conditions, boolean fixSum,
			boolean startSum, String currency, BigDecimal baseRound,
			BigDecimal finishRound, boolean notCalcWithoutGps) {
		this.index = index;
		this.name = name;
		this.conditions = conditions;
		this.fixSum = fixSum;
		this.startSum = startSum;
		this.currency = currency;
		this.baseRound = baseRound;
		this.finishRound = finishRound;
		this.notCalcWithoutGps = notCalcWithoutGps;
	}
	
	public Map<String, BigDecimal> getRateMap() {
		return rateMap;
	}

	public List<TariffCondition> getConditions() {
		return conditions;
	}

	public boolean isFixSum() {
		return fixSum;
	}

	public boolean isStartSum() {
		return startSum;
	}

	public String getCurrency() {
		return currency;
	}

	public BigDecimal getBaseRound() {
		return baseRound;
	}

	public BigDecimal getFinishRound() {
		return finishRound;
	}

	public boolean isNotCalcWithoutGps() {
		return notCalcWithoutGps;
	}
	
	
	/**
	 * Encodes each byte of the string, in the platform default charset, as two uppercase hex
	 * digits, high nibble first: "A" (byte 0x41) becomes "41". The output holds only hex digits,
	 * so it can sit inside the "$"- and "#"-separated formats.
	 */
	public static String toHex(String in)
    {
        StringBuffer retval = new StringBuffer();
        try
        {
	        byte[] bytes = in.getBytes();
	        for (int i = 0; i < bytes.length; i++)
	        {
	            retval.append("0123456789ABCDEF".substring((bytes[i] & 0xF0) >> 4, ((bytes[i] & 0xF0) >> 4) + 1));
	            retval.append("0123456789ABCDEF".substring(bytes[i] & 0x0F, (bytes[i] & 0x0F) + 1));        
	        }
        }
        catch(Exception e)
        {}
        
        return retval.toString();
    }
    
    /**
     * Reverses toHex for uppercase digits: "41" becomes byte 0x41 and then "A". A trailing odd
     * character is ignored because the loop runs length / 2 times.
     */
    public static String fromHex(String in)
    {
    	byte[] bytes = new byte[in.length() / 2];
    	
    	try
    	{
	    	for (int i = 0; i < in.length() / 2; i++)
	    	{
	    		bytes[i] = (byte)(("0123456789ABCDEF".indexOf(in.charAt(i * 2)) << 4) + ("0123456789ABCDEF".indexOf(in.charAt(i * 2 + 1))));
	    	}
    	}
    	catch(Exception e)
    	{}
    	
    	return new String(bytes);
    }
	
	/**
	 * Fields are read in the order serialize writes them. If a step throws, fields set so far keep
	 * their parsed values and the rest keep the defaults above. The conditions string is parsed
	 * after the try, so a failure before arr[2] leaves it empty and yields no conditions.
	 */
	public static Tariff parse(String str)
	{
		int idx = -1;
		String name = "НЕ УКАЗАН";
		String conditions = "";
		String currency = "RUB";
		BigDecimal baseRound = BigDecimal.ONE;
		BigDecimal finishRound = BigDecimal.ONE;
		boolean fixSum = false;
		boolean startSum = false;
		boolean notCalcWithoutGps = false;
		
		try
		{
			String[] arr = CommonPrefs.splitString(str, "$");
			idx = Integer.parseInt(arr[0]);
			name = fromHex(arr[1]);
			conditions = arr[2];			
			fixSum = Integer.parseInt(arr[3]) == 1;
			startSum = Integer.parseInt(arr[4]) == 1;
			currency = arr[5];
			baseRound = new BigDecimal(arr[6]);
			finishRound = new BigDecimal(arr[7]);
			notCalcWithoutGps = Integer.parseInt(arr[8]) == 1;
		}
		catch(Exception e)
		{}
		
		return new Tariff(idx, name, TariffCondition.parseList(conditions), fixSum, startSum, currency, baseRound, finishRound, notCalcWithoutGps);
	}
	
	public static String serialize(Tariff tariff)
	{
		// A null tariff gives an empty string. The booleans go out as "1" or "0", matching the ==
		// 1 tests in parse.
		return (tariff != null) ? tariff.index + "$" + toHex(tariff.name) + "$" + TariffCondition.serializeList(tariff.getConditions()) 
			+ "$" + (tariff.isFixSum() ? "1" : "0") + "$" + (tariff.isStartSum() ? "1" : "0")
			+ "$" + tariff.getCurrency() + "$" + tariff.getBaseRound().toPlainString() + "$" + tariff.getFinishRound().toPlainString()
			+ "$" + (tariff.isNotCalcWithoutGps() ? "1" : "0") : "";
	}
	
	public static String serializeList(List<Tariff> tariffList)
	{
		String res = "";
		if (tariffList != null)
		{
			for (Tariff t : tariffList)
			{
				String serialized = serialize(t);
				// Tariffs are joined with "#". A null element serializes to "", and while the
				// result is still empty, the next element is appended without a separator.
				res = res.equals("") ? res + serialized : res + "#" + serialized;
			}
		}		
		
		return res;
	}
	
	public static Tariff load(PreferenceStore store, String suffix)
	{
		Tariff res = null;
		
		try
		{		
			// Missing keys fall back to index 0, an empty name, "RUB" and rounding values of one.
			// On any exception the trace is printed and null is returned.
			int idx = store.getInt("TARIFF_IDX_" + suffix, 0);
			String name = store.getString("TARIFF_NAME_" + suffix, "");
			Vector<TariffCondition> conditions = new Vector<TariffCondition>();
			int condCnt = store.getInt("TARIFF_CONDCNT_" + suffix, 0);		
			boolean fixSum = (store.getInt("TARIFF_FIXSUM_" + suffix, 0) == 1);
			boolean startSum = (store.getInt("TARIFF_STARTSUM_" + suffix, 0) == 1);
			String currency = store.getString("TARIFF_CURRENCY_" + suffix, "RUB");
			BigDecimal baseRound = store.getBigDecimal("TARIFF_BASEROUND_" + suffix, BigDecimal.ONE);
			BigDecimal finishRound = store.getBigDecimal("TARIFF_FINISHROUND_" + suffix, BigDecimal.ONE);
			boolean notCalcWithoutGps = (store.getInt("TARIFF_NOTCALC_WITHOUT_GPS_" + suffix, 0) == 1);
			
			if (condCnt > 0)
			{
				// Condition keys add a 1-based position after the suffix, so for suffix "A" the
				// second condition is stored under "_A_2".
				for (int i = 1; i <= condCnt; i++)
				{
					TariffCondition tc = TariffCondition.load(store, "_" + suffix + "_" + i);
					conditions.addElement(tc);
				}
			}
			
			res = new Tariff(idx, name, conditions, fixSum, startSum, currency, baseRound, finishRound, notCalcWithoutGps);
		}
		catch(Exception e)
		{
			e.printStackTrace();;
		}
		
		return res;
	}
	
	public static void save(PreferenceStore store, String suffix, Tariff rec)
	{
		if (rec != null)
		{
			try
			{		
				store.putInt("TARIFF_IDX_" + suffix, rec.index);
				store.putString("TARIFF_NAME_" + suffix, rec.name);
				// The condition count is written before the conditions so that load knows how many
				// positions to read.
				store.putInt("TARIFF_CONDCNT_" + suffix, rec.conditions.size());			
				store.putBoolean("TARIFF_FIXSUM_" + suffix, rec.isFixSum());
				store.putBoolean("TARIFF_STARTSUM_" + suffix, rec.isStartSum());
				store.putString("TARIFF_CURRENCY_" + suffix, rec.currency);
				store.putBigDecimal("TARIFF_BASEROUND_" + suffix, rec.baseRound);
				store.putBigDecimal("TARIFF_FINISHROUND_" + suffix, rec.finishRound);
				store.putBoolean("TARIFF_NOTCALC_WITHOUT_GPS_" + suffix, rec.isNotCalcWithoutGps());
				
				for (int i = 1; i <= rec.conditions.size(); i++)
				{
					TariffCondition.save(store, "_" + suffix + "_" + i, rec.conditions.get(i-1));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();;
			}
		}
	}
}
