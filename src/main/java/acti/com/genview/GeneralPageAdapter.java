/*
 * Pager adapter counting one page per entry of a SparseArray, and handing page creation,
 * destruction and update or restore callbacks to a PagerAdapterListener. It reports every page as
 * changed, so each notifyDataSetChanged, including the one in setData, makes the ViewPager rebuild
 * its pages through the listener.
 */
package acti.com.genview;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class GeneralPageAdapter extends PagerAdapter {
	private SparseArray<?> mDataList;
	private PagerAdapterListener listener;

	public GeneralPageAdapter(SparseArray<?> mDataList, PagerAdapterListener listener) {
		super();
		this.mDataList = mDataList;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// Only the number of entries matters here; the keys are never read.
		return this.mDataList.size();
	}

	public void setData(SparseArray<?> data) {
		mDataList = data;
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		return listener.instantiateItems(container, position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// The page is hidden and removed from the container first, and the listener is notified
		// afterwards.
		View v = (View) object;
		v.setVisibility(View.GONE);
		((ViewPager) container).removeView(v);
		listener.destroyItems(container, position, object);
	}

	@Override
	public boolean isViewFromObject(View view, Object paramObject) {
		// This is an identity match, so the listener must return the page View itself from
		// instantiateItems.
		return view == paramObject;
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
	public void restoreState(Parcelable paramParcelable, ClassLoader paramClassLoader) {
		listener.restoreState(paramParcelable, paramClassLoader);

	}

	@Override
	public void startUpdate(View container) {
		listener.startUpdate(container);

	}

	/**
	 * 複寫父類的方法 返回值POSITION_NONE,每當調用notifyDataSetChanged()方法時
	 * 讓框架查詢各個Item的位置變化，更新數據。
	 * 該方法有2個取值，分別是POSITION_UNCHANGED和 POSITION_NONE.
	 * 前者表示位置不需要改變.後者表示位置需要改變.
	 * 
	 * **/
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
