package acti.data.struct;

import java.util.ArrayList;

/**
 * A user view of a server: a named, typed list of children that may belong to a view group.
 */
public class View extends Element {
	private String type;
	private String groupId;
	private ArrayList<Child> childList;
	private boolean hasTVWall = false;
	private boolean canSendToTVWall = false;

	public View() {
		structType = StructType.View;
		childList = new ArrayList<Child>();
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	/**
	 * Appends the given children to this view's list; a null list adds nothing.
	 */
	public void addChildList(ArrayList<Child> children) {
		if (children != null)
			childList.addAll(children);
	}

	public ArrayList<Child> getChildList() {
		return childList;
	}

	public void setHasTVWall(boolean hasTVWall) {
		this.hasTVWall = hasTVWall;
	}

	public boolean getHasTVWall() {
		return hasTVWall;
	}

	public void setCanSendToTVWall(boolean canSendToTVWall) {
		this.canSendToTVWall = canSendToTVWall;
	}

	public boolean getCanSendToTVWall() {
		return canSendToTVWall;
	}
}
