package acti.com.tvwall;

import java.util.ArrayList;

/**
 * The rows of one page of the TV wall list. In landscape a page shows two columns, each with its
 * own rows.
 */
public class TvWallListData {
	public ArrayList<TVWallItemInList> leftItems = new ArrayList<TVWallItemInList>();
	public ArrayList<TVWallItemInList> rightItems = new ArrayList<TVWallItemInList>();
}
