package acti.data.struct;

import java.util.ArrayList;

/**
 * A source of a CMS-type server: its product, its children (devices, extended devices, POS), and
 * whether it may send to the TV wall or receive pushed video.
 */
public class Source extends Element {
	private String productId;
	private ArrayList<Child> childList;
	private boolean canSendToTVWall = false;
	/**
	 * Push-video registration level of this source; values above 2 offer Push Video.
	 */
	public byte isPushVideoRegistration = 0;

	public Source() {
		structType = StructType.Source;
		childList = new ArrayList<Child>();
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	/**
	 * Appends the given children to this source's list; a null list adds nothing.
	 */
	public void addSourceChildList(ArrayList<Child> children) {
		if (children != null)
			childList.addAll(children);
	}

	public ArrayList<Child> getChildList() {
		return childList;
	}

	public void setCanSendToTVWall(boolean canSendToTVWall) {
		this.canSendToTVWall = canSendToTVWall;
	}

	public boolean getCanSendToTVWall() {
		return canSendToTVWall;
	}
}
