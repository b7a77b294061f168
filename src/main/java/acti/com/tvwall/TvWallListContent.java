package acti.com.tvwall;

import acti.com.genview.GenList;
import acti.com.genview.GeneralAdapter;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.TvWall;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Splits the TV walls of DataManager into pages and builds the view of one page: one list in
 * portrait, two side by side in landscape, each of itemNumber rows. Walls that do not allow live
 * video are shown greyed; the item listener still hears them.
 */
public class TvWallListContent {

	private Context context;
	private AdapterView.OnItemClickListener itemClickListener;
	private int listHeight;

	public TvWallListContent(Context context, AdapterView.OnItemClickListener itemClickListener) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.listHeight = JUtil.dip2px(context, 55);
	}

	/**
	 * Height of one row.
	 */
	public void setListHeight(int listHeight) {
		this.listHeight = listHeight;
	}

	private boolean isLandscape() {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Fills pagerData with pages of itemNumber rows per column, in wall id order.
	 */
	public void prepareListData(SparseArray<TvWallListData> pagerData, int itemNumber) {
		if (itemNumber <= 0) {
			return;
		}
		TreeMap<String, TvWall> walls = DataManager.getInstance().getTvWallList();
		if (walls == null) {
			return;
		}
		ArrayList<TVWallItemInList> items = new ArrayList<TVWallItemInList>();
		int index = 0;
		for (Map.Entry<String, TvWall> entry : walls.entrySet()) {
			TvWall wall = entry.getValue();
			TVWallItemInList item = new TVWallItemInList();
			item.id = wall.id != null ? wall.id : entry.getKey();
			item.name = wall.Name != null && wall.Name.length() > 0 ? wall.Name : item.id;
			item.live = wall.live == 1;
			item.indexInTotal = index++;
			items.add(item);
		}

		int columns = isLandscape() ? 2 : 1;
		int perPage = itemNumber * columns;
		int page = 0;
		for (int start = 0; start < items.size(); start += perPage) {
			TvWallListData data = new TvWallListData();
			for (int i = start; i < Math.min(items.size(), start + perPage); i++) {
				if (i - start < itemNumber) {
					data.leftItems.add(items.get(i));
				} else {
					data.rightItems.add(items.get(i));
				}
			}
			pagerData.put(page++, data);
		}
	}

	/**
	 * The view of one page.
	 */
	public View getContentView(SparseArray<TvWallListData> pagerData, int position) {
		TvWallListData data = pagerData.valueAt(position);
		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.HORIZONTAL);
		page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		page.addView(createList(data.leftItems), new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
		if (isLandscape()) {
			page.addView(createList(data.rightItems), new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		return page;
	}

	private ListView createList(ArrayList<TVWallItemInList> items) {
		ListView list = new ListView(context);
		list.setDividerHeight(JUtil.dip2px(context, 1));
		list.setVerticalScrollBarEnabled(false);
		GeneralAdapter adapter = new GeneralAdapter(context, new WallRow());
		adapter.setData(items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);
		return list;
	}

	private class WallRow extends GenList {
		@Override
		protected View InnerView(Context context, View parent, Object data, int idx) {
			TVWallItemInList item = (TVWallItemInList) data;
			TextView text;
			if (parent instanceof TextView) {
				text = (TextView) parent;
			} else {
				text = new TextView(context);
				text.setGravity(Gravity.CENTER_VERTICAL);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				int padding = JUtil.dip2px(context, 16);
				text.setPadding(padding, 0, padding, 0);
			}
			text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight));
			text.setText(item.name);
			text.setTextColor(item.live ? Color.BLACK : Color.GRAY);
			JUtil.setTextEllipsizeToEndForListView(text);
			return text;
		}
	}
}
