/*
 * A ListView shown as a floating menu through WindowManager, anchored at the top right. Behind it
 * sits a transparent full-width view that closes the menu on any touch. The width is limited to
 * two thirds of the screen's shorter side. setData installs the adapter, and show adds both
 * windows. Tapping a row closes the menu and passes that entry's itemId to the listener.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.GlobalItem;
import acti.tool.listener.GlobalMenuListListener;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class GlobalMenuList extends ListView implements View.OnClickListener,
		View.OnTouchListener {
	private WindowManager mWindowManager;

	private View mAnchor;
	private ArrayList<GlobalItem> mData;
	private WindowManager.LayoutParams mWindowParams;
	private Context mContext;
	private boolean mIsShowing;
	private GlobalMenuListListener mListener;
	private MyAdapter mMyAdapter;
	private WindowManager.LayoutParams mOutsideParams;
	private View mOutsideView;
	private int mLimit;

	public GlobalMenuList(Context context) {
		super(context);
		mContext = context;
		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		int width = mWindowManager.getDefaultDisplay().getWidth();
		int height = mWindowManager.getDefaultDisplay().getHeight();
		mOutsideView = new View(mContext);
		mOutsideView.setBackgroundColor(0);
		mOutsideView.setOnTouchListener(this);

		// For example, a 1080x1920 display gives mLimit = 1080*2/3 = 720.
		if(width > height){
			mLimit = height*2/3;
		}else{
			mLimit = width*2/3;
		}
		
		setLayoutParams(new ViewGroup.LayoutParams(mLimit,ViewGroup.LayoutParams.WRAP_CONTENT));
		mIsShowing = false;
		setBackgroundColor(0);
		setDivider(new ColorDrawable(getResources().getColor(
				R.color.global_menu_divider_color)));
		setDividerHeight(JUtil.dip2px(context, 1.0F));
	}

	public void setData(ArrayList<GlobalItem> data) {
		mData = data;
		mMyAdapter = new MyAdapter();
		setAdapter(mMyAdapter);
	}

	public ArrayList<GlobalItem> getData() {
		return mData;
	}

	public void show(View anchor,boolean isFullScreen) {
		// The window parameters are built only on the first show. Later calls keep the first
		// anchor's size and the orientation seen then.
		if (mWindowParams == null) {
			mAnchor = anchor;
			mWindowParams = new WindowManager.LayoutParams();

			mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mWindowParams.format = PixelFormat.TRANSPARENT;
			mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			mWindowParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mWindowParams.width = mLimit;
			
			// In portrait or full screen, the menu drops below the anchor by its height. Otherwise
			// it is shifted in from the right edge by the anchor's width, because x counts from
			// the right with RIGHT gravity.
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || isFullScreen){
				mWindowParams.gravity = Gravity.RIGHT
						| Gravity.TOP;
				mWindowParams.y = anchor.getHeight();
			}else{
				mWindowParams.gravity = Gravity.RIGHT
						| Gravity.TOP;
				mWindowParams.x = anchor.getWidth();
			}
		}

		// The outside view spans the full width at the top with WRAP_CONTENT height and catches
		// touches that fall outside the menu.
		if (mOutsideParams == null) {
			int width = mWindowManager.getDefaultDisplay().getWidth();
			int height = mWindowManager.getDefaultDisplay().getHeight();
			mOutsideParams = new WindowManager.LayoutParams();
			mOutsideParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mOutsideParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			mOutsideParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mOutsideParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			mOutsideParams.format = PixelFormat.TRANSPARENT;
			mOutsideParams.gravity = Gravity.TOP;
		}

		// The outside view is added first so the menu sits above it. mIsShowing prevents adding
		// either view twice.
		if (!mIsShowing) {
			mIsShowing = true;
			mWindowManager.addView(mOutsideView, mOutsideParams);
			mWindowManager.addView(this, mWindowParams);
		}
	}

	/**
	 * Both views are removed at once, and mIsShowing is cleared so show can add them again.
	 */
	public void dismiss() {
		if (mIsShowing) {
			mIsShowing = false;
			mWindowManager.removeViewImmediate(this);
			mWindowManager.removeViewImmediate(mOutsideView);
		}
	}

	public boolean isShow() {
		return mIsShowing;
	}

	public void setGlobalMenuListListener(GlobalMenuListListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// The row position is read from the tag set in getView. The menu is removed before the
		// listener runs, and a listener must be set first.
		int index = (Integer) v.getTag(R.id.item_frame);
		dismiss();
		mListener.onItemClick(mData.get(index).itemId);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch after the menu closes.
		dismiss();
		return true;
	}

	private class MyAdapter extends BaseAdapter {
		private class ViewHolder {
			public LinearLayout itemFrame;
			public ImageView icon;
			public TextView itemName;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled through the ViewHolder tag. The position tag and click
			// listener are set on every call, because a recycled view can stand for a different
			// entry.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.global_menu_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.itemName = (TextView) convertView
						.findViewById(R.id.item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.icon.setImageResource(mData.get(position).icon);
			holder.itemName.setText(mData.get(position).itemName);
			convertView.setTag(R.id.item_frame, position);
			
			convertView.setOnClickListener(GlobalMenuList.this);
			// Disabled entries get grey text, and setEnabled(false) on the row blocks its click.
			if(mData.get(position).isEnable)
				holder.itemName.setTextColor(Color.parseColor("#FFFFFF"));
			else
				holder.itemName.setTextColor(Color.parseColor("#9D9D9D"));
			convertView.setEnabled(mData.get(position).isEnable);
			
			return convertView;
		}
	}

}
