/*
 * RecyclerView that sits inside a ViewPager and decides, for each drag, whether the pager may take
 * the gesture. On ACTION_DOWN it records the touch point and, when the layout manager is a
 * PagerGridLayoutManager, the current and total grid pages. On ACTION_MOVE it compares the drag
 * direction with those pages and toggles the pager's interception. Every event is still passed on
 * to RecyclerView's own dispatch, and the toggling only takes effect once setViewPager has been
 * called.
 */
package acti.tool.view;

import acti.tool.Adapter.PagerGridLayoutManager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

public class CustomRecyclerView extends RecyclerView
{
	private boolean canScroll = true;
	/**
	 * Touch origin and page state are captured on ACTION_DOWN and read by later ACTION_MOVE events
	 * of the same gesture.
	 */
	int move_x,move_y,CurrentPage,TotalPageCount;
	private ViewPager viewPager;
	private int mTouchSlop;
	
	public CustomRecyclerView(Context context)
	{
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	public CustomRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewPager(ViewPager viewPager)
	{
		this.viewPager = viewPager;
	}

	public void setcanScroll(boolean canScroll)
	{
		this.canScroll = canScroll;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {

		int action = e.getAction();
		switch (action) 
		{
			case MotionEvent.ACTION_DOWN:
			{
			  int X = (int) e.getX();
			  int Y = (int) e.getY();
			  move_x = X;
			  move_y = Y;
			  // With any other layout manager, CurrentPage and TotalPageCount keep the values from
			  // the last grid gesture, which are 0 at first.
			  if (getLayoutManager() != null && getLayoutManager() instanceof PagerGridLayoutManager)
			  {
				  PagerGridLayoutManager layoutManager = (PagerGridLayoutManager) getLayoutManager();
				  CurrentPage = layoutManager.getCurrentPage();
				  TotalPageCount = layoutManager.getTotalPageCount();
				  // Each new gesture starts with the pager free to intercept.
				  if(viewPager != null)
					  viewPager.requestDisallowInterceptTouchEvent(false);
			  }
			}
			break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_MOVE: 
			{
				
                // These locals shadow the fields, so this.move_x below is still the position
                // recorded on ACTION_DOWN.
                int move_y = (int) e.getY();
                int move_x = (int) e.getX();
                int dx = move_x - this.move_x;
                // A rightward drag (dx > 0) heads toward earlier pages, and the pager may take it
                // only on page 0; for example, CurrentPage 0 with dx 20 lets the pager intercept,
                // while CurrentPage 2 keeps the drag in the grid.
                if(dx > 0)
                {
                	if(CurrentPage == 0)
                	{
						if(viewPager != null)
							viewPager.requestDisallowInterceptTouchEvent(false);
                	}
                	else
                	{
						if(viewPager != null)
                            viewPager.requestDisallowInterceptTouchEvent(true);
                	}

                }
				else
				{
					// A dx of zero or less lands here; with TotalPageCount 3, page 2 lets the
					// pager take a leftward drag, and pages 0 and 1 keep it in the grid.
					Log.e("peter", "CurrentPage:" + CurrentPage);
					Log.e("peter", "TotalPageCount:" + TotalPageCount);
					if(CurrentPage == TotalPageCount - 1)
					{
						if(viewPager != null)
							viewPager.requestDisallowInterceptTouchEvent(false);
					}
					else
					{
						if(viewPager != null)
							viewPager.requestDisallowInterceptTouchEvent(true);
					}
				}
			}

			break;
			case MotionEvent.ACTION_UP:
				break;
		}
		return super.dispatchTouchEvent(e);
	}
}
