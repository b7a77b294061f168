/*
 * Pager adapter whose page count is the size of an outer list of lists, while page creation,
 * teardown and update or restore callbacks are handed to a PagerAdapterListener. The adapter
 * itself only hides and removes a destroyed page from the ViewPager before notifying the listener.
 */
package acti.com.genview;

import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class GeneralListPageAdapter extends PagerAdapter {
	private ArrayList<List<?>> mDataList;
	private PagerAdapterListener listener;
	public final static String TAG="GeneralListPageAdapter";
	public GeneralListPageAdapter(ArrayList<List<?>> mDataList,PagerAdapterListener listener) {
		super();
		this.mDataList = mDataList;
		this.listener=listener;
	}

	@Override
	public int getCount() {
		// The data must be non-null, and each inner list counts as one page.
		return this.mDataList.size();
	}
	
	public void setData(ArrayList<List<?>> data){
		mDataList=data;
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		return listener.instantiateItems(container, position);
	}

	@Override
	public void destroyItem(View container, int position,Object object) {
		 // Pages must be Views added to the ViewPager container, because the object is cast and
		 // removed from it here.
		 View v=(View)object;
		 v.setVisibility(View.GONE);
		((ViewPager)container).removeView(v);
		listener.destroyItems(container, position, object);
	}

	@Override
	public boolean isViewFromObject(View view, Object paramObject) {
		return view.equals(paramObject);
	}
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void finishUpdate(View container) {
		listener.finishUpdate(container);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		listener.restoreState(state, loader);
		
	}

	@Override
	public void startUpdate(View container) {
		listener.startUpdate(container);
	}

}
