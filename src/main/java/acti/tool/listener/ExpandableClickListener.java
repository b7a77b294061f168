/*
 * Callbacks fired when a UserDefinedItem's children are hidden or expanded.
 */
package acti.tool.listener;

import acti.data.struct.UserDefinedItem;

public interface ExpandableClickListener {
	void  onHideChildren(UserDefinedItem queryChild);
	void  onExpandChildren(UserDefinedItem queryChild);
}
