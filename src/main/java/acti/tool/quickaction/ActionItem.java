package acti.tool.quickaction;

/**
 * One entry of a QuickAction panel: its action id (the position reported to
 * OnActionItemClickListener), icon and background drawables, an optional title, and whether the
 * panel stays open after the entry is tapped (sticky).
 */
public class ActionItem {
	private int actionId = -1;
	private int icon;
	private int background;
	private String title;
	private boolean sticky = false;

	public ActionItem(int actionId, int icon) {
		this.actionId = actionId;
		this.icon = icon;
	}

	public ActionItem(int actionId, int icon, int background) {
		this.actionId = actionId;
		this.icon = icon;
		this.background = background;
	}

	public int getActionId() {
		return actionId;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public int getBackground() {
		return background;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	public boolean isSticky() {
		return sticky;
	}
}
