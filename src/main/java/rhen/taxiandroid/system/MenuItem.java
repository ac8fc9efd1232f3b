package rhen.taxiandroid.system;

import android.graphics.drawable.Drawable;

public class MenuItem 
{
	/**
	 * No field of MenuItem holds one of these type values.
	 */
	public static int TYPE_ITEM = 1;
    public static int TYPE_HEADER = 2;
    public static int TYPE_SEPARATOR = 3;

	public String title;
	public String subtitle;
	public Drawable icon;
	public int sortOrder;
	
	public MenuItem(String title, String subtitle, Drawable icon, int sortOrder)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.icon = icon;
		this.sortOrder = sortOrder;
	}

}
