/*
 * An Element subtype for DI, DO, reader, station and plate camera items, holding its item type,
 * linked devices, parent extended device and display mode.
 */
package acti.data.struct;

import java.util.ArrayList;

public class Item extends Element
{
	public enum ItemType
	{
		DI,
		DO,
		Reader,
		Station,
		PlateCamera,
	}
		
	protected ArrayList<LinkedDevice> LinkedDevices;
	protected ItemType itemType;
	protected ExtendedDevice parent;
	protected DisplayMode displaymode;
	
	/**
	 * Tags the struct type so that checks such as GoogleMap.hasDeniedEvent treat this as an Item.
	 * It starts with an empty, non-null linked device list.
	 */
	public Item()
	{
		structType = StructType.Item;
		LinkedDevices = new ArrayList<LinkedDevice>();
	}
	
	public void setLinkedDevices(ArrayList<LinkedDevice> LinkedDevices)
	{
		this.LinkedDevices = LinkedDevices;
	}
	
	public ArrayList<LinkedDevice> getLinkedDevices()
	{
		return LinkedDevices;
	}
	
	public void setItemType(ItemType itemType)
	{
		this.itemType = itemType;
	}
	
	public ItemType getItemType()
	{
		return itemType;
	}
	
	public void setParent(ExtendedDevice parent)
	{
		this.parent = parent;
	}
	
	public ExtendedDevice getParent()
	{
		return parent;
	}

	public DisplayMode getDisplayMode()
	{
		return displaymode;
	}

	public void setDisplayMode(DisplayMode displaymode)
	{
		this.displaymode = displaymode;
	}	
	
			
}
