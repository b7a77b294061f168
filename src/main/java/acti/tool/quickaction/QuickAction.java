package acti.tool.quickaction;

import acti.tool.listener.OnActionItemClickListener;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup panel of ActionItems laid out in a grid of setColumn columns (by default one row for a
 * HORIZONTAL panel and one column for a VERTICAL one), shown above its anchor view, or below it
 * when there is no room above. Tapping an item reports its position and action id to the
 * OnActionItemClickListener and closes the panel unless the item is sticky. The anim style
 * chooses the side the panel is aligned to and grows from.
 */
public class QuickAction {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;

	private Context mContext;
	private PopupWindow mWindow;
	private GridLayout mTrack;
	private int mOrientation;
	private int mColumn = 0;
	private int mAnimStyle = ANIM_GROW_FROM_CENTER;
	private int mId = -1;
	private final ArrayList<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private final ArrayList<View> mItemViews = new ArrayList<View>();
	private final ArrayList<View> mFillViews = new ArrayList<View>();
	private OnActionItemClickListener mItemClickListener;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mOrientation = orientation;

		mTrack = new GridLayout(context);
		mTrack.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mWindow = new PopupWindow(context);
		mWindow.setContentView(mTrack);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setTouchable(true);
		mWindow.setFocusable(false);
		mWindow.setOutsideTouchable(true);
		mWindow.setAnimationStyle(0);
		updateColumnCount();
	}

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	/**
	 * Number of items per row; 0 puts every item on one line along the orientation.
	 */
	public void setColumn(int column) {
		mColumn = column;
		updateColumnCount();
	}

	private void updateColumnCount() {
		int count;
		if (mColumn > 0) {
			count = mColumn;
		} else if (mOrientation == HORIZONTAL) {
			count = Math.max(1, mActionItems.size());
		} else {
			count = 1;
		}
		if (mTrack.getColumnCount() != count) {
			mTrack.setColumnCount(count);
		}
	}

	public void addActionItem(ActionItem action) {
		removeFillViews();
		mActionItems.add(action);
		final int pos = mActionItems.size() - 1;
		View itemView = createItemView(action);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionItem item = mActionItems.get(pos);
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
				}
				if (!item.isSticky()) {
					dismiss();
				}
			}
		});
		mItemViews.add(itemView);
		updateColumnCount();
		mTrack.addView(itemView);
	}

	private View createItemView(ActionItem action) {
		if (action.getIcon() == 0 && action.getTitle() != null) {
			TextView text = new TextView(mContext);
			text.setText(action.getTitle());
			text.setGravity(Gravity.CENTER);
			if (action.getBackground() != 0) {
				text.setBackgroundResource(action.getBackground());
			}
			return text;
		}
		ImageView image = new ImageView(mContext);
		image.setScaleType(ImageView.ScaleType.CENTER);
		if (action.getIcon() != 0) {
			image.setImageResource(action.getIcon());
		}
		if (action.getBackground() != 0) {
			image.setBackgroundResource(action.getBackground());
		}
		if (action.getTitle() != null) {
			image.setContentDescription(action.getTitle());
		}
		return image;
	}

	public ActionItem getActionItem(int index) {
		return mActionItems.get(index);
	}

	public void removeAllActionItem() {
		dismiss();
		mActionItems.clear();
		mItemViews.clear();
		mFillViews.clear();
		mTrack.removeAllViews();
		updateColumnCount();
	}

	public void setActionItemIcon(int index, int icon) {
		if (index < 0 || index >= mActionItems.size()) {
			return;
		}
		mActionItems.get(index).setIcon(icon);
		View view = mItemViews.get(index);
		if (view instanceof ImageView) {
			((ImageView) view).setImageResource(icon);
		}
	}

	public void setActionItemIconActive(int index, boolean active) {
		if (index < 0 || index >= mItemViews.size()) {
			return;
		}
		mItemViews.get(index).setActivated(active);
	}

	public void setActionItemIconEnabled(int index, boolean enabled) {
		if (index < 0 || index >= mItemViews.size()) {
			return;
		}
		View view = mItemViews.get(index);
		view.setEnabled(enabled);
		view.setClickable(enabled);
	}

	/**
	 * Pads the last row with empty cells of the given background so the grid is a full rectangle.
	 */
	public void fillTrackFull(int background) {
		removeFillViews();
		int columns = mTrack.getColumnCount();
		int count = mItemViews.size();
		if (columns <= 1 || count == 0 || count % columns == 0) {
			return;
		}
		int missing = columns - count % columns;
		for (int i = 0; i < missing; i++) {
			ImageView fill = new ImageView(mContext);
			fill.setBackgroundResource(background);
			fill.setEnabled(false);
			mFillViews.add(fill);
			mTrack.addView(fill);
		}
	}

	private void removeFillViews() {
		for (View view : mFillViews) {
			mTrack.removeView(view);
		}
		mFillViews.clear();
	}

	public boolean isShow() {
		return mWindow.isShowing();
	}

	public void show(View anchor) {
		if (mActionItems.isEmpty() || anchor.getWindowToken() == null) {
			return;
		}
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		mTrack.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = mTrack.getMeasuredWidth();
		int height = mTrack.getMeasuredHeight();

		View root = anchor.getRootView();
		int screenWidth = root.getWidth();
		int screenHeight = root.getHeight();

		int x;
		float pivotX;
		if (mAnimStyle == ANIM_GROW_FROM_LEFT) {
			x = anchorRect.left;
			pivotX = 0f;
		} else if (mAnimStyle == ANIM_GROW_FROM_RIGHT) {
			x = anchorRect.right - width;
			pivotX = 1f;
		} else {
			x = anchorRect.centerX() - width / 2;
			pivotX = 0.5f;
		}
		if (screenWidth > 0) {
			x = Math.max(0, Math.min(x, screenWidth - width));
		} else {
			x = Math.max(0, x);
		}

		int y;
		float pivotY;
		if (anchorRect.top >= height || screenHeight <= 0 || anchorRect.bottom + height > screenHeight) {
			y = Math.max(0, anchorRect.top - height);
			pivotY = 1f;
		} else {
			y = anchorRect.bottom;
			pivotY = 0f;
		}

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

		ScaleAnimation grow = new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
				Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
		grow.setDuration(150);
		mTrack.startAnimation(grow);
	}

	public void dismiss() {
		if (mWindow.isShowing()) {
			mWindow.dismiss();
		}
	}
}
