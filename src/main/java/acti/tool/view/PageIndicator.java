/*
 * A contract for a page indicator that listens to a ViewPager's page changes. It binds to a pager,
 * optionally at a start page, follows the selected item, refreshes when data changes, and passes
 * page events on to another listener.
 */
package acti.tool.view;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * 绑定到vp
     */
    public void setViewPager(ViewPager vp);

    /**
     * 绑定到vp，并指定第一次显示的页面
     */
    public void setViewPager(ViewPager vp, int initialPosition);

    /**
     * 指定显示的页面
     */
    public void setCurrentItem(int item);

    /**
     * 数据变动时刷新
     */
    public void notifyDataSetChanged();

    /**
     * 设置监听
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
