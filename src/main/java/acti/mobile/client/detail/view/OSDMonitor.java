package acti.mobile.client.detail.view;

import acti.com.util.JUtil;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.FontStyle;
import acti.data.struct.Item;
import acti.data.struct.POS;

import android.graphics.Color;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A camera monitor with the recent events of an extended device or POS listed over the video, in
 * the font style the server gives the device. Subclasses fill OSDdata and draw its rows.
 */
public abstract class OSDMonitor extends CameraMonitorFragment
{
	protected ListView OSDEventList;
	protected MyAdapter adapter;
	protected final ArrayList<Event> OSDdata = new ArrayList<Event>();
	protected final Object OSDLock = new Object();
	protected FontStyle fontStyle;
	/**
	 * Rows shown over the video.
	 */
	protected int Cell_Count;
	/**
	 * Events asked from the server for each playback query.
	 */
	protected int query_Cell_Count;
	protected int One_Cell_Hight;

	protected class ViewHolder
	{
		public TextView info;
	}

	protected abstract class MyAdapter extends BaseAdapter
	{
		protected MyAdapter()
		{
		}

		@Override
		public Object getItem(int position)
		{
			synchronized (OSDLock)
			{
				return position < OSDdata.size() ? OSDdata.get(position) : null;
			}
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}
	}

	public OSDMonitor(View view)
	{
		super(view);
		OSDEventList = new ListView(context);
		OSDEventList.setDivider(null);
		OSDEventList.setDividerHeight(0);
		OSDEventList.setBackgroundColor(Color.TRANSPARENT);
		OSDEventList.setCacheColorHint(Color.TRANSPARENT);
		OSDEventList.setVerticalScrollBarEnabled(false);
		OSDEventList.setClickable(false);
		OSDEventList.setFocusable(false);
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			// Right above the video, below the loading and lock overlays.
			int index = group.indexOfChild(liveView) + 1;
			group.addView(OSDEventList, index, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void initView(Element element, PTZHandler ptzHandler, boolean isPlayback)
	{
		super.initView(element, ptzHandler, isPlayback);
		fontStyle = null;
		if (element.getStructType() == Element.StructType.ExtendedDevice)
		{
			fontStyle = ((ExtendedDevice) element).getFontStyle();
		}
		else if (element.getStructType() == Element.StructType.Item)
		{
			fontStyle = ((Item) element).getParent().getFontStyle();
		}
		else if (element.getStructType() == Element.StructType.POS)
		{
			fontStyle = ((POS) element).getFontStyle();
		}
		if (fontStyle == null)
		{
			fontStyle = new FontStyle();
			fontStyle.DisplayRow = 4;
			fontStyle.DisplayDwellTime = 5;
			fontStyle.FontColor = Color.WHITE;
			fontStyle.FontSize = 14;
			fontStyle.Position = FontStyle.FontPosition.Bottom_Left;
		}
		if (fontStyle.DisplayDwellTime <= 0)
			fontStyle.DisplayDwellTime = 5;
		synchronized (OSDLock)
		{
			OSDdata.clear();
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Sizes and places the event rows for the font style and clears them. Must run on the UI
	 * thread, once the monitor is laid out.
	 */
	protected void prepareData()
	{
		int textHeight = JUtil.dip2px(context, fontStyle.FontSize > 0 ? fontStyle.FontSize : 14);
		One_Cell_Hight = textHeight + JUtil.dip2px(context, 6);
		Cell_Count = fontStyle.DisplayRow;
		int height = subLayout.getHeight();
		if (Cell_Count <= 0)
		{
			Cell_Count = height > 0 ? Math.max(1, height / 2 / One_Cell_Hight) : 4;
		}
		if (height > 0 && Cell_Count * One_Cell_Hight > height)
		{
			Cell_Count = Math.max(1, height / One_Cell_Hight);
		}
		query_Cell_Count = Cell_Count;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Cell_Count * One_Cell_Hight);
		FontStyle.FontPosition position = fontStyle.Position == null ? FontStyle.FontPosition.Bottom_Left : fontStyle.Position;
		int gravity;
		switch (position)
		{
		case Top_Left:
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			gravity = Gravity.LEFT;
			break;
		case Top:
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			gravity = Gravity.CENTER_HORIZONTAL;
			break;
		case Top_Right:
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			gravity = Gravity.RIGHT;
			break;
		case Bottom:
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			gravity = Gravity.CENTER_HORIZONTAL;
			break;
		case Bottom_Right:
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			gravity = Gravity.RIGHT;
			break;
		default:
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			gravity = Gravity.LEFT;
			break;
		}
		if (OSDEventList.getParent() instanceof RelativeLayout)
		{
			OSDEventList.setLayoutParams(params);
		}
		OSDEventList.setTag(gravity);
		synchronized (OSDLock)
		{
			OSDdata.clear();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Applies the font style to a row's text; subclasses call it from getView.
	 */
	protected void styleRow(TextView info)
	{
		info.setTextColor(fontStyle.FontColor);
		if (fontStyle.FontSize > 0)
			info.setTextSize(fontStyle.FontSize);
		if (OSDEventList.getTag() instanceof Integer)
			info.setGravity((Integer) OSDEventList.getTag() | Gravity.CENTER_VERTICAL);
	}

	@Override
	public void hMJPEG()
	{
		super.hMJPEG();
		sendMessage(EVENT_COUNTING, fontStyle.DisplayDwellTime * 1000L);
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == UPDATE_EVENT)
		{
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else
		{
			super.handleMessage(msg);
		}
	}
}
