/*
 * Element subtype describing a view group by name, type string and id; the constructor tags each
 * instance with StructType.View.
 */
package acti.data.struct;

public class ViewGroup extends Element {
	private String groupName;
	private String type;
	private String id;

	public ViewGroup() {
		this.structType = StructType.View;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return this.groupName;
	}

	public String getGroupType() {
		return this.type;
	}

	public void setGroupType(String type) {
		this.type = type;
	}

	public void setGroupId(String id) {
		this.id = id;
	}

	public String getGroupId() {
		return this.id;
	}
}
