/*
 * The list starts empty and has no setter; getMenuList returns the live list, so entries added
 * through it stay in the wrapper.
 */
package rhen.taxiandroid.system;

import java.util.ArrayList;
import java.util.List;

/**
 * The main menu entries, handed from the stand list to the menu screen as JSON in the "menulist"
 * extra. Jackson fills the list through its getter.
 */
public class MainMenuListWrapper
{
	private List<MainMenuRec> menuList = new ArrayList<MainMenuRec>();

	public List<MainMenuRec> getMenuList()
	{
		return menuList;
	}
}
