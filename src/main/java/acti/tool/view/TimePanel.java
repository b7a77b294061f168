/*
 * Draws a horizontal time track for one channel: a label band with a time at each cell boundary,
 * then one vertical line per pixel coloured from eventData, plus bookmark icons and a blue-line
 * marker. Subclasses paint eventData from run-length strings through setEventData and implement
 * the update and setData hooks. An Init_Track message starts a single-thread scheduled executor
 * that periodically calls updateOnvifTrack or updateTrack, chosen by the product's server type.
 * Draw and update threads share eventData as a lock, while bookmarkList and blueLineLock guard
 * their own data. A caller sets the scale with init, then setTime and setParameter, before start;
 * stop shuts the executor down and restores the empty grid.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.Bookmark;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.tool.listener.BlueLineClickListener;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class TimePanel extends View implements GestureDetector.OnGestureListener{	
	private GestureDetector mGesture;
	/**
	 * Panel width in pixels; it fixes the layout width and the length of eventData, so each array
	 * slot is one pixel column.
	 */
	protected int width;
	/**
	 * Pixels per labelled cell; init discards the cached grid pattern when this changes, because
	 * the grid lines sit at multiples of it.
	 */
	protected float cellWidth;
    protected long startTime;
    protected long endTime;
	protected Element element;
	protected String account;
	protected String password;
	protected String ip;
	protected String port;
	protected String streamId;
	protected String channel;
	protected String deviceId;	
	protected ProductInfo.ServerType serverType;
	protected XmlHandler xmlHandler;
	protected MyHandler myHandler;
	/**
	 * Milliseconds covered by one cell, used to step the labels in initLabel.
	 */
	protected long oneCellTime;
	protected long onePanelTotalTime;
	/**
	 * Milliseconds per pixel, the divisor in timeToPixel and the scale for the blue-line margin in
	 * onDraw.
	 */
	protected long onePixelToMSec;
	protected boolean isStop;
	protected boolean isTrckInit;
	protected boolean isQueryFinished;
	private Context context;
	private BlueLineClickListener bluelineClickListener;
	private BlueLineData blueLineData;
	private Object blueLineLock;
	/**
	 * 畫面的紀錄資料
	 */
	protected int[] eventData;
	/**
	 * Cached copy of the empty grid pattern, so initEventData can restore eventData without
	 * recomputing colours; null forces a rebuild.
	 */
	protected int[] initEventData;
	protected ScheduledExecutorService executor;
	protected Thread timer;	
	protected long period;
	/**
	 * Message code that MyHandler answers by calling startUpdateTrack.
	 */
	protected final int Init_Track = 0;
	protected final long Delay_Time = 500;
	protected DisplayMode displayMode;
	/**
	 * Six filter flags; onDraw draws bookmarks only while index 4 is true.
	 */
	protected boolean[] isEventEnable;
	protected Boolean isBlueLineTrigger ;
	protected long lastReDrawTime ;	
	protected ArrayList<Bookmark> bookmarkList;
	
	/**
	 * Sizes eventData to the given width and fixes the view height at 60dp. All six filters start
	 * enabled.
	 */
	public TimePanel(Context context, int width , BlueLineClickListener listener) {
		super(context);	
		this.context = context;
		this.bluelineClickListener = listener;
		bookmarkList = new ArrayList<Bookmark>();
		myHandler = new MyHandler();
		this.width = width;
		xmlHandler = new XmlHandler();
		eventData = new int[width];
		setLayoutParams(new LinearLayout.LayoutParams(width,JUtil.dip2px(getContext(),60)));
		mGesture = new GestureDetector(context, (GestureDetector.OnGestureListener) this);
		isEventEnable = new boolean[]{true,true,true,true,true,true} ;
		blueLineLock = new Object();
		isBlueLineTrigger = false;
	}
	
	/**
	 * Clearing initEventData on a cell width change makes the next initEventData call rebuild the
	 * grid for the new spacing instead of restoring the old pattern.
	 */
	public void init(float cellWidth,long oneCellTime,long onePixelToMSec, long onePanelTotalTime) {		
		this.setBackgroundColor(this.getContext().getResources().getColor(R.color.timetracker_background));
		if(this.cellWidth != cellWidth)
			initEventData = null;
		this.cellWidth = cellWidth;
		this.oneCellTime = oneCellTime;
		this.onePixelToMSec = onePixelToMSec;
		this.onePanelTotalTime = onePanelTotalTime;
	}
	
	public void setTime(long startTime,long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	/**
	 * Creates the executor only when none exists, so repeated Init_Track messages don't stack
	 * schedules. The first run comes after 1000 ms and then every period ms; scheduleAtFixedRate
	 * rejects a period that is zero or negative.
	 */
	protected void startUpdateTrack(){
		if(executor == null){
			executor = Executors.newSingleThreadScheduledExecutor();
			isStop = false;
			executor.scheduleAtFixedRate(new UpdateTrackRunnable(), 1000, period, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Clears the init flags and drops any queued Init_Track, so a pending message cannot restart
	 * updates after stop. shutdown lets an update already running finish, and nulling the field
	 * lets startUpdateTrack create a fresh executor later.
	 */
	protected void stopUpdateTrack(){
		isTrckInit = false;
		isQueryFinished = false;
		myHandler.removeMessages(Init_Track);
		isStop = true;
		if(executor != null && !executor.isShutdown()){
			executor.shutdown();
			executor = null;
		}
		if (timer != null) {
			try {
				timer.join();
			} catch (Exception e) {
			}
			timer = null;
		}
	}
	
	public void setParameter(String account,String password,String ip,String port,String deviceId,Element element,String channel,ProductInfo.ServerType serverType,DisplayMode displayMode){
		this.account = account;
		this.password = password;
		this.ip = ip;
		this.port = port;
		this.deviceId = deviceId;
		this.element = element;
		this.channel = channel;
		this.serverType = serverType;
		this.displayMode = displayMode;
	}
	
	public void setStreamId(String streamId){
		this.streamId = streamId;
	}
	
	/**
	 * Resets eventData to the bare grid under its lock, so the next draw shows no events until a
	 * subclass refills them.
	 */
	public void start(){
		lastReDrawTime = 0;
		isTrckInit = false;
		isQueryFinished = false;
		synchronized (eventData) {
			initEventData();
		}
		postInvalidate();
	}
	
	/**
	 * Copies the array, so later changes by the caller have no effect. Data is reapplied only once
	 * the track is initialised; otherwise the new flags wait for the next setData.
	 */
	public void setEnableFilter(boolean[] isEventEnable) {
	    synchronized (eventData) {
	    	this.isEventEnable = Arrays.copyOf(isEventEnable, isEventEnable.length);
	    	if(isTrckInit)
	    	{
	 	    	setData();	
	 			invalidate();
	    	}
		}
		
	}	

	
	public void stop(){
		stopUpdateTrack();
		synchronized (eventData) {
			initEventData();
		}
		postInvalidate();
	}
	
	public long getStartTime()
	{
		return startTime;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int lableHeight = JUtil.dip2px(getContext(),20); //20
		int cellHeight = JUtil.dip2px(getContext(),22);
		int lineHeight = getHeight()-JUtil.dip2px(getContext(),2);		
		Paint paint = new Paint();
		synchronized (eventData) {
			initLabel(canvas, paint);	
			paint.setStrokeWidth(1); 
			for (int i=0, j=eventData.length; i<j; i++)
			{
				if(i==j-1)
					paint.setStrokeWidth(2);					
				paint.setColor(eventData[i]);
				canvas.drawLine(i, cellHeight, i, lineHeight, paint);
			}
		}
	
		synchronized (bookmarkList) 
		{
			if (isEventEnable[4])
			{
				if (bookmarkList.size() != 0)
				{		
					// The icon is scaled by the same factor on both axes, so its height fills the
					// bar area while its aspect ratio is kept. The computed bounds are stored on
					// each Bookmark.
					Bitmap oriMap = BitmapFactory.decodeResource(getResources(), R.drawable.timetrack_bookmark_2x);
					int width = oriMap.getWidth();
					int height = oriMap.getHeight();
					float scaleHeight = (float)(lineHeight - cellHeight) /(float)height;
					float scaleWidth = scaleHeight;		
					Matrix mImgMatrix = new Matrix();
					mImgMatrix.postScale(scaleWidth, scaleHeight);
					Bitmap scalBitmap = Bitmap.createBitmap(oriMap, 0, 0, width, height, mImgMatrix, true);											
					for(int i=0;i<bookmarkList.size();i++)
					{
						bookmarkList.get(i).timeToPiexl = timeToPixel(bookmarkList.get(i).TimeInUTC);
						bookmarkList.get(i).left = bookmarkList.get(i).timeToPiexl - scalBitmap.getWidth()/2;
						bookmarkList.get(i).right = bookmarkList.get(i).left + scalBitmap.getWidth();
						bookmarkList.get(i).top = cellHeight;
						bookmarkList.get(i).bottom = bookmarkList.get(i).top + scalBitmap.getHeight();
						canvas.drawBitmap(scalBitmap,bookmarkList.get(i).left,bookmarkList.get(i).top , paint);					
					}
				}
			}
			
		}
		

		synchronized (blueLineLock) {
			// The marker time comes from the host activity's intent extra; 0 means no marker.
			long blueLineTime = ((Activity)context).getIntent().getLongExtra("blueLineTime", 0);
			if(blueLineTime != 0){
				Bitmap oriMap = BitmapFactory.decodeResource(getResources(), R.drawable.timetrack_search_result_2x);
				// A margin of one icon width, in milliseconds, keeps a marker that lies just
				// outside the time range partly visible. For example, 1000 ms per pixel and a 20
				// px icon give a 20000 ms margin.
				Long drawTime = onePixelToMSec*oriMap.getWidth();
				if(blueLineTime > startTime-drawTime && blueLineTime < endTime+drawTime){
					int width = oriMap.getWidth();
					int height = oriMap.getHeight();
					float scaleHeight = (float)(lineHeight - cellHeight) /(float)height;
					float scaleWidth = scaleHeight;			
					Matrix mImgMatrix = new Matrix();
					mImgMatrix.postScale(scaleWidth, scaleHeight);
					float toPixel = timeToPixel(blueLineTime);
		
					Bitmap scalBitmap = Bitmap.createBitmap(oriMap, 0, 0, width, height, mImgMatrix, true);
					blueLineData = new BlueLineData();
					// The tap box spans one full scaled width on each side of the marker, twice
					// the drawn icon's width. The icon itself is centred on toPixel.
					blueLineData.left = toPixel - scalBitmap.getWidth();
					blueLineData.right = toPixel + scalBitmap.getWidth();
					blueLineData.top = cellHeight;
					blueLineData.bottom = blueLineData.top + scalBitmap.getHeight();
					blueLineData.time = blueLineTime;
					canvas.drawBitmap(scalBitmap,toPixel - scalBitmap.getWidth()/2 ,blueLineData.top , paint);
				}else
					blueLineData = null;
			}else
				blueLineData = null;
		}
	}	
	
	
	/**
	 * Example: startTime 0 and 1000 ms per pixel put time 5000 at 5 - 1 = 4. The division is done
	 * in double, so times between pixels give fractions.
	 */
	public float timeToPixel(long time){
		return (float) ((time-startTime)*1.0/onePixelToMSec) - 1;
	}
	
	/**
	 * The first label at x=0 shows only minutes ("mm"). Each later cell boundary gets an "HH:mm"
	 * label shifted left by 18dp. After the loop, one more "HH:" label is drawn at the first
	 * boundary past the width, shifted left by 22dp. For example, cellWidth 100 and a width of 350
	 * give labels at 100, 200 and 300, then the partial one at 400.
	 */
	private void initLabel(Canvas canvas, Paint paint){		
		int lineHeight = JUtil.dip2px(getContext(),1); //畫面最上面那條線
		
		int rectTopHeight = JUtil.dip2px(getContext(),15);
		int textHeight = JUtil.dip2px(getContext(),16);   //第一個00的高
		int XScalar = JUtil.dip2px(getContext(),18); //平移單位
		int cellHeight = JUtil.dip2px(getContext(),20); //20
		int cellTopHeight = JUtil.dip2px(getContext(),22);
		int cellBottomHeight = getHeight()-JUtil.dip2px(getContext(),2);
		// A local copy that is advanced by oneCellTime per label, so the field stays unchanged.
		long startTime = this.startTime;		
		SimpleDateFormat dateFormat;  
		SimpleDateFormat hourFormat;  
		paint.setStyle(Paint.Style.FILL);
		DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
		paint.setStrokeWidth(metrics.density);
		paint.setTextSize(rectTopHeight);
		paint.setColor(this.getContext().getResources().getColor(R.color.timetracker_cell_line)); //畫面最上面那條線
		canvas.drawRect(0, 0, getWidth(), lineHeight, paint);	
		paint.setColor(this.getContext().getResources().getColor(R.color.timetracker_label_background)); //00~23那塊的背景
		canvas.drawRect(0, lineHeight, getWidth(), cellHeight, paint); 
		paint.setColor(this.getContext().getResources().getColor(R.color.timetracker_interval_background));		
		canvas.drawRect(0, cellTopHeight, getWidth(), cellBottomHeight, paint);  
		Date date = new Date(startTime);
		dateFormat = new SimpleDateFormat("mm");
		paint.setColor(this.getContext().getResources().getColor(R.color.timetracker_text));
		String timeStr = dateFormat.format(date);
		canvas.drawText(timeStr, 0, textHeight, paint); 
		startTime+=oneCellTime;
		float startPos = cellWidth;		
		hourFormat = new SimpleDateFormat("HH:mm");
		while(startPos<getWidth()) {
			date = new Date(startTime);
			paint.setColor(this.getContext().getResources().getColor(R.color.timetracker_text));
			timeStr = hourFormat.format(date);			
			canvas.drawText(timeStr, startPos-XScalar, textHeight, paint);
			startPos+=cellWidth;
			startTime+=oneCellTime;	
		}
		date = new Date(startTime);		
		hourFormat = new SimpleDateFormat("HH:");
		paint.setColor(this.getContext().getResources().getColor(R.color.timetracker_text));
		timeStr = hourFormat.format(date);
		canvas.drawText(timeStr, startPos-cellTopHeight, textHeight, paint);
	}	
	
	
	/**
	 * Callers must hold the eventData lock, as start and stop do. On the first build, pixel i gets
	 * the cell-line colour when i mod cellWidth is below the screen density, which gives a line
	 * about 1dp wide at each cell start. For example, cellWidth 50 and density 2 mark pixels 0, 1,
	 * 50 and 51.
	 */
	protected void initEventData() {	
		if(initEventData==null) {
			DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
			initEventData = new int[eventData.length];
			for(int i=0, j=eventData.length; i<j; i++) {
				if(i%cellWidth<metrics.density)
					eventData[i] = this.getContext().getResources().getColor(R.color.timetracker_cell_line);
				else					
					eventData[i] = this.getContext().getResources().getColor(R.color.timetracker_interval_background);
				initEventData[i] = eventData[i];
			}			
		} else {
			for(int i=0, j=eventData.length; i<j; i++) {
				eventData[i] = initEventData[i];				
			}
		}
	}
	
	/**
	 * array[0] equal to "1" means the first run is painted; each later entry is a run length, and
	 * the runs alternate between painted and skipped. For example, ["1","3","2","4"] with colour c
	 * paints pixels 0-2, leaves 3-4, and paints 5-8. Indices at or past the width are ignored. A
	 * non-numeric length throws NumberFormatException.
	 */
	protected void setEventData(String[] array, int color) {		
		
		synchronized (eventData) {		
			int idx=0;
			boolean valid = array[0].equals("1");
	    
			for(int i=1, j=array.length; i<j; i++) {			
				int len = idx+Integer.valueOf(array[i]);
				for(; idx<len; idx++) {
					if(valid) {	
						if(idx<eventData.length)
							eventData[idx] = color;
					}
				}
				idx = len;
				valid = !valid;
			}					
		}			
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mGesture.onTouchEvent(event);
		return true;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {		
		float x = e.getX();
		float y = e.getY();
		synchronized (blueLineLock) {
			if (blueLineData != null) {
				if(blueLineData.left <= x && blueLineData.right >= x && blueLineData.top <= y && blueLineData.bottom >=y ){
					if(bluelineClickListener!=null){
						bluelineClickListener.onBlueLineClick(blueLineData.time);
						isBlueLineTrigger = true;
					}
					return true;
				}
			}
			
		}
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent e)	 {				
		return true;
	}
	
	protected abstract void updateOnvifTrack();
	
	protected abstract void updateTrack();
	protected abstract void setData();
	
	public abstract void updateTrack(long time);
	/**
	 * Created in the constructor, so it runs on the looper of the thread that builds the panel.
	 */
	protected class MyHandler extends Handler{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Init_Track:
				startUpdateTrack();
				break;
			default:
				break;
			}
		}		
	}

	/**
	 * Tap bounds and marker time from the most recent draw, read and written only under
	 * blueLineLock.
	 */
	class BlueLineData
	{ 
		public float left;
		public float right; 
		public float top;
		public float bottom;
		public long time;
	}

	private class UpdateTrackRunnable implements Runnable{
		
		@Override
		public void run() {			
			long t = 0;
			if(System.currentTimeMillis()-t<period) {
				Thread.yield();
				return;
			}
			// The product type from DataManager decides which subclass update runs on each tick.
			if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.Onvif){		
				updateOnvifTrack();
			}
			else{
				updateTrack();
			}
		}
	}	
}
