package acti.data.struct;

/**
 * One entry of the global menu: drawable, menu id, shown name, and whether it can be tapped.
 */
public class GlobalItem {
	public int icon;
	public int itemId;
	public String itemName;
	public boolean isEnable = true;
}
