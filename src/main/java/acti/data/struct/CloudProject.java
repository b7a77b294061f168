package acti.data.struct;

/**
 * A project of a cloud account.
 */
public class CloudProject extends Element {
	public CloudProject() {
		structType = StructType.CloudProject;
	}
}
