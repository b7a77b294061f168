/*
 * A ViewPager whose swiping can be switched off, and which yields touches while the PTZ handler
 * reports PTZ mode. Through reflection it swaps in a scroller that animates every page change over
 * 500 ms with deceleration. Pages come from a ViewPagerChangedListener through a state pager
 * adapter, and each instantiated fragment is kept in a map by position. The three notify methods
 * set a mode flag before notifyDataSetChanged, and getItemPosition reads that flag. Call init
 * first, since every notify method uses the adapter it creates.
 */
package acti.tool.view;

import acti.mobile.client.detail.view.PTZHandler;
import acti.tool.listener.ViewPagerChangedListener;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.HashMap;

public class TouchableViewPager extends ViewPager{
	private ViewPagerChangedListener mViewPagerChangedListener;
	private FragmentStatePagerAdapter mAdapter;
	/**
	 * Stays false until the current page has been instantiated; until then onPageSelected is not
	 * forwarded to the listener.
	 */
	private boolean bIsInitFinished;
	private boolean bCanScroll = true;
	private boolean bIsNotifyDataSetChangedFromBegin;
	private boolean bIsNotifyDataSetChangedFromEnd;
	private boolean bIsResetCurrentFragment;
	private HashMap<Integer, Fragment> mFragmentMap;
	private PTZHandler ptzHandler;
	/**
	 * When true, the next instantiation of the current page reports a selection to the listener,
	 * and the flag is then cleared.
	 */
	private boolean ischange;
	public TouchableViewPager(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 setMyScroller();
		 mFragmentMap = new HashMap<Integer,  Fragment>();
		}	
	 @Override
	 public boolean onInterceptTouchEvent(MotionEvent arg0) {		
		 if(!bCanScroll)
			 return false;
		 if(ptzHandler!=null){
			 if(ptzHandler.isPTZ())
				 return false;		
		 }
		 return super.onInterceptTouchEvent(arg0);
	 }

	 @Override
	 public boolean onTouchEvent(MotionEvent ev) {
		 if(!bCanScroll)
			 return false;
		 return super.onTouchEvent(ev);
	 }
	 
	 public void setPTZHandler(PTZHandler ptzHandler){
		 this.ptzHandler = ptzHandler;
	 }
	 public void isChangeMode(boolean ischange){
		 this.ischange = ischange;
	 }
		
	/**
	 * Replaces ViewPager's private "mScroller" field. If reflection fails, the stack trace is
	 * printed and the default scroller stays.
	 */
	private void setMyScroller() {
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			scrollerField.set(this, new MyScroller(getContext()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class MyScroller extends Scroller {

		public MyScroller(Context context) {
			super(context, new DecelerateInterpolator());
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {			
			super.startScroll(startX, startY, dx, dy, 500);
		}
	}

	public void setScrollEnable(boolean bCanScroll)
	{
		this.bCanScroll = bCanScroll;
	}

	public void init(FragmentManager fm, ViewPagerChangedListener listener)
	{
		 bIsInitFinished = false;
		 bIsNotifyDataSetChangedFromBegin = false;
		 mViewPagerChangedListener = listener;
		// Each call adds another page listener, so calling init again makes selections be
		// forwarded more than once.
		addOnPageChangeListener(new PageChangeListener());
		 this.mAdapter = new ScreenSlidePagerAdapter(fm);
		 setAdapter(mAdapter);
		
	}

	public void resetCurrentFragment()
	{
		bIsNotifyDataSetChangedFromEnd  = false;
		bIsNotifyDataSetChangedFromBegin = false;
		bIsResetCurrentFragment = true;
		// With this flag, getItemPosition recreates only the fragment at the current item and
		// keeps the others in place.
		mAdapter.notifyDataSetChanged();
	}
	
	public void notifyDataSetChangedFromBegin()
	{
		bIsResetCurrentFragment = false;
		bIsNotifyDataSetChangedFromEnd  = false;
		bIsNotifyDataSetChangedFromBegin = true;
		// For an insert at the front, every existing fragment moves one position later.
		mAdapter.notifyDataSetChanged();
	}

	public void notifyDataSetChangedFromEnd()
	{
		bIsResetCurrentFragment = false;
		bIsNotifyDataSetChangedFromBegin = false;
		bIsNotifyDataSetChangedFromEnd = true;
		// For an append at the end, existing fragments keep their stored positions.
		mAdapter.notifyDataSetChanged();
	}
	
	public void reset()
	{
		// Leaves the mode flags as they are, so whichever notify mode ran last applies again.
		mAdapter.notifyDataSetChanged();
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
	{
		private FragmentManager fm;
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}
		
		@Override
		public Fragment getItem(int position) {
			return null;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Builds the page through the listener with the container id rather than calling the
			// superclass, and records it in the map under this position.
			Fragment fragment = getItem(container.getId(), position);
			mFragmentMap.put(position, fragment);
			
			// Only instantiating the current item marks initialisation finished and clears the
			// reset flag, which ends a resetCurrentFragment pass.
			if (getCurrentItem() == position)
			{
				if (mViewPagerChangedListener != null && ischange)
				{
					mViewPagerChangedListener.onPageSelected(fragment, position);
				}
				ischange = false;
				bIsResetCurrentFragment = false;	
				bIsInitFinished = true;
			}
			return fragment;
		}
		public Fragment getItem(int layoutId, int position)
		{
			if (mViewPagerChangedListener != null)
				return mViewPagerChangedListener.getItem(layoutId, position);
			return null;
		}
		
		@Override
		public int getCount() {
			if (mViewPagerChangedListener != null)
				return mViewPagerChangedListener.getCount();
			return 0;
		}		
	
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			try {
				// Exceptions from the superclass are discarded, so a failure while setting the
				// primary fragment does not crash the pager.
				super.setPrimaryItem(container, position, object);
			} catch (Exception e) {

			}
		}

		
		@Override
		public int getItemPosition(Object object) {
			// Each fragment needs arguments holding an int "Position". In the front-insert mode, a
			// fragment at Position 2 is rewritten to 3 and mapped under 3, so repeated calls keep
			// shifting it.
			if (bIsNotifyDataSetChangedFromBegin)
			{
				// 因為可能位置已經變換，取得bundle才是正確的資料。
				Fragment f = (Fragment) object;
				Bundle data = f.getArguments();
				int nCurrentPosition = data.getInt("Position") + 1;
			
				data.putInt("Position", nCurrentPosition);
				// 變換後需重新放回鍵值對
				mFragmentMap.put(nCurrentPosition, f);
				return nCurrentPosition;
			}
			else if (bIsNotifyDataSetChangedFromEnd)
			{
			
				Fragment f = (Fragment) object;
				Bundle data = f.getArguments();
				return data.getInt("Position");
			}
			else if (bIsResetCurrentFragment)
			{
				Fragment f = (Fragment) object;
				Bundle data = f.getArguments();
				int position = data.getInt("Position");
				if (position == getCurrentItem())
				{
					return POSITION_NONE;
				}
				else
				{
					return position;
				}
			}
			else
			{
				// With no mode flag set, every fragment is recreated.
				return POSITION_NONE;
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The removal is committed with state loss allowed and executed at once, so the
			// fragment is gone before the pager continues.
			mFragmentMap.remove(position);
			FragmentTransaction trans = fm.beginTransaction();
			trans.remove((Fragment)object);
			trans.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}		
		
	}

	private class PageChangeListener implements OnPageChangeListener
	{
		@Override
		public void onPageSelected(int position) {			
			if (mViewPagerChangedListener != null && bIsInitFinished)
			{
				// Passes the fragment mapped at the position, which is null if that page hasn't
				// been instantiated.
				mViewPagerChangedListener.onPageSelected(mFragmentMap.get(position), position);
			}
		}
		@Override
		public void onPageScrollStateChanged(int arg0) { }
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) { }
		
	}
}
