package acti.tool.Adapter;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays items out as pages of rows x columns cells, filled row by row, one page after another
 * along the orientation. Pages are as large as the RecyclerView, so each cell is a rows-th of its
 * height and a columns-th of its width. Used with PagerGridSnapHelper, which stops every scroll
 * on a page boundary; the listener hears the page count and the page shown.
 */
public class PagerGridLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    public interface PageListener {
        void onPageSizeChanged(int pageSize);

        void onPageSelect(int pageIndex);
    }

    private final int mRows;
    private final int mColumns;
    private final int mOnePageSize;
    private final int mOrientation;

    private int mItemWidth;
    private int mItemHeight;
    private int mOffsetX;
    private int mOffsetY;
    private int mPendingPage = -1;

    private int mPageCount = -1;
    private int mCurrentPage = -1;
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;

    private boolean mAllowContinuousScroll = true;
    private PageListener mPageListener;
    private RecyclerView mRecyclerView;

    public PagerGridLayoutManager(int rows, int columns, int orientation) {
        mRows = rows;
        mColumns = columns;
        mOrientation = orientation;
        mOnePageSize = mRows * mColumns;
    }

    public void setPageListener(PageListener pageListener) {
        mPageListener = pageListener;
        if (mPageListener != null && mPageCount >= 0) {
            mPageListener.onPageSizeChanged(mPageCount);
            if (mCurrentPage >= 0) {
                mPageListener.onPageSelect(mCurrentPage);
            }
        }
    }

    /**
     * When false, one fling moves at most one page.
     */
    public void setAllowContinuousScroll(boolean allowContinuousScroll) {
        mAllowContinuousScroll = allowContinuousScroll;
    }

    public boolean isAllowContinuousScroll() {
        return mAllowContinuousScroll;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public int getOnePageSize() {
        return mOnePageSize;
    }

    public int getCurrentPage() {
        return Math.max(mCurrentPage, 0);
    }

    public int getTotalPageCount() {
        return Math.max(mPageCount, 0);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mRecyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        mRecyclerView = null;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    private int getUsableWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getUsableHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int computePageCount(int itemCount) {
        if (itemCount <= 0) {
            return 0;
        }
        return (itemCount + mOnePageSize - 1) / mOnePageSize;
    }

    private int getPageLength() {
        return mOrientation == HORIZONTAL ? getUsableWidth() : getUsableHeight();
    }

    private int getMaxOffset() {
        int pages = computePageCount(getItemCount());
        return pages <= 1 ? 0 : (pages - 1) * getPageLength();
    }

    private int getOffset() {
        return mOrientation == HORIZONTAL ? mOffsetX : mOffsetY;
    }

    private void setOffset(int offset) {
        if (mOrientation == HORIZONTAL) {
            mOffsetX = offset;
            mOffsetY = 0;
        } else {
            mOffsetY = offset;
            mOffsetX = 0;
        }
    }

    /**
     * Left and top of a cell, measured from the start of the first page.
     */
    private int[] getItemOrigin(int position) {
        int page = position / mOnePageSize;
        int index = position % mOnePageSize;
        int row = index / mColumns;
        int column = index % mColumns;
        int left = column * mItemWidth;
        int top = row * mItemHeight;
        if (mOrientation == HORIZONTAL) {
            left += page * getUsableWidth();
        } else {
            top += page * getUsableHeight();
        }
        return new int[]{left, top};
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.isPreLayout()) {
            return;
        }
        if (getItemCount() == 0 || getUsableWidth() <= 0 || getUsableHeight() <= 0) {
            removeAndRecycleAllViews(recycler);
            setOffset(0);
            setPageCount(computePageCount(getItemCount()));
            if (getItemCount() == 0) {
                setPageIndex(0);
            }
            return;
        }
        mItemWidth = getUsableWidth() / mColumns;
        mItemHeight = getUsableHeight() / mRows;

        if (mPendingPage >= 0) {
            setOffset(mPendingPage * getPageLength());
            mPendingPage = -1;
        }
        setOffset(Math.max(0, Math.min(getOffset(), getMaxOffset())));
        fill(recycler);
        setPageCount(computePageCount(getItemCount()));
        setPageIndex(getPageIndexByOffset());
    }

    /**
     * Lays out again every cell that meets the visible area at the current offset.
     */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int visibleLeft = mOffsetX;
        int visibleTop = mOffsetY;
        int visibleRight = visibleLeft + getUsableWidth();
        int visibleBottom = visibleTop + getUsableHeight();

        int pageLength = getPageLength();
        int firstPage = pageLength > 0 ? Math.max(0, getOffset() / pageLength) : 0;
        int start = firstPage * mOnePageSize;
        int end = Math.min(getItemCount(), start + mOnePageSize * 2);

        int widthUsed = getUsableWidth() - mItemWidth;
        int heightUsed = getUsableHeight() - mItemHeight;
        for (int i = start; i < end; i++) {
            int[] origin = getItemOrigin(i);
            int left = origin[0];
            int top = origin[1];
            if (left + mItemWidth <= visibleLeft || left >= visibleRight
                    || top + mItemHeight <= visibleTop || top >= visibleBottom) {
                continue;
            }
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, widthUsed, heightUsed);
            int l = getPaddingLeft() + left - mOffsetX;
            int t = getPaddingTop() + top - mOffsetY;
            layoutDecoratedWithMargins(view, l, t, l + getDecoratedMeasuredWidth(view),
                    t + getDecoratedMeasuredHeight(view));
        }
        for (RecyclerView.ViewHolder holder : new java.util.ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        if (getChildCount() == 0 && getItemCount() == 0) {
            return 0;
        }
        int offset = getOffset();
        int target = Math.max(0, Math.min(offset + delta, getMaxOffset()));
        int consumed = target - offset;
        if (consumed == 0) {
            return 0;
        }
        setOffset(target);
        fill(recycler);
        return consumed;
    }

    @Override
    public void onScrollStateChanged(int state) {
        mScrollState = state;
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            setPageIndex(getPageIndexByOffset());
        }
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        int[] snapOffset = getSnapOffset(targetPosition);
        return new PointF(Integer.signum(snapOffset[0]), Integer.signum(snapOffset[1]));
    }

    /**
     * Distance from the current offset to the start of the page that holds the position.
     */
    public int[] getSnapOffset(int targetPosition) {
        int page = getPageIndexByPosition(targetPosition);
        if (mOrientation == HORIZONTAL) {
            return new int[]{page * getUsableWidth() - mOffsetX, 0};
        }
        return new int[]{0, page * getUsableHeight() - mOffsetY};
    }

    /**
     * A shown view of the page nearest to the current offset, or null when none is laid out.
     */
    public View findSnapView() {
        if (getChildCount() == 0) {
            return null;
        }
        int page = getPageIndexByOffset();
        View nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getPosition(child);
            int childPage = getPageIndexByPosition(position);
            int distance = Math.abs(childPage - page);
            if (distance < nearestDistance) {
                nearest = child;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    public int getPageIndexByPosition(int position) {
        return position / mOnePageSize;
    }

    /**
     * The page whose start is nearest to the current offset.
     */
    public int getPageIndexByOffset() {
        int pageLength = getPageLength();
        if (pageLength <= 0) {
            return 0;
        }
        int offset = getOffset();
        return (offset + pageLength / 2) / pageLength;
    }

    /**
     * The page the current offset lies in, counting a partly scrolled page as the earlier one.
     */
    public int getPageIndexAtOffsetStart() {
        int pageLength = getPageLength();
        if (pageLength <= 0) {
            return 0;
        }
        return getOffset() / pageLength;
    }

    public int getPageFirstPosition(int pageIndex) {
        return pageIndex * mOnePageSize;
    }

    @Override
    public void scrollToPosition(int position) {
        scrollToPage(getPageIndexByPosition(position));
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        smoothScrollToPage(getPageIndexByPosition(position));
    }

    /**
     * Jumps to the page without animation. Before the first layout the page is kept and applied
     * by it.
     */
    public void scrollToPage(int pageIndex) {
        int pageCount = computePageCount(getItemCount());
        if (pageIndex < 0 || (pageCount > 0 && pageIndex >= pageCount)) {
            return;
        }
        if (mRecyclerView == null || getPageLength() <= 0 || pageCount == 0) {
            mPendingPage = pageIndex;
            requestLayout();
            return;
        }
        int delta = pageIndex * getPageLength() - getOffset();
        if (mOrientation == HORIZONTAL) {
            mRecyclerView.scrollBy(delta, 0);
        } else {
            mRecyclerView.scrollBy(0, delta);
        }
        setPageIndex(pageIndex);
    }

    public void smoothScrollToPage(int pageIndex) {
        int pageCount = computePageCount(getItemCount());
        if (pageIndex < 0 || pageIndex >= pageCount) {
            return;
        }
        if (mRecyclerView == null || getPageLength() <= 0) {
            scrollToPage(pageIndex);
            return;
        }
        int delta = pageIndex * getPageLength() - getOffset();
        if (mOrientation == HORIZONTAL) {
            mRecyclerView.smoothScrollBy(delta, 0);
        } else {
            mRecyclerView.smoothScrollBy(0, delta);
        }
    }

    public void prePage() {
        smoothScrollToPage(getPageIndexByOffset() - 1);
    }

    public void nextPage() {
        smoothScrollToPage(getPageIndexByOffset() + 1);
    }

    private void setPageCount(int pageCount) {
        if (pageCount >= 0 && pageCount != mPageCount) {
            mPageCount = pageCount;
            if (mPageListener != null) {
                mPageListener.onPageSizeChanged(pageCount);
            }
        }
    }

    private void setPageIndex(int pageIndex) {
        if (pageIndex != mCurrentPage) {
            if (mScrollState != RecyclerView.SCROLL_STATE_IDLE) {
                return;
            }
            mCurrentPage = pageIndex;
            if (mPageListener != null) {
                mPageListener.onPageSelect(pageIndex);
            }
        }
    }
}
