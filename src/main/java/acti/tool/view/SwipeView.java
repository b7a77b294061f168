/*
 * Shows one of up to three pages by resizing a one-pixel-high spacer view at child index 0 rather
 * than scrolling: the layout stays scrolled to two panel widths, so with pages one panel wide a
 * spacer of 2*Panel_Width, Panel_Width or 0 puts the first, second or third page after it in view.
 * Drags change the spacer width through adjustBuffer; on release dispatchTouchEvent starts a
 * Scroller whose per-frame deltas computeScroll feeds to adjustBuffer until the width rests on a
 * page, then pageChangedCallBack reports it. The spacer is created by the first layout, which must
 * happen before initView or any add method.
 */
package acti.tool.view;

import acti.tool.listener.OnPageChangedListener;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class SwipeView extends LinearLayout implements GestureDetector.OnGestureListener{
	
	/**
	 * Spacer at child index 0; its width is the whole page state.
	 */
	private View buffer;
	/**
	 * Width of the view at its first layout, used as one page width.
	 */
	private int Panel_Width;
	private Scroller mScroller;
	/**
	 * False while a settle animation runs in computeScroll; exposed by isScrolling.
	 */
	private boolean isScrollerFinish=true;
	
	public enum Position{
		Left,Middle,Right
	}
	
	/**
	 * Left, Middle and Right stand for spacer widths 2*Panel_Width, Panel_Width and 0, as set by
	 * pageChangedCallBack.
	 */
	private Position position;

	/**
	 * 50 dp in pixels; releases within this distance of the start width spring back unless flung.
	 */
	private int PageChangeThreshold;
	private int duration;
	private GestureDetector mGesture;
	/**
	 * Spacer width when the current gesture began.
	 */
	private int startBufferLength;
	private boolean hasFling;
	private int childId;
	private OnPageChangedListener onPageChangedListener;
	
	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller=new Scroller(context);
		setOrientation(LinearLayout.HORIZONTAL);

		PageChangeThreshold=(int)(context.getResources().getDisplayMetrics().density*50);
		duration=300;
		mGesture=new GestureDetector(getContext(), this);
		setBackgroundColor(Color.BLACK);
		childId=1;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs only when not even the spacer exists; Panel_Width is fixed from this width and
		// later layouts do not change it.
		if(getChildCount()==0){
			Panel_Width=getWidth();

			buffer=new View(getContext());

			LinearLayout.LayoutParams layoutParams=new LayoutParams(Panel_Width, 1);

			buffer.setLayoutParams(layoutParams);

			addView(buffer);

			// The scroll stays at two panels from here on; all movement comes from the spacer
			// width.
			scrollTo(Panel_Width*2, 0);
		}
		super.onLayout(changed, l, t, r, b);
	}
	
	public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
		this.onPageChangedListener = onPageChangedListener;
	}

	/**
	 * Without a left page the spacer takes two panels, so the middle page, then first after it,
	 * still lands in view.
	 */
	public void initView(View left,View middle,View right){
		 synchronized(this) {
			LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)buffer.getLayoutParams();

			if(left!=null){
				layoutParams.width=Panel_Width;

				left.setId(childId);
				addView(left);
				++childId;

			}else{
				layoutParams.width=Panel_Width*2;
			}
			if(middle!=null){
				middle.setId(childId);
				addView(middle);
				++childId;
			}
			if(right!=null){
				right.setId(childId);
				addView(right);
				++childId;

			}

			buffer.setLayoutParams(layoutParams);
			position=Position.Middle;
			pageChangedCallBack();
		}
	}

	 /**
	  * Index 1 is the first page after the spacer; null when there are no pages.
	  */
	 public View getLeftView() {
		 synchronized (this) {
			 return getChildAt(1);
		 }
	 }

	/**
	 * With no pages this returns the spacer itself.
	 */
	public View getRightView() {
		 synchronized (this) {
			 return getChildAt(getChildCount() - 1);
		 }
	}
	
	/**
	 * Maps the spacer width to the page in view: with four children, width 0, Panel_Width and
	 * anything else give children 3, 2 and 1; null when no case fits, such as one page with a
	 * one-panel spacer.
	 */
	public View getCurrentVisibilityView(){
		synchronized(this) {
			LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)buffer.getLayoutParams();
			if(getChildCount()==2){
				if(layoutParams.width==Panel_Width*2){
					return getChildAt(1);
				}
			}else if(getChildCount()==3){
				if(layoutParams.width==Panel_Width){
					return getChildAt(2);
				}else{
					return getChildAt(1);
				}
			}else if(getChildCount()==4){
				if(layoutParams.width==0){
					return getChildAt(3);
				}else if(layoutParams.width==Panel_Width){
					return getChildAt(2);
				}else{
					return getChildAt(1);
				}
			}
			return null;
		}
	}
	
	public void removeAllChildView(){
		synchronized(this) {
			// Stops at index 1 so the spacer survives; its width returns to one panel.
			for(int i=getChildCount()-1;i>=1;i--){
				removeViewAt(i);
			}
			LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)buffer.getLayoutParams();

			layoutParams.width=Panel_Width;
			buffer.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Inserting at index 1 pushes every page right by a panel, so the spacer shrinks by a panel to
	 * keep the shown page in view: spacer Panel_Width with two pages becomes 0, leaving the old
	 * second page at 2*Panel_Width. Other cases add nothing and return false.
	 */
	public boolean addViewFromLeft(View view){
		synchronized(this){
			boolean result=false;
			LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)buffer.getLayoutParams();
			if(getChildCount()==1){
				layoutParams.width=Panel_Width*2;
				result=true;
			}
			else if(getChildCount()==2 || 
					(getChildCount()==3 && (position==Position.Left || position==Position.Middle)) ||
					(getChildCount()==4 && position==Position.Left)){
				layoutParams.width=(getChildCount()==3 && position==Position.Middle)?0:Panel_Width;
				result=true;
			}
			if(result){
				buffer.setLayoutParams(layoutParams);
				view.setId(childId);

				addView(view, 1);
				++childId;
				// A fourth page drops the rightmost one, keeping at most three.
				if(getChildCount()==5){
					removeViewAt(4);
				}
				pageChangedCallBack();
			}
			return result;
		}
	}
	
	/**
	 * Appending leaves the spacer alone unless a fourth page appears; then the leftmost page is
	 * removed and the spacer set to one panel, which keeps the page shown before at 2*Panel_Width.
	 */
	public boolean addViewFromRight(View view){
		synchronized(this){
			if((getChildCount()==1 || getChildCount()==2) ||
					(getChildCount()==3 && (position==Position.Right || position==Position.Middle)) ||
					(getChildCount()==4 && position==Position.Right)){
				view.setId(childId);

				addView(view, getChildCount());
				++childId;
				if(getChildCount()==5){
					LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)buffer.getLayoutParams();
					layoutParams.width=Panel_Width;
					buffer.setLayoutParams(layoutParams);
					removeViewAt(1);
				}

				pageChangedCallBack();
				return true;
			}
			return false;
		}
	}
	
	public void askPageStatus(){
		synchronized(this){
			pageChangedCallBack();
		}
	}
	
	/**
	 * Turns the spacer width into position and tells the listener whether a page lies on each side
	 * of the shown slot: Panel_Width with four children reports (true, true), 2*Panel_Width with
	 * three reports (false, true). Widths between boundaries report nothing.
	 */
	private void pageChangedCallBack(){
		LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)buffer.getLayoutParams();
		if(layoutParams.width==Panel_Width){
			position=Position.Middle;
			if(onPageChangedListener!=null){
				if(getChildCount()==3 || getChildCount()==2){
					onPageChangedListener.onPageSelected(true, false);
				}else if(getChildCount()==4){
					onPageChangedListener.onPageSelected(true, true);
				}else if(getChildCount()==1){
					onPageChangedListener.onPageSelected(false, false);
				}
			}
		}else if(layoutParams.width==Panel_Width*2){
			position=Position.Left;
			if(onPageChangedListener!=null){
				if(getChildCount()==2 || getChildCount()==1){
					onPageChangedListener.onPageSelected(false, false);
				}else if(getChildCount()>=3){
					onPageChangedListener.onPageSelected(false, true);
				}
			}
		}else if(layoutParams.width==0){
			position=Position.Right;
			if(onPageChangedListener!=null){
				if(getChildCount()==2){
					onPageChangedListener.onPageSelected(false, false);
				}else if(getChildCount()>=3){
					onPageChangedListener.onPageSelected(true, false);
				}
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector runs first so onFling can set hasFling before the release is judged below.
		mGesture.onTouchEvent(event);
		synchronized(this){
			if(event.getAction()==MotionEvent.ACTION_UP && event.getPointerCount()==1){
				LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)buffer.getLayoutParams();
				// How far the spacer moved since the touch began; positive means it shrank.
				int offset=startBufferLength-layoutParams.width;
				if(offset!=0){
					// A short drag without a fast fling springs back: the animation's total of
					// -offset restores startBufferLength, over 300 ms scaled by the share of a
					// panel covered.
					if(Math.abs(offset)<=PageChangeThreshold && !hasFling){
						if(Math.abs(offset)<=PageChangeThreshold){
							isScrollerFinish=false;//回归所需过程
							mScroller.startScroll(0,0, -offset, 0, (int)(duration*(Math.abs(offset*1.0)/Panel_Width)));//回归所需过程
							invalidate();//回归所需过程
						}
					}else {
						int eachOffset;
						// Otherwise the width finishes moving the way it was going: with
						// Panel_Width 1000, start 1000 and width 700, eachOffset is 700, so the
						// width ends at 0 over 210 ms; a width already on a boundary gets 0.
						if((layoutParams.width<Panel_Width*2 && layoutParams.width>Panel_Width)){
							if(startBufferLength>layoutParams.width){
								eachOffset=layoutParams.width-Panel_Width;
							}else{
								eachOffset=layoutParams.width-Panel_Width*2;
							}
						}else if(layoutParams.width<Panel_Width && layoutParams.width>0){
							if(startBufferLength>layoutParams.width){
								eachOffset=layoutParams.width;
							}else{
								eachOffset=layoutParams.width-Panel_Width;
							}
						}else{
							eachOffset=0;
						}

						isScrollerFinish=false;//计算Scoller所需要的过程
						mScroller.startScroll(0,0, eachOffset, 0, (int)(duration*(Math.abs(eachOffset*1.0)/Panel_Width)));//计算Scoller所需要的过程
						invalidate();//计算Scoller所需要的过程
					}
				}
			}
		}
		
		// Children get every event, including drags that also move the pages.
		super.dispatchTouchEvent(event);
		return true;
	}
	
	private void adjustBuffer(int eachOffset){

		LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)buffer.getLayoutParams();

		// The offset applies only where a page exists on that side: always with three pages, and
		// with two the width moves only toward the range of one to two panels.
		if(getChildCount()==4 ||
				(getChildCount()==3 && ((layoutParams.width<Panel_Width*2 && eachOffset<0) || (layoutParams.width>Panel_Width && eachOffset>0))) ||
				(getChildCount()==2 && (layoutParams.width>=Panel_Width && layoutParams.width<Panel_Width*2))){
			layoutParams.width-=eachOffset;
		}

		if(layoutParams.width<0){
			layoutParams.width=0;
		}else if(layoutParams.width>Panel_Width*2){
			layoutParams.width=Panel_Width*2;
		}
		// One gesture crosses at most one page: a start at 2*Panel_Width cannot go below
		// Panel_Width, a start at 0 cannot go above it.
		if((startBufferLength==Panel_Width*2 && layoutParams.width<Panel_Width) ||
				(startBufferLength==0 && layoutParams.width>Panel_Width) ||
				(getChildCount()==2 && startBufferLength==Panel_Width && layoutParams.width<Panel_Width)){
			layoutParams.width=Panel_Width;
		}

		buffer.setLayoutParams(layoutParams);
	}

	@Override
	public void computeScroll() {
		synchronized(this){
			if(!isScrollerFinish){
				int oldX=mScroller.getCurrX();
				// Each frame passes only the change since the last frame, so the deltas add up to
				// the total chosen on release.
				if(mScroller.computeScrollOffset()){
					int dx=mScroller.getCurrX()-oldX;
					adjustBuffer(dx);

					postInvalidate();
				}else{
					// Every animation starts at X 0 and frames are measured against the previous
					// getCurrX, so the Scroller is set back to 0 before the page is reported.
					mScroller.setFinalX(0);//回归所需过程
					mScroller.computeScrollOffset();//回归所需过程
					pageChangedCallBack();
					isScrollerFinish=true;//回归所需过程
				}
			}
		}
		super.computeScroll();
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		synchronized(this){
			mScroller.forceFinished(true);
			LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)buffer.getLayoutParams();
			// A touch during a settle keeps the older start width, so the release is judged
			// against the page the gesture began on.
			if(layoutParams.width%Panel_Width==0){
				startBufferLength=layoutParams.width;
			}

			hasFling=false;

			return false;

		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		synchronized(this){
			// Only a horizontal fling faster than 3000 pixels per second counts; it makes the
			// release complete the page change even after a short drag.
			if(Math.abs(velocityX)>3000){
				hasFling=true;

			}
			return false;

		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		synchronized(this){
			// distanceX is positive when the finger moves left, which shrinks the spacer and
			// brings the page on the right into view.
			int eachOffset=Math.round(distanceX);
			adjustBuffer(eachOffset);
			return false;
		}
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean isScrolling(){
		return !isScrollerFinish;
	}
}
