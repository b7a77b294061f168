package acti.data.struct;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One checkable row group of the extended-device list in the search dialogs: an extended device
 * (id, shown title, type number used in search identifiers) and its checkable items. isItem marks
 * a group that stands for a single item. Serializable so the checks survive in Intents and
 * Bundles.
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A checkable item of a group: the item id and its name.
	 */
	public static class ChildItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private String userid;
		private String name;
		private boolean checked = false;

		public ChildItem(String userid, String name) {
			this.userid = userid;
			this.name = name;
		}

		public ChildItem(ChildItem other) {
			this.userid = other.userid;
			this.name = other.name;
			this.checked = other.checked;
		}

		public String getUserid() {
			return userid;
		}

		public String getName() {
			return name;
		}

		public boolean getChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}

	private String id;
	private String title;
	private int typeNumber;
	private boolean isItem;
	private boolean checked = false;
	private ArrayList<ChildItem> children = new ArrayList<ChildItem>();

	public Group(String id, String title, int typeNumber, boolean isItem) {
		this.id = id;
		this.title = title;
		this.typeNumber = typeNumber;
		this.isItem = isItem;
	}

	/**
	 * Deep copy: the children are copied too, so checking the copy leaves the original unchanged.
	 */
	public Group(Group other) {
		this.id = other.id;
		this.title = other.title;
		this.typeNumber = other.typeNumber;
		this.isItem = other.isItem;
		this.checked = other.checked;
		for (ChildItem child : other.children)
			this.children.add(new ChildItem(child));
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getTypeNumber() {
		return typeNumber;
	}

	public boolean getIsItem() {
		return isItem;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void addChildItem(ChildItem child) {
		children.add(child);
	}

	public int getChildrenCount() {
		return children.size();
	}

	public ChildItem getChildItem(int index) {
		return children.get(index);
	}
}
