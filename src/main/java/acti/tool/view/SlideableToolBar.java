/*
 * Turns a LinearLayout into a strip of square cells that scrolls along its orientation by drag and
 * fling and settles on cell boundaries. Every touch goes through dispatchTouchEvent into the
 * GestureDetector, whose onScroll and onFling callbacks only move the Scroller's target.
 * computeScroll then reads the Scroller, clamps or pins the value, and applies it with scrollTo.
 * The Scroller's current value is the shared scroll position, so each step that reads or moves it
 * locks on it. onLayout must run with children before unit and maxPosition are set; while unit is
 * 0, releases are not snapped.
 */
package acti.tool.view;

import acti.com.util.JUtil;
import acti.tool.listener.OnSlideableToolBarChangedListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class SlideableToolBar extends LinearLayout implements GestureDetector.OnGestureListener{

	private GestureDetector mGesture;
	private Scroller mScroller;
	private int orientation;
	/**
	 * 60 dp in pixels; getContext() works here because field initializers run after the
	 * LinearLayout constructor has set the context.
	 */
	private final int DefaultUnit=JUtil.dip2px(getContext(), 60);
	
	/**
	 * Snapped target of the current fling, set by adjustFinalPosition and enforced by
	 * computeScroll.
	 */
	private int finalPosition;
	/**
	 * Side length of every child in pixels; 0 until the first layout with children.
	 */
	private int unit;
	/**
	 * Visible-child count seen by the last layout; a change in it triggers the scroll reset and
	 * the maxPosition recomputation.
	 */
	private int canVisibleChildCount;
	private int actualLength;
	private int totalLength;
	/**
	 * Largest scroll offset, the length of cells that does not fit; 0 when they all fit.
	 */
	private int maxPosition;
	/**
	 * True while computeScroll is animating; callbacks then skip invalidate and the start notice,
	 * since the running animation already redraws.
	 */
	private boolean isReDraw;
	private Direction mDirection;
	
	public enum Direction{
		Increase,Decrease,None
	}
	
	/**
	 * Set by onFling, cleared by onDown or when the animation ends; it picks the fling branch in
	 * computeScroll and blocks the release snap.
	 */
	private boolean hasFling;
	private OnSlideableToolBarChangedListener statusChangeListener;
	

	public SlideableToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		orientation=getOrientation();
		mGesture=new GestureDetector(getContext(),this);
		mScroller=new Scroller(context);
		isReDraw=false;
		unit=0;
		canVisibleChildCount=0;
	}
	
	/**
	 * 初始化
	 * @param mStatusChangeListener
	 */
	public void setOnStatusChangeListener(OnSlideableToolBarChangedListener mStatusChangeListener){
		this.statusChangeListener=mStatusChangeListener;
		// Zeroing the count makes the next layout see a change, so it recomputes maxPosition and
		// scrolls back to the start.
		canVisibleChildCount=0;
		
	}
	
	/**
	 * 重新绘制
	 */
	protected synchronized void onLayout(boolean changed, int l, int t, int r,
			int b) {
		if(getChildCount()>0){
			if(orientation==VERTICAL)
				totalLength=getHeight();
			else
				totalLength=getWidth();

			// unit splits the length into whole cells: with DefaultUnit 120 and 500 pixels,
			// 500/120 is 4 cells of 125; a length below DefaultUnit gives one cell of its own
			// size, and an exact multiple keeps DefaultUnit.
			if((totalLength%DefaultUnit)==0)
				unit=DefaultUnit;
			else
				unit=totalLength/Math.max(1, totalLength/DefaultUnit);

			// Sizes are written into the existing layout params and take effect on a later measure
			// pass, such as the one posted below.
			for(int i=0;i<getChildCount();++i){
				getChildAt(i).getLayoutParams().width=unit;
				getChildAt(i).getLayoutParams().height=unit;
			}
			actualLength=0;
			int visibleChildCount=0;
			// Children that are not VISIBLE are left out of actualLength.
			for(int i=0;i<getChildCount();++i){
				if(getChildAt(i).getVisibility()==View.VISIBLE){
					++visibleChildCount;
					actualLength+=unit;
				}
			}
			// maxPosition and the reset are redone only when the visible count changes; for
			// example 7 cells of 125 in 500 pixels give maxPosition 375.
			if(canVisibleChildCount!=visibleChildCount){
				canVisibleChildCount=visibleChildCount;
				if(actualLength < totalLength){
					maxPosition=0;
				}else{
					maxPosition=actualLength-totalLength;
				}
				// Stopping the Scroller and zeroing both targets makes later gestures start from
				// 0, matching scrollTo(0, 0).
				synchronized (mScroller) {
					mScroller.forceFinished(true);
					mScroller.setFinalX(0);
					mScroller.setFinalY(0);
					mScroller.computeScrollOffset();
					scrollTo(0, 0);
				}

				// Posted rather than called because this runs inside a layout pass; the new pass
				// picks up the cell sizes set above.
				post(new Runnable(){
					@Override
					public void run() {
						requestLayout();
					}
				});
			}
		}
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Consumes every event itself; children only get the press from onDown and the release from
	 * onSingleTapUp.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		mGesture.onTouchEvent(event);
		// A release after a drag snaps to the nearest cell: unit 125 and position 190 give level 1
		// and remainder 65, above 62, so a zero-duration scroll to 250 follows.
		if(event.getAction()==MotionEvent.ACTION_UP){
			if(!hasFling && unit>0){
				synchronized (mScroller) {
					if(orientation==LinearLayout.VERTICAL){
						int level=mScroller.getCurrY()/unit;
						int point=mScroller.getCurrY()%unit;
						if(point!=0){
							if(point>unit/2){
								++level;
							}
							// A target past maxPosition is clamped afterwards by computeScroll.
							mScroller.startScroll(0, mScroller.getCurrY(), 0, level*unit-mScroller.getCurrY(), 0);
							if(!isReDraw){
								invalidate();
							}
						}
					}
					else{
						int level=mScroller.getCurrX()/unit;
						int point=mScroller.getCurrX()%unit;
						if(point!=0){
							if(point>unit/2){
								++level;
							}
							mScroller.startScroll(mScroller.getCurrX(),0,level*unit-mScroller.getCurrX(), 0, 0);
							if(!isReDraw){
								invalidate();
							}
						}
					}
				}
			}
		}
		return true;
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		 synchronized (mScroller) {
			 // While the Scroller runs, each frame applies its value; once it stops, the else
			 // branch finishes a fling at finalPosition and clears both flags.
			 if(mScroller.computeScrollOffset()){
			 	isReDraw=true;

				 // A fling follows the Scroller's deceleration until it passes finalPosition in
				 // mDirection, then stays pinned there; Direction.None jumps straight to it.
				 if(hasFling){
					 if(orientation==LinearLayout.VERTICAL){
						 if(mDirection==Direction.Decrease){
							 if(mScroller.getCurrY()>finalPosition)
								 scrollTo(0, mScroller.getCurrY());
							 else{
								 scrollTo(0,finalPosition);
								 mScroller.setFinalY(finalPosition);
								 mScroller.computeScrollOffset();
							 }
						 }else if(mDirection==Direction.Increase){
							 if(mScroller.getCurrY()<finalPosition)
								 scrollTo(0, mScroller.getCurrY());
							 else{
								 scrollTo(0,finalPosition);
								 mScroller.setFinalY(finalPosition);
								 mScroller.computeScrollOffset();
							 }
						 }else{
							 scrollTo(0, finalPosition);
							 mScroller.setFinalY(finalPosition);
							 mScroller.computeScrollOffset();
						 }
					 }else{
						 if(mDirection==Direction.Decrease){
							 if(mScroller.getCurrX()>finalPosition)
								 scrollTo(mScroller.getCurrX(), 0);
							 else{
								 scrollTo(finalPosition,0);
								 mScroller.setFinalX(finalPosition);
								 mScroller.computeScrollOffset();
							 }
						 }else if(mDirection==Direction.Increase){
							 if(mScroller.getCurrX()<finalPosition)
								 scrollTo(mScroller.getCurrX(), 0);
							 else{
								 scrollTo(finalPosition,0);
								 mScroller.setFinalX(finalPosition);
								 mScroller.computeScrollOffset();
							 }
						 }else{
							 scrollTo(finalPosition, 0);
							 mScroller.setFinalX(finalPosition);
							 mScroller.computeScrollOffset();
						 }
					 }
				 }
				 else{
					 // A drag or snap is clamped to 0..maxPosition; the bound is also written into
					 // the Scroller because the next gesture reads its start from the Scroller's
					 // current value.
					 if(orientation==LinearLayout.VERTICAL){
						 if(mScroller.getCurrY()<=0){
							 scrollTo(0, 0);
							 mScroller.setFinalY(0);
							 mScroller.computeScrollOffset();
						 }
						 else{
							 if(mScroller.getCurrY()>=maxPosition){
								 scrollTo(0, maxPosition);
								 mScroller.setFinalY(maxPosition);
								 mScroller.computeScrollOffset();
							 }
							 else
								 scrollTo(0, mScroller.getCurrY());
						 }
					 }else{
						 if(mScroller.getCurrX()<=0){
							 scrollTo(0, 0);
							 mScroller.setFinalX(0);
							 mScroller.computeScrollOffset();
						 }
						 else if(mScroller.getCurrX()>=maxPosition){
							 scrollTo(maxPosition, 0);
							 mScroller.setFinalX(maxPosition);
							 mScroller.computeScrollOffset();
						 }
						 else
							 scrollTo(mScroller.getCurrX(), 0);
					 }
				 }
				 // Keeps frames coming until computeScrollOffset reports the end.
				 postInvalidate();
			}
			else{
				// A fling that stops short of its target jumps there: from 0 with unit 125, a
				// fling landing at 190 was given finalPosition 250, so the bar moves from 190 to
				// 250 here.
				if(hasFling){
					if(orientation==LinearLayout.VERTICAL){
						scrollTo(0, finalPosition);
						mScroller.setFinalY(finalPosition);
						mScroller.computeScrollOffset();
					}else{
						scrollTo(finalPosition, 0);
						mScroller.setFinalX(finalPosition);
						mScroller.computeScrollOffset();
					}
				}
				isReDraw=false;
				hasFling=false;
			}
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// A new touch cancels any running fling or snap, so the bar stops where it is.
		hasFling=false;
		synchronized (mScroller) {
			mScroller.forceFinished(true);
		}
		// Lets the children see the press, since dispatchTouchEvent does not pass events on.
		super.dispatchTouchEvent(e);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		hasFling=true;
		int startX=0,startY=0;
		synchronized (mScroller) {
			if(orientation==LinearLayout.VERTICAL){
				startY=mScroller.getCurrY();
				// Velocity is halved and negated so the content follows the finger; the bounds are
				// left open and the landing point is snapped afterwards.
				mScroller.fling(0,mScroller.getCurrY(),0, (int)-(velocityY/2),0,0,Integer.MIN_VALUE,Integer.MAX_VALUE);
				adjustFinalPosition(mScroller.getFinalY(),startY);
			}
			else{
				startX=mScroller.getCurrX();
				mScroller.fling(mScroller.getCurrX(),0, (int)-(velocityX/2), 0,Integer.MIN_VALUE,Integer.MAX_VALUE,0,0);
				adjustFinalPosition(mScroller.getFinalX(),startX);
			}

			if(!isReDraw){
				invalidate();


				// The listener hears of a start only when no animation is running and the snapped
				// target differs from the start point.
				if(statusChangeListener!=null && (orientation==LinearLayout.VERTICAL ? startY : startX)!=finalPosition){
					statusChangeListener.onStartScroll();
				}
			}
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		int startX,startY;
		synchronized (mScroller) {
			if(orientation==LinearLayout.VERTICAL){
				startY=mScroller.getCurrY();
				int fakeDistanceY=(int)distanceY;
				// A zero-duration scroll: at the next computeScroll the position becomes the old
				// value plus the drag distance, which is then clamped.
				mScroller.startScroll(0, mScroller.getCurrY(), 0, fakeDistanceY, 0);

				if(!isReDraw){
					invalidate();
					if(statusChangeListener!=null){
						// No notice when already at 0 and dragging further back, or at maxPosition
						// and dragging further forward, since nothing will move.
						if(!(startY==0 && fakeDistanceY<0) && !(startY==maxPosition && fakeDistanceY>0)){
							statusChangeListener.onStartScroll();
						}

					}
				}
			}else{
				startX=mScroller.getCurrX();
				int fakeDistanceX=(int)distanceX;
				mScroller.startScroll(mScroller.getCurrX(), 0, fakeDistanceX, 0,0);

				if(!isReDraw){
					invalidate();
					if(statusChangeListener!=null){
						if(!(startX==0 && fakeDistanceX<0) && !(startX==maxPosition && fakeDistanceX>0)){
							statusChangeListener.onStartScroll();
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The tap's release reaches the children here, completing the press forwarded by onDown.
		super.dispatchTouchEvent(e);
		return true;
	}
	
	/**
	 * Sets finalPosition to a unit boundary within 0..maxPosition, or to 0 when the children fit.
	 * For example, unit 125 and 190 give level 1 with remainder 65, which is at least 62, so the
	 * result is 250. The direction from the start tells computeScroll which side counts as passing
	 * it. In vertical bars startPosition holds the Y start.
	 */
	private void adjustFinalPosition(int scrollLocation,int startPosition){
		if(actualLength <= totalLength){
			finalPosition=0;
		}else{
			if(scrollLocation <= 0){
				finalPosition=0;
			}
			else if(scrollLocation >= maxPosition){
				finalPosition=maxPosition;
			}
			else{
				int level=scrollLocation / unit;
				int point=scrollLocation % unit;
				if(point >= unit / 2){
					++level;
				}
				finalPosition=unit * level;
			}
		}

		// Direction is measured from the start point, so a target equal to it yields None and
		// computeScroll goes straight there.
		if(finalPosition < startPosition){
			mDirection=Direction.Decrease;
		}else if(finalPosition > startPosition){
			mDirection=Direction.Increase;
		}else{
			mDirection=Direction.None;
		}
	}

}
