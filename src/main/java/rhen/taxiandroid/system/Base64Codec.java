/*
 * Converts address text to and from Base64 through one lazily created shared instance; on SDK
 * below 8, which lacks android.util.Base64, strings pass through unchanged.
 */
package rhen.taxiandroid.system;

import android.os.Build;
import android.util.Base64;

import rhen.taxiandroid.packet.AddressItem.AddressCodec;

public class Base64Codec implements AddressCodec 
{
	private static Base64Codec instance;
	
	public static Base64Codec getInstance()  // возвращаем единственный экземпляр
	{
	    if(instance == null) instance = new Base64Codec();
	    return instance;
	}

	@Override
	public String encode(String s)
	{
		if (Build.VERSION.SDK_INT >= 8)
			return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
		else
			return s;
	}

	@Override
	public String decode(String s)
	{
		if (Build.VERSION.SDK_INT >= 8)
			return new String(Base64.decode(s, Base64.DEFAULT));
		else
			return s;
	}

}
