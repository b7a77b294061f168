/*
 * Draws a TextView's text rotated a quarter turn counterclockwise, so it reads from bottom to top.
 * Measuring swaps the width and height specs and results. Gravity is read once from the layout
 * attributes. CENTER and CENTER_VERTICAL shift the text horizontally to centre it, and any other
 * value draws it flush left.
 */
package acti.tool.view;

import acti.com.util.JUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class VerticalTextView extends TextView{  
	 private int mGravity;  
	  
	    public VerticalTextView(Context context, AttributeSet attrs) {  
	        super(context, attrs);  
	        mGravity = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "gravity", 0);  
	    }  
	  
	    @Override  
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
	        // Measuring with the specs swapped and then swapping the results makes the text's
	        // length become the view's height.
	        super.onMeasure(heightMeasureSpec, widthMeasureSpec);  
	        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());  
	    }  
	  
	    @Override  
	    protected void onDraw(Canvas canvas) {  
	        TextPaint textPaint = getPaint();  
	        textPaint.setColor(getCurrentTextColor());  
	        textPaint.drawableState = getDrawableState();  
	  
	        canvas.save();  
	  
	        if (mGravity == Gravity.CENTER) {  
	            // Centres the rotated line across the width by subtracting the text size and a 5dp
	            // allowance. Translating by the full height puts the text's start at the bottom
	            // edge before the rotation.
	            canvas.translate( ((getWidth()-getTextSize()-JUtil.dip2px(getContext(), 5))/2) , getHeight()); 
	        } else if(mGravity == Gravity.CENTER_VERTICAL){
	        	setGravity(Gravity.LEFT);
	            canvas.translate( ((getWidth()-getTextSize()-JUtil.dip2px(getContext(), 5))/2) , getHeight());	        	
	        } else {
	        	setGravity(Gravity.LEFT);
	            canvas.translate(0, getHeight());  
	        }  
	  
	        // A -90 degree rotation turns the text's baseline upward, so it runs from the bottom
	        // of the view to the top.
	        canvas.rotate(-90);  
	          
	        getLayout().draw(canvas);  
	        canvas.restore();  
	    }  
}
