package acti.data.struct;

/**
 * A user account of the server; strDomain is its domain id.
 */
public class User extends Element {
	public String strDomain;

	public User() {
		structType = StructType.User;
	}
}
