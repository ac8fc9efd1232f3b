/*
 * A key-value store that holds everything as text: each put turns its value into a string, with
 * booleans as "1" or "0", dates as millisecond counts and decimals in plain form. Each get parses
 * the text back and returns the caller's default when the key is missing or the text does not
 * parse. The values table can be reached from inside the package, and DistrictDistance uses it to
 * test whether a key exists.
 */
package rhen.taxiandroid.packet;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class PreferenceStore {
    Hashtable values = new Hashtable();
    
    public PreferenceStore() {
    }

    public void putString(String key, String value) {
        // Hashtable rejects null values, so null is stored as an empty string.
        if (value == null)
            value = "";
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, String.valueOf(value));
    }

    public void putDouble(String key, double value) {
        values.put(key, String.valueOf(value));
    }

    public void putBigDecimal(String key, BigDecimal value) {
        // A null value throws NullPointerException here; no default is applied.
        values.put(key, value.toPlainString());
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value ? "1" : "0");
    }

    public void putDate(String key, Date value) {
        values.put(key, DateConverter.formatDate(value));
    }

    private String getRaw(String key) throws Exception {
        String result = (String) values.get(key);
        // A missing key throws, and each typed getter turns that into its default.
        if (result == null)
        	throw new Exception("MyHashMap. Не найдено значение по ключу " + key);
        else
            return result;
    }
    
    public String getString(String key, String defaultValue) {
        try {
            return getRaw(key);
        } catch (Exception ee) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getRaw(key));
        } catch (Exception ee) {
            return defaultValue;
        }
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(getRaw(key));
        } catch (Exception ee) {
            return defaultValue;
        }
    }

    public BigDecimal getBigDecimal(String key, BigDecimal defaultValue) {
        try {
            return new BigDecimal(getRaw(key));
        } catch (Exception ee) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            // Any text other than "1" reads as false, including "true".
            return getRaw(key).equals("1");
        } catch (Exception ee) {
            return defaultValue;
        }
    }

    public Date getDate(String key, Date defaultValue) {
        try {
            return DateConverter.parseDate(getRaw(key));
        } catch (Exception ee) {
            // On failure the raw text is printed. If the key is missing, this second getRaw throws
            // too, so two stack traces are printed before the default is returned.
            try {
                System.out.println(getRaw(key));
            } catch (Exception xx) {
                xx.printStackTrace();
            }
            ee.printStackTrace();
            return defaultValue;
        }
    }

  public int size() {
      return values.size();
  }

    public Enumeration getKeys() {
        return values.keys();
    }

    public String toString() {
        return values.toString();
    }
}
