package acti.com.genview;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list adapter over any list of items whose rows are built by a GenView. setData takes a List,
 * an array or a SparseArray (in key order).
 */
public class GeneralAdapter extends BaseAdapter {
	private Context context;
	private GenView genView;
	private List<?> mDataList = new ArrayList<Object>();

	public GeneralAdapter(Context context, GenView genView) {
		super();
		this.context = context;
		this.genView = genView;
	}

	public void setData(Object data) {
		if (data == null) {
			mDataList = new ArrayList<Object>();
		} else if (data instanceof List) {
			mDataList = (List<?>) data;
		} else if (data instanceof Object[]) {
			mDataList = Arrays.asList((Object[]) data);
		} else if (data instanceof SparseArray) {
			SparseArray<?> array = (SparseArray<?>) data;
			ArrayList<Object> list = new ArrayList<Object>(array.size());
			for (int i = 0; i < array.size(); i++) {
				list.add(array.valueAt(i));
			}
			mDataList = list;
		} else {
			throw new IllegalArgumentException("Unsupported list data: " + data.getClass().getName());
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return genView.genView(context, convertView, getItem(position), position);
	}
}
