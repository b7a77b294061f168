/*
 * Shows a list of text rows in a popup window with a cancel button. The caller supplies an item
 * click listener and a dismiss listener. setList fills the rows, setId picks the row styling and
 * the id passed on to the listener, and show places the popup beside an anchor view according to
 * orientation and item count. setList must run before show, because show reads the adapter's
 * count. The row binder and its click handler share lastPosition and lastCheckButton so that only
 * one row stays highlighted; reset clears that pair.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.genview.GenView;
import acti.com.genview.GeneralAdapter;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.ToolbarPanel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ListDialog {
	private Context act;
	private PopupWindow dialog;
	private ViewGroup parent;
	private ListView list;
	private AdapterView.OnItemClickListener listener;
	private PopupWindow.OnDismissListener cancelListener;
	private int panelId;
	private GeneralAdapter listAdapter;
	/**
	 * Index of the highlighted row, or -1 for none. It is set by setLastPosition, by row clicks
	 * and by reset, and compared against each position as rows are bound.
	 */
	private int lastPosition;
	/**
	 * Row text view currently drawn as selected, captured during binding or on click so that the
	 * next click to a different row can unselect it.
	 */
	private TextView lastCheckButton;
	/**
	 * Popup width in pixels, fixed once in initDialog and reused by show to compute the horizontal
	 * offset.
	 */
	private int width = 0;
	private boolean isClick;
	/**
	 * Chosen by setId; decides which background and text-colour selectors a row gets when its view
	 * is first inflated.
	 */
	private boolean hasSelectStatus;


	/**
	 * initView must run before initDialog, because the popup takes the inflated parent as its
	 * content view.
	 */
	public ListDialog(Context act, AdapterView.OnItemClickListener listener, PopupWindow.OnDismissListener cancelListener) {
		this.act = act;
		this.listener = listener;
		this.cancelListener = cancelListener;
		this.lastPosition = -1;
		this.lastCheckButton = null;
		this.initView();
		this.initDialog();
	}

	private void initView() {
		parent = (ViewGroup) LayoutInflater.from(act).inflate(R.layout.list_view_for_alert, null);
		list = (ListView) parent.findViewById(R.id.list);
		// The popup has no dismiss listener registered, so this explicit call is the only way
		// cancelListener hears about the cancel button.
		parent.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if(cancelListener != null) {
					cancelListener.onDismiss();
				}

			}
		});
	}

	private void initDialog() {
		if (dialog == null) {
			// Narrow devices, at most 650dp wide, get the full width in portrait or the full width
			// minus 60dp in landscape; wider devices get a fixed 600dp. For example, at density 2
			// a 1080px-wide portrait screen is under the 1300px threshold, so the popup is 1080px
			// wide.
			if (UIAdjuster.getDeviceWidth(act) <= JUtil.dip2px(act, 650.0F)) {
				switch (act.getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					this.width = (UIAdjuster.getDeviceWidth(act) - JUtil.dip2px(act, 60.0F));
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					this.width = UIAdjuster.getDeviceWidth(act);
				}
			} else {
				this.width = JUtil.dip2px(act, 600.0F);
			}
			// The height is WRAP_CONTENT, so it follows the list.
			this.dialog = new PopupWindow(this.width, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.dialog.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
			this.dialog.setContentView(this.parent);
			this.dialog.setTouchable(true);
			this.dialog.setFocusable(false);
		}
	}


	/**
	 * Builds a fresh adapter on every call. With fewer than 4 items the list height is switched to
	 * wrap content so the popup shrinks; otherwise the layout's own height is kept. Exceptions are
	 * printed and not rethrown.
	 */
	public void setList(Object o) {
		try {
			listAdapter = new GeneralAdapter(act, new ListPresentText());
			listAdapter.setData(o);
			if (listAdapter.getCount() < 4) {
				list.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

			list.setAdapter(listAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The panel id is passed on as the id argument of onItemClick. The PresetPoint and MapPreset
	 * panels get pressed-only row styling; every other panel keeps the selected-state styling.
	 */
	public void setId(int panelId) {
		this.panelId = panelId;
		if (panelId != ToolbarPanel.PanelId.PresetPoint.ordinal() && panelId != ToolbarPanel.PanelId.MapPreset.ordinal()) {
			this.hasSelectStatus = true;
		} else {
			this.hasSelectStatus = false;
		}

	}

	/**
	 * Takes effect only when rows are next bound, for example after setList.
	 */
	public void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
	}

	public boolean isShowing() {
		return this.dialog != null?this.dialog.isShowing():false;
	}

	public void show(View view) {
		if(this.dialog != null) {
			WindowManager windowManager = (WindowManager)act.getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = windowManager.getDefaultDisplay().getWidth();
			this.isClick = false;
			int[] location = new int[]{0, 0};
			view.getLocationOnScreen(location);
			Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
			int popupHeight;
			// The height is used only to lift the popup above the anchor. With 4 or more items it
			// is a flat 206dp; with 2 items it is 2*44+30 = 118dp.
			if(this.listAdapter.getCount() >= 4) {
				popupHeight = JUtil.dip2px(act, 206.0F);
			} else {
				popupHeight = JUtil.dip2px(act, (float)(this.listAdapter.getCount() * 44 + 30));
			}

			switch(act.getResources().getConfiguration().orientation) {
			// In portrait the popup sits above the anchor, x = (right - width) / 2. A
			// full-width popup anchored at the right edge gets x = 0.
			case Configuration.ORIENTATION_PORTRAIT:
				this.dialog.showAtLocation(view, Gravity.NO_GRAVITY, (rect.right - this.width) / 2, rect.top - popupHeight);
				break;
			// Outside portrait, x = (left - width - |right - screenWidth|) / 2 and y = bottom -
			// popupHeight. An anchor at left 1800, right 1920 on a 1920px screen with a 1200px
			// popup gives x = 300.
			default:
				this.dialog.showAtLocation(view, Gravity.NO_GRAVITY, (rect.left - this.width - Math.abs(rect.right - screenWidth)) / 2, rect.bottom - popupHeight);
			}
		}

	}

	/**
	 * Unlike the cancel button, this does not notify cancelListener.
	 */
	public void dismiss() {
		if(this.dialog != null) {
			this.dialog.dismiss();
		}

	}

	/**
	 * Clears only when a row was captured; a position set through setLastPosition whose row was
	 * never bound stays in place.
	 */
	public void reset() {
		if (this.lastCheckButton != null) {
			this.lastCheckButton.setSelected(false);
			this.lastCheckButton = null;
			this.lastPosition = -1;
		}

	}


	/**
	 * Row renderer for the adapter. A recycled view carries its ViewHolder as a tag, and styling
	 * is applied only at inflation, so changing hasSelectStatus later does not restyle views
	 * already created.
	 */
	private class ListPresentText extends GenView {
		private ListPresentText() {
		}

		protected View genBody(Context context, View view, Object o, int position) {
			ListDialog.ViewHolder holder;
			if(view != null) {
				holder = (ListDialog.ViewHolder)view.getTag();
			} else {
				view = LayoutInflater.from(context).inflate(R.layout.general_text_for_check, null);
				holder = new ListDialog.ViewHolder();
				holder.text = (TextView)view.findViewById(R.id.text);
				if (hasSelectStatus) {
					holder.text.setBackgroundResource(R.drawable.present_point_item_selector);
					holder.text.setTextColor(context.getResources().getColorStateList(R.drawable.dialog_inner_text_bg_selector));
				} else {
					holder.text.setBackgroundResource(R.drawable.present_point_item_pressed_selector);
					holder.text.setTextColor(context.getResources().getColorStateList(R.drawable.dialog_inner_text_pressed_bg_selector));
				}
				
				view.setTag(holder);
			}

			// Recording the bound view here lets a later click on another row turn this highlight
			// off.
			if (lastPosition == position) {
				holder.text.setSelected(true);
				lastCheckButton = holder.text;
			} else {
				holder.text.setSelected(false);
			}

			holder.text.setText(o.toString() + "");
			JUtil.setTextEllipsizeToEndForListView(holder.text);
			// The click handler unselects the previous row and rebinds the list when a different
			// row is chosen, then marks the clicked row. It forwards the click with panelId in the
			// id slot and leaves the popup open.
			holder.text.setOnClickListener(new ListDialog.OnEachClickListener(position) {
				public void onEachItemClick(View clickedView, int clickedPosition) {
					if (lastCheckButton != null && lastPosition != clickedPosition) {
						lastCheckButton.setSelected(false);
						listAdapter.notifyDataSetChanged();
					}
					TextView textView;
					textView = (TextView)clickedView;
					textView.setSelected(true);
					lastCheckButton = textView;
					lastPosition = clickedPosition;
					listener.onItemClick(ListDialog.this.list, clickedView, clickedPosition, panelId);
					isClick = true;
				}
			});
			return view;
		}

	}


	private class ViewHolder {
		public TextView text;
		private ViewHolder() {}
	}


	/**
	 * Captures the row position at bind time so the handler receives the index without looking it
	 * up from the view.
	 */
	private abstract class OnEachClickListener implements android.view.View.OnClickListener {
		private int position;

		public OnEachClickListener(int position) {
			this.position = position;
		}

		public void onClick(View view) {
			this.onEachItemClick(view, this.position);
		}

		public abstract void onEachItemClick(View view, int position);
	}

}
