/*
 * ViewPager that lets the current page's grid keep horizontal swipes until that grid is on its
 * first or last page. It reads the current fragment's mRecyclerView and defers to ViewPager's own
 * interception only at those ends. The adapter must be a FragmentPagerAdapter whose items are
 * TabSnapShotFragment instances, or the casts fail.
 */
package acti.tool.view;

import acti.mobile.client.channel.preview.TabSnapShotFragment;
import acti.tool.Adapter.PagerGridLayoutManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CustomVPager extends ViewPager
{
    int CurrentPage,TotalPageCount;
    public CustomVPager(Context context)
    {
        super(context);
    }
    public CustomVPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean isCanTouch = false;
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) this.getAdapter();
        TabSnapShotFragment fragment = (TabSnapShotFragment)adapter.getItem(this.getCurrentItem());
        if(fragment.mRecyclerView != null && fragment.mRecyclerView.getLayoutManager() instanceof PagerGridLayoutManager)
        {
            PagerGridLayoutManager layoutManager = (PagerGridLayoutManager) fragment.mRecyclerView.getLayoutManager();
            CurrentPage = layoutManager.getCurrentPage();
            TotalPageCount = layoutManager.getTotalPageCount();
            // With TotalPageCount 3, pages 0 and 2 allow interception and page 1 does not; with a
            // single page, page 0 is both ends.
            isCanTouch = (CurrentPage == 0 || CurrentPage == TotalPageCount - 1);
            return isCanTouch && super.onInterceptTouchEvent(event);
        }
        else
            return super.onInterceptTouchEvent(event);
    }
}
