/*
 * Holds one navigator app choice: a package name, label, icon and navigator type. All four are set
 * by the single constructor and are public fields that can be changed directly.
 */
package rhen.taxiandroid.system;

import android.graphics.drawable.Drawable;

public class MenuItem 
{
	/**
	 * Values of type: the kind of navigator app.
	 */
	public static int TYPE_GEO = 1;
    public static int TYPE_NAVITEL = 2;
    public static int TYPE_YANDEX = 3;

	public String packageName;
	public String label;
	public Drawable icon;
	public int type;
	
	public MenuItem(String packageName, String label, Drawable icon, int type)
	{
		this.packageName = packageName;
		this.label = label;
		this.icon = icon;
		this.type = type;
	}

}
