package acti.data.struct;

/**
 * A user group of the server; strType is its kind ("AD" for a directory group).
 */
public class UserGroup extends Element {
	public String strType;

	public UserGroup() {
		structType = StructType.UserGroup;
	}
}
