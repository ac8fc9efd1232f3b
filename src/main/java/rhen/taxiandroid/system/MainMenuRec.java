/*
 * Describes one main-menu entry: an id, a title, an image resource id and an enabled flag. It has
 * getters and setters, a no-argument constructor and a constructor that sets all four fields.
 * Being Serializable, it can be written and read back with Java serialization.
 */
package rhen.taxiandroid.system;

import java.io.Serializable;

public class MainMenuRec implements Serializable
{
	/**
	 * The fifteen MENUREC_ constants each take one value from 1 to 15 with none repeated, so an id
	 * matches at most one of them.
	 */
	public final static int MENUREC_ALARM = 12;
	public final static int MENUREC_BANKCARD = 5;
	public final static int MENUREC_CURRENT_DISTRICT = 15;
	public final static int MENUREC_EXIT = 7;
	public final static int MENUREC_FREEORDERS_SOUND = 9;
	public final static int MENUREC_HISTORY = 11;
	public final static int MENUREC_INFO = 8;
	public final static int MENUREC_MAP = 4;
	public final static int MENUREC_MESSAGE = 1;
	public final static int MENUREC_PHOTOSHOOT = 6;
	public final static int MENUREC_PREDVARORDER_RECEIVE = 14;
	public final static int MENUREC_PREDVAR_LIST = 2;
	public final static int MENUREC_TAXOMETER = 3;

	public final static int MENUREC_THEME_MODE = 10;

	public final static int MENUREC_MEETORDER_RECEIVE = 13;
	
	private int id;
	private String title;
	private int imageResId;
	/**
	 * Stored only; nothing in this class acts on it.
	 */
	private boolean enabled;
	
	public MainMenuRec()
	{}
	
	public MainMenuRec(int id, String title, int imageResId, boolean enabled)
	{
		this.id = id;
		this.title = title;
		this.imageResId = imageResId;
		this.enabled = enabled;
	}

	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public int getImageResId()
	{
		return imageResId;
	}
	public void setImageResId(int imageResId)
	{
		this.imageResId = imageResId;
	}
	public boolean isEnabled()
	{
		return enabled;
	}
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

}
