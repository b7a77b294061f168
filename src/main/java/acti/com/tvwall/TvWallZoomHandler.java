/*
 * Turns touch gestures into a Matrix that fits a bitmap into a view, then zooms it between 1x and
 * 2x and pans it. Callers run init() to create the pinch detector, then initMeasure() to build the
 * fitted matrix. Until that succeeds, the matrix is null and detect() and onDoubleTap() do
 * nothing. detect() feeds the pinch listener and handles drags, and each scale or pan ends in
 * fixTrans() to keep the content within the view. Calling setZoomStatus() before initMeasure()
 * restores a scale and offset read earlier from getSaveScale(), getViewSize() and getDrawPoint().
 */
package acti.com.tvwall;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class TvWallZoomHandler {

	// We can be in one of these 3 states
	public static enum MotionStatus {NONE, DRAG, ZOOM};
	private Context context;
	/**
	 * DRAG is set on finger down and ZOOM while a pinch runs. Only DRAG pans, so after a pinch a
	 * new ACTION_DOWN is needed before dragging works again.
	 */
	private MotionStatus mode;

	/**
	 * matrix is null until initMeasure(). initMatrix keeps the fitted, centered matrix that a
	 * double tap past MaxScale restores.
	 */
	private Matrix matrix, initMatrix;

	// Remember some things for zooming
	private PointF last, start;
	private final float MinScale = 1.0f;
	private final float MaxScale = 2.0f;
	/**
	 * origWidth and origHeight are the fitted size at scale 1, so origWidth * saveScale is the
	 * width currently on screen.
	 */
	private float origWidth = 0, origHeight = 0, saveScale;
	private int viewWidth, viewHeight, bitmapWidth, bitmapHeight;

	private float[] oldViewSize, drawPoint;

	private ScaleGestureDetector scaleDetector;

	public TvWallZoomHandler(Context context) {
		mode = MotionStatus.NONE;
		bitmapHeight = 0;
		
		this.context = context;
		
	}

	public void init(){
		
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		last = new PointF();
		start = new PointF();
		mode = MotionStatus.NONE;

		origWidth = 0;
		origHeight = 0;
		
		matrix = null;
		
	}
	
	public Matrix getScaleMatrix(){
		return matrix;
	}
	
	public Matrix getInitMatrix(){
		return initMatrix;
	}
	
	public boolean detect(MotionEvent motionEvent) {

		if (matrix != null) {

			// Handle touch events here...
			scaleDetector.onTouchEvent(motionEvent);

			PointF curr = new PointF(motionEvent.getX(), motionEvent.getY());
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					last.set(curr);
					start.set(last);
					mode = MotionStatus.DRAG;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == MotionStatus.DRAG) {

						// Dragging only applies while zoomed in
						if(saveScale > 1) {
							float deltaX = curr.x - last.x;
							float deltaY = curr.y - last.y;
							// The delta is zeroed on any axis where the zoomed content fits. With
							// viewWidth 1000, origWidth 800 and saveScale 1.2, the content is 960
							// wide, so there is no horizontal pan.
							float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
							float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * saveScale);
							// Move only along the axes where the content is larger than the view
							if( viewWidth <= origWidth * saveScale && viewHeight <= origHeight * saveScale){
								matrix.postTranslate(fixTransX, fixTransY);
							}
							else if(origHeight * saveScale > viewHeight) {
								matrix.postTranslate(0, fixTransY);
							} else if (origWidth * saveScale > viewWidth) {
								matrix.postTranslate(fixTransX, 0);
							} else {
								matrix.postTranslate(fixTransX, fixTransY);
							}

							// Keep the content inside the view bounds
							fixTrans();
						}
						last.set(curr.x, curr.y);
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mode = MotionStatus.NONE;
					break;
			}
		}

		return true;
	}


	/**
	 * Each tap adds 1 to saveScale and scales by the new/old ratio. From 1 the factor is 2 and the
	 * scale becomes 2; the next tap would give 3, past MaxScale, so initMatrix is restored at
	 * scale 1.
	 */
	public void onDoubleTap(MotionEvent motionEvent){
		
		if(matrix != null){

			float mScaleFactor = (saveScale+1)/saveScale;
			saveScale += 1;

			if(saveScale > MaxScale){
				saveScale = MinScale;
				matrix = new Matrix(initMatrix);
			}else{
				// If the image is not larger than its original size, zoom around the view center,
				// otherwise zoom to the tapped point.
				if(
					(origWidth * saveScale <= origWidth)||
					(origHeight * saveScale <= origHeight)	
				)  
					matrix.postScale(mScaleFactor, mScaleFactor, viewWidth/2, viewHeight/2 );
				else
					matrix.postScale(mScaleFactor, mScaleFactor, motionEvent.getX(), motionEvent.getY() );
					
				fixTrans();
			}

		}
	}
	
	/**
	 * The values take effect on the next initMeasure(). When modePoint is non-null, mFullViewSize
	 * must hold the width at index 0 and the height at index 1, because initMeasure() reads them.
	 */
	public void setZoomStatus(float zoomScale, float[] mFullViewSize, float[] modePoint){
		saveScale = zoomScale;
		drawPoint = modePoint;
		oldViewSize = mFullViewSize;
	}

	public float[] getViewSize(){
		return new float[]{ viewWidth, viewHeight };
	}
	
	public float[] getDrawPoint(){
		float[] result = new float[2];
		if(matrix != null){
			float[] values = new float[9];
			matrix.getValues(values);
			result[0] = values[Matrix.MTRANS_X];
			result[1] = values[Matrix.MTRANS_Y];
		}
		return result;
	}

	/**
	 * Zero bitmap sizes return early, which keeps the earlier state and avoids dividing by zero
	 * below.
	 */
	public void initMeasure(int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight){

		if (bitmapWidth == 0 || bitmapHeight == 0) {
			return;
		}
		
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;
		//Fit to screen.
		matrix = new Matrix();

		int newViewWidth = viewWidth;
		int newViewHeight = viewHeight;
		
		// Portrait view: fit the width and derive the height from the bitmap aspect ratio. If that
		// height overflows, resize equals viewHeight / newViewHeight. For example, a 1080x1920
		// view with a 1000x2000 bitmap gives height 2160, which shrinks by about 0.889 to a height
		// of about 1920 and a width of about 960.
		if (viewHeight > viewWidth) {

			newViewWidth = viewWidth;
			newViewHeight = viewWidth * bitmapHeight / bitmapWidth;
			
			if(viewHeight < newViewHeight){
				
				float maxValue = Math.max(viewHeight, newViewHeight);
				float tabValue = Math.abs(viewHeight-newViewHeight)/1.0f;
				float resize = (maxValue-tabValue)/maxValue;
				
		        newViewHeight = (int) (Float.parseFloat(newViewHeight+"") * resize);
		        newViewWidth =  (int) (Float.parseFloat(viewWidth+"") * resize);
				
			}
	        
	        

		} else {

			// Otherwise fit the height and derive the width. If the width overflows, both sides
			// shrink by viewWidth / newViewWidth.
			newViewWidth = viewHeight * bitmapWidth / bitmapHeight;
			newViewHeight = viewHeight;
			
			if(viewWidth < newViewWidth){
				
				float maxValue = Math.max(viewWidth, newViewWidth);
				float tabValue = Math.abs(viewWidth-newViewWidth)/1.0f;
				float resize = (maxValue-tabValue)/maxValue;
				
		        newViewHeight = (int) (Float.parseFloat(viewHeight+"") * resize);
		        newViewWidth =  (int) (Float.parseFloat(newViewWidth+"") * resize);
				
			}
	        
			

		}
		
		float scaleX = (float) newViewWidth / bitmapWidth;
		float scaleY = (float) newViewHeight / bitmapHeight;
		
		matrix.setScale(scaleX, scaleY);
		
		origWidth = newViewWidth;
		origHeight = newViewHeight;
		
		// Center the image
		
		float redundantXSpace = viewWidth - newViewWidth; // redundant leftright space
		float redundantYSpace = viewHeight - newViewHeight; // redundant topbuttom space
		
		// Half of the leftover space on each axis becomes the offset, which centers the content.
		// For example, 960x1920 content in a 1080x1920 view gets offsets 60 and 0.
		redundantXSpace = redundantXSpace / (float)2;
		redundantYSpace = redundantYSpace / (float)2;
		
		matrix.postTranslate(redundantXSpace , redundantYSpace );
		
		//Here can recorded the initMatrix.
		initMatrix = new Matrix(matrix);
		
		if(drawPoint == null){
			
			saveScale = MinScale;
			
			fixTrans();
			
		}else{

			float[] newMatrix = new float[9];
			
			// If the width matches the saved one, the old translation is reused as is. Otherwise
			// each axis either centers content smaller than the view, or rescales the old offset
			// and clamps it.
			if(oldViewSize[0] == viewWidth){
				//if no rotation
				newMatrix[Matrix.MTRANS_X] = drawPoint[0];
				newMatrix[Matrix.MTRANS_Y] = drawPoint[1];
			}else{
				
				// Center the content when it is smaller than the view, otherwise rescale the
				// previous offset to the new view size and clamp it to the content bounds.
				if((origWidth * saveScale) < viewWidth ){
					newMatrix[Matrix.MTRANS_X] = ((float)viewWidth - origWidth * saveScale) / 2;	
				}else{	            
			        // The old offset is multiplied by old view size / new view size, then clamped
			        // to the range -(content - view) to 0. For example, an offset of -300 saved at
			        // width 1920, now at 1080 with content 2160, becomes about -533 and is kept.
			        redundantXSpace = oldViewSize[0] / viewWidth * drawPoint[0];
			        
					if ( redundantXSpace > 0 ){
						
			        	redundantXSpace = 0;
				        
			        }else if(redundantXSpace < (((origWidth * saveScale) - viewWidth) * -1) ){
						redundantXSpace = (((origWidth * saveScale) - viewWidth) * -1);
					}
			        
					newMatrix[Matrix.MTRANS_X] = redundantXSpace;
				}
				

				if((origHeight * saveScale) < viewHeight){
					newMatrix[Matrix.MTRANS_Y] = ((float)viewHeight - origHeight * saveScale) / 2;	
				}else{
					
				redundantYSpace = oldViewSize[1] / viewHeight * drawPoint[1];
				
					if ( redundantYSpace > 0 ){
						redundantYSpace = 0;
						
					}else if(redundantYSpace < (((origHeight * saveScale) - viewHeight) * -1) ){
					    redundantYSpace = (((origHeight * saveScale) - viewHeight) * -1);
					}
					
					newMatrix[Matrix.MTRANS_Y] = redundantYSpace;
					
				}

			}
			
			// Scaling about the origin also scales the translation. The translation is therefore
			// overwritten below, and only the scale terms are kept.
			matrix.postScale(saveScale, saveScale);
			
			// Keep the scaled values and only replace the translation
			float[] values = new float[9];
			matrix.getValues(values);
			values[Matrix.MTRANS_X] = newMatrix[Matrix.MTRANS_X];
			values[Matrix.MTRANS_Y] = newMatrix[Matrix.MTRANS_Y];
			
			matrix.setValues(values);
			
		}
		
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = MotionStatus.ZOOM;
			return true;
			
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			
			
			float mScaleFactor = detector.getScaleFactor();
			float origScale = saveScale;
			
			saveScale *= mScaleFactor;
			
			// The scale is pinned to the range 1 to 2, and the factor is recomputed so it lands
			// exactly on the limit. For example, 1.8 times 1.25 gives 2.25, so saveScale becomes 2
			// and the factor becomes 2 / 1.8, about 1.11.
			if(saveScale > MaxScale){
				saveScale = MaxScale;
				mScaleFactor = MaxScale / origScale;
			}else if(saveScale < MinScale){
				saveScale = MinScale;
				mScaleFactor = MinScale / origScale;
			}

			// While the content fits on either axis, the pivot is the view center, which keeps the
			// content centered; otherwise the pinch focus is used.
			if (( origWidth * saveScale <= viewWidth) || (origHeight * saveScale <= viewHeight) )
				matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
			else
				matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
			
			fixTrans();
			return true;
		
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector){
	       mode = MotionStatus.NONE;
		}
	}

	// Pulls the content back inside the view bounds.
	private void fixTrans() {
		
		float[] m = new float[9];
		matrix.getValues(m);
		
		float transX = m[Matrix.MTRANS_X];
		float transY = m[Matrix.MTRANS_Y];
		float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
		float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

		if (fixTransX != 0 || fixTransY != 0)
			matrix.postTranslate(fixTransX, fixTransY);
		
	}
	
	public float getSaveScale(){ return saveScale; }
	public int getBitmapWidth(){ return bitmapWidth; }
	public int getBitmapHeight(){ return bitmapHeight; }
	
	// No drag along an axis where the content fits in the view.
	private float getFixDragTrans(float delta, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return 0;
		}
		return delta;
	}

	// Correction needed to bring the translation back into the allowed range.
	private float getFixTrans(float trans, float viewSize, float contentSize) {
		
		float minTrans, maxTrans;
		float fixTrans = 0;

		// Allowed translation: content that fits may sit anywhere from 0 to view - content, and
		// larger content from view - content to 0, so no gap shows at an edge.
		if (contentSize <= viewSize) {
			
			minTrans = 0;
			maxTrans = viewSize - contentSize;
			
		} else {
			
			minTrans = viewSize - contentSize;
			maxTrans = 0;
			
		}

		// The correction moves trans to the nearest bound. For example, view 1000, content 1600
		// and trans -700 give a range of -600 to 0 and a correction of 100.
		if (trans < minTrans)
			fixTrans = -trans + minTrans;
		else if (trans > maxTrans)
			fixTrans = -trans + maxTrans;

		return fixTrans;

	}
	
}
