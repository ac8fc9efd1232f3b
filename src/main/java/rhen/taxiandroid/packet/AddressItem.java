/*
 * Holds one intermediate destination and converts whole lists of them to and from one string.
 * encodeList writes each item as address;latitude;longitude;kind with items joined by ^, and
 * passes each address through the given codec. decodeList splits that same shape back and runs
 * each address through the codec's decode. A list survives a round trip only when the codec's
 * decode undoes its encode.
 */
package rhen.taxiandroid.packet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Промежуточный пункт назначения: адрес, координаты и тип адреса.
 */

public class AddressItem implements Serializable {
	  private String address;
    private double latitude;
    private double longitude;
    /**
     * Stored as a plain number; decodeList leaves it 0 when the fourth field is missing or is not
     * an integer.
     */
    private int kind;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        // Joins the fields with ; in encodeList's order, but leaves out the kind and does not
        // apply any codec.
        return address + ";" + latitude + ";" + longitude;
    }

    /**
     * Декодировать строку в список адресов промежуточных пунктов.
     * input    - строка для парсинга
     * codec    - кодек, которым декодируется строка адреса
     *
     * Поля адреса разделяются символом ";", адреса в списке - символом "^".
     * При ошибке разбора возвращается то, что удалось разобрать.
     */

    public static List<AddressItem> decodeList(String input, AddressCodec codec) {
    	List<AddressItem> addrList = new ArrayList<AddressItem>();
    	
    	try {
	    	// Example: "A;55.7;37.6;2^B;55.8;37.5" gives two items, A with kind 2 and B with kind
	    	// 0.
	    	String[] parts = CommonPrefs.splitString(input, "^");
	  		for (String s : parts) {
	  			String[] xx = CommonPrefs.splitString(s, ";");
  				AddressItem ai = new AddressItem();
  				ai.setAddress(codec.decode(xx[0]));
  				// An item without a parsable latitude or longitude throws here and ends the loop,
  				// so items after it are never added.
  				ai.setLatitude(Double.parseDouble(xx[1]));
  				ai.setLongitude(Double.parseDouble(xx[2]));
  				// Kind is parsed on its own so that an item with only three fields is still added.
  				try {
  					ai.setKind(Integer.parseInt(xx[3]));
  				}
  				catch (Exception ee){}
  				addrList.add(ai);
  			}
    	}
    	catch (Exception ee) {}
    	
      return addrList;
    }

    /**
     * Обратная задача - закодировать список в строку.
     *
     */

    public static String encodeList(List<AddressItem> addressList, AddressCodec codec) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("");
    	for (Iterator<AddressItem> i = addressList.iterator(); i.hasNext(); ) {
    		AddressItem ai = i.next();
    		sb.append(codec.encode(ai.getAddress()));
    		sb.append(";");
    		sb.append(ai.getLatitude());
    		sb.append(";");
    		sb.append(ai.getLongitude());
    		sb.append(";");
    		sb.append(ai.getKind());
    		// The separator goes only between items, so an empty list gives an empty string and a
    		// single item gives no ^.
    		if (i.hasNext())
    			sb.append("^");
    	}
    	return sb.toString();
    }

    /**
     * Трансформатор из строки в строку.
     */

    public interface AddressCodec {
    	public String encode(String source);
    	public String decode(String source);
    }
}
