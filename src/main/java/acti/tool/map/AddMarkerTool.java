/*
 * Renders and places icon markers on a Google Map held by one shared instance, which setGoogleMap
 * must configure before any marker is added. Each add method builds a Bitmap or a resource
 * descriptor and passes it to addMarkOnMap, which creates the marker, hides its info window and
 * returns it. Object icons and the info box are drawn by inflating a layout, measuring it at its
 * natural size and taking its drawing cache as the bitmap. The vertical anchor for object and
 * status icons is kept in a field that getTargetDefaultIcon sets, so status icons take their
 * anchor from the most recently built object icon. The info box, its list button and its close
 * button go at the same point and differ only in snippet suffix and anchor.
 */
package acti.tool.map;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Item;
import acti.data.struct.LiveMessageEvent;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class AddMarkerTool {

	/**
	 * Created lazily by getInstance with no locking, so every caller shares one map, one context
	 * and one anchor value.
	 */
	private static AddMarkerTool instance;
	private Context context;
	
	private GoogleMap googleMap;
	
	/** 物件的Anchor(100%) **/
	private double targetAnchor;
	
	public static AddMarkerTool getInstance() {
		if (instance == null) {
			instance = new AddMarkerTool();
		}
		return instance;
	}
	
	/**
	 * Must be called before the add and update methods: with no map the add methods return null,
	 * and the icon builders need the context to inflate layouts.
	 */
	public void setGoogleMap(GoogleMap googleMap, Context context) {
		this.googleMap = googleMap;
		this.context = context;
	}
	
	/** 新增Marker到地圖上 **/
	public Marker addMarkOnMap (LatLng LatLon, String title, String snippet, Bitmap image, 
			float anchorX, float anchorY, boolean hideInfoWindow) {
		Marker marker = null;
		// With no map this returns null, and the bitmap passed in is left unrecycled.
		if (googleMap != null) {
			BitmapDescriptor ID = BitmapDescriptorFactory.fromBitmap(image);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(LatLon);
			markerOptions.icon(ID);
			markerOptions.anchor(anchorX, anchorY);
			if (title != null) {
				markerOptions.title(title);
			}
			if (snippet != null) {
				markerOptions.snippet(snippet);
			}
			marker = googleMap.addMarker(markerOptions);
			if (hideInfoWindow) {
				marker.hideInfoWindow();
			}
			// The bitmap is recycled once the marker exists, so the caller must not use it again;
			// this includes drawing-cache bitmaps passed in from the icon builders.
			image.recycle();
		}
		
		return marker;
	}
	
	/** 新增Marker到地圖上 **/
	public Marker addMarkOnMap (LatLng LatLon, String title, String snippet, int resId, 
			float anchorX, float anchorY, boolean hideInfoWindow) {
		Marker marker = null;
		if (googleMap != null) {
			// The resource overload recycles nothing, because the icon is loaded by
			// BitmapDescriptorFactory from the resource id.
			BitmapDescriptor ID = BitmapDescriptorFactory.fromResource(resId);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(LatLon);
			markerOptions.icon(ID);
			markerOptions.anchor(anchorX, anchorY);
			
			if (title != null) {
				markerOptions.title(title);
			}
			if (snippet != null) {
				markerOptions.snippet(snippet);
			}
			marker = googleMap.addMarker(markerOptions);
			if (hideInfoWindow) {
				marker.hideInfoWindow();
			}
		}
		
		return marker;
	}
	
	/** 新增Marker到地圖上 **/
	public Marker addTargetDefaultIcon(LatLng targetPosition, int resId, String title, String snippet, int iconId) {
		// The title is drawn into the bitmap rather than set as the marker title. Building the
		// icon first also refreshes targetAnchor, which the next line reads as the vertical
		// anchor.
		Bitmap icon = getTargetDefaultIcon(resId, title, iconId);
		return addMarkOnMap(targetPosition, null, snippet, icon, 0.5f, (float)targetAnchor, true);
	}
	
	/** 新增icon到地圖上 **/
	public Marker addStatusIcon(LatLng targetPosition, int iconId) {
		// Uses whatever targetAnchor the last built object icon left behind; if no object icon has
		// been built yet, the field is still 0.0, which puts the anchor at the top edge of the
		// icon.
		return addMarkOnMap(targetPosition, null, null, iconId, 0.5f, (float)targetAnchor, true);
	}
	
	/** 更新物件的預設圖示 **/
	public void updateDefaultIcon(Marker targetMarker, int resId, String title, int iconId) {
		// Only the icon changes. The anchor field is recomputed, but the marker keeps the anchor
		// it was created with.
		targetMarker.setIcon(BitmapDescriptorFactory.fromBitmap(getTargetDefaultIcon(resId, title, iconId)));
	}
	
	/** 取得物件的預設圖示 **/
	private Bitmap getTargetDefaultIcon(int resId, String title, int iconId) {
		/**地圖上物件圖示**/
		View mapIconView = LayoutInflater.from(context).inflate(R.layout.map_icon_view, null);

		/**物件名稱或分組名稱**/
		TextView mapTextView = (TextView) mapIconView.findViewById(R.id.map_textView1);
		/**物件圖示或分組圖示**/
		ImageView mapImageView = (ImageView) mapIconView.findViewById(R.id.map_imageView1);
		/**物件狀態圖示**/
		ImageView mapStatus = (ImageView) mapIconView.findViewById(R.id.map_status);
		
		mapTextView.setTextSize(12f);
		// A null title gives an empty label with no shadow; a given title gets a 2px black shadow
		// so it stays readable over the map.
		if (title != null) {
			mapTextView.setText(title);
			mapTextView.setShadowLayer(2f, 0f, 0f, Color.BLACK);
		} else {
			mapTextView.setText("");
		}
		
		mapImageView.setImageResource(resId);
		
		// An iconId of 0 means no status badge. GONE also removes the badge's space, so the bitmap
		// measured below gets smaller.
		if(iconId==0) {
			mapStatus.setVisibility(View.GONE);
		} else {
			mapStatus.setImageResource(iconId);
			mapStatus.setVisibility(View.VISIBLE);
		}
		// The view is never attached to a window, so it is measured with UNSPECIFIED to take its
		// natural size and then laid out to those bounds. Without the layout call, the heights
		// read below and the drawing cache would have no size.
		int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mapIconView.measure(measureSpec, measureSpec);
		mapIconView.layout(0, 0, mapIconView.getMeasuredWidth(), mapIconView.getMeasuredHeight());
		mapIconView.buildDrawingCache();
		
		// Gives the anchor as the fraction of the bitmap height that falls at the middle of the
		// object image. Halving uses int division before the float division, e.g. image 41px and
		// view 100px give 41/2 = 20, then 20/100f = 0.2.
		targetAnchor = mapImageView.getHeight()/2/(float)mapIconView.getHeight();	//Bitmap高度的中心點,圖像高度中心點 / bitmap高度
		// A zero ratio, from an unmeasured or empty image, falls back to an anchor 45% down the
		// bitmap.
		if (targetAnchor == 0) {
			targetAnchor = 0.45;
		}
		
		// The drawing cache of the laid-out view is the icon; addTargetDefaultIcon passes it to
		// addMarkOnMap, which recycles it.
		return mapIconView.getDrawingCache();
	}
	
	/** 新增box的Info中List icon **/
	public Marker addInfoListMarker(acti.data.struct.GoogleMap box) {
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.info_window_list_2x);
		// Scaled to 222 by 156 in the units JUtil.dip2px returns, without filtering.
		Bitmap image = Bitmap.createScaledBitmap(bd.getBitmap(), JUtil.dip2px(context, 222f), JUtil.dip2px(context, 156f), false);
		bd.setCallback(null);
		
		LatLng temp = null;
		// The element's latitude and longitude strings are used when both exist, otherwise the
		// box's temporary position. Double.valueOf throws NumberFormatException on a string it
		// cannot parse, and with neither position set the method returns null without adding a
		// marker.
		if (box.getElement().getLatitude() != null && box.getElement().getLongitude() != null) {
			temp = new LatLng(Double.valueOf(box.getElement().getLatitude()), Double.valueOf(box.getElement().getLongitude()));
		} else if (box.getTempLatLng() != null) {
			temp = box.getTempLatLng();
		}
		
		if (temp != null) {
			// The snippet tags the marker with the box key plus "/List". An anchor y of 1.32 puts
			// the anchor 0.32 image heights below the bottom edge, so the image sits above the
			// point.
			return addMarkOnMap(temp, null, box.getKey() + "/List", image, 0.5f, 1.32f, true);
		}
		
		return null;
	}
	
	/** 新增box的Info中Close icon **/
	public Marker addInfoCloseMarker(acti.data.struct.GoogleMap box) {
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.info_window_x_2x);
		Bitmap image = Bitmap.createScaledBitmap(bd.getBitmap(), JUtil.dip2px(context, 25f), JUtil.dip2px(context, 25f), false);
		bd.setCallback(null);
		
		LatLng temp = null;
		if (box.getElement().getLatitude() != null && box.getElement().getLongitude() != null) {
			temp = new LatLng(Double.valueOf(box.getElement().getLatitude()), Double.valueOf(box.getElement().getLongitude()));
		} else if (box.getTempLatLng() != null) {
			temp = box.getTempLatLng();
		}
		
		if (temp != null) {
			// With the anchor outside the image, a 25-unit square lies 3.6 × 25 = 90 units right
			// of the point and its top 9.2 × 25 = 230 units above it.
			return addMarkOnMap(temp, null, box.getKey() + "/Close", image, -3.6f, 9.2f, true);
		}
		
		return null;
	}
	
	/** 新增box的Info icon **/
	public synchronized Marker addInfoMainMarker(acti.data.struct.GoogleMap box) {
		
		// The icon is rendered even when no position resolves, in which case null is returned and
		// the bitmap is left unrecycled.
		Bitmap objInfoIcon = getInfoMainIcon(box);
		LatLng temp = null;
		if (box.getElement().getLatitude() != null && box.getElement().getLongitude() != null) {
			temp = new LatLng(Double.valueOf(box.getElement().getLatitude()), Double.valueOf(box.getElement().getLongitude()));
		} else if (box.getTempLatLng() != null) {
			temp = box.getTempLatLng();
		}
		
		if (temp != null) {
			// Anchor y 1.2 lifts the box 0.2 of its own height above the point, sharing the point
			// with the list and close markers.
			return addMarkOnMap(temp, null, box.getKey() + "/Info", objInfoIcon, 0.5f, 1.2f, true);
		}
		
		return null;
	}
	
	/**
	 * Synchronized on the shared instance, like addInfoMainMarker, so the two never build the info
	 * bitmap at the same time. The bitmap passed to setIcon is not recycled here.
	 */
	public synchronized void updateInfoMainMarker(Marker targetMarker, acti.data.struct.GoogleMap box) {
		Bitmap objInfoIcon = getInfoMainIcon(box);
		
		targetMarker.setIcon(BitmapDescriptorFactory.fromBitmap(objInfoIcon));
	}
	
	/**
	 * Renders the box's up to three newest events, with the element's name, into one bitmap.
	 */
	private Bitmap getInfoMainIcon(acti.data.struct.GoogleMap box) {
		/** 框框訊息 **/
		LiveMessageEvent eventA = null;
		LiveMessageEvent eventB = null;
		LiveMessageEvent eventC = null;
		/** 從 Event陣列 中取最新三筆資料 **/
		if(box.getHasInfoWindow()) {
			/** 取所有event中最新三筆 **/
			eventA = box.getEvent(box.getEventListSize() - 1);
			// The three newest are the last three list entries, with the newest in row 1. A box
			// with an info window reads all its events; otherwise it reads only its notify events.
			eventB = box.getEvent(box.getEventListSize() - 2);
			eventC = box.getEvent(box.getEventListSize() - 3);
		} else {
			/** 取通知event中最新三筆 **/
			eventA = box.getNotifyEvent(box.getNotifyEventListSize() - 1);
			eventB = box.getNotifyEvent(box.getNotifyEventListSize() - 2);
			eventC = box.getNotifyEvent(box.getNotifyEventListSize() - 3);
		}
		
		/** 判斷進出權限是否為denied **/
		box.hasDeniedEvent();
		
		// A fresh view is inflated on every call, so no text remains from earlier renders.
		View mapEventView = LayoutInflater.from(context).inflate(R.layout.google_map_info_window, null);
		
		RelativeLayout objFrame = (RelativeLayout) mapEventView.findViewById(R.id.frame);
		LinearLayout objListFrame = (LinearLayout) mapEventView.findViewById(R.id.list_frame);
		
		TextView objElementTextView = (TextView) mapEventView.findViewById(R.id.name);
		
		// Map Box info - 三筆
		TextView objEvent1 = (TextView) mapEventView.findViewById(R.id.event1);
		TextView objEvent2 = (TextView) mapEventView.findViewById(R.id.event2);
		TextView objEvent3 = (TextView) mapEventView.findViewById(R.id.event3);
		TextView objIdentify1 = (TextView) mapEventView.findViewById(R.id.identify1);
		TextView objIdentify2 = (TextView) mapEventView.findViewById(R.id.identify2);
		TextView objIdentify3 = (TextView) mapEventView.findViewById(R.id.identify3);
		TextView objInfo1 = (TextView) mapEventView.findViewById(R.id.info1);
		TextView objInfo2 = (TextView) mapEventView.findViewById(R.id.info2);
		TextView objInfo3 = (TextView) mapEventView.findViewById(R.id.info3);
		TextView objTime1 = (TextView) mapEventView.findViewById(R.id.time1);
		TextView objTime2 = (TextView) mapEventView.findViewById(R.id.time2);
		TextView objTime3 = (TextView) mapEventView.findViewById(R.id.time3);
		TextView objSubItem1 = (TextView) mapEventView.findViewById(R.id.subitem1);
		TextView objSubItem2 = (TextView) mapEventView.findViewById(R.id.subitem2);
		TextView objSubItem3 = (TextView) mapEventView.findViewById(R.id.subitem3);
		
		/** 設定裝置名稱或分組名稱 **/
		Element element = box.getElement();
		
		/** CMS各裝置均需顯示 AP序號及AP名稱 **/
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && box.getElement().getSourceId() != null) {
			
			// For an Item on a CMS server, the label chains AP id and name, then the parent's
			// device id and name, then the item name. Other element types use their own source and
			// device id.
			if (element.getStructType() == Element.StructType.Item) {						
				Item item = (Item) element;
				String sourceId = item.getParent().getSourceId();
				Source ap = DataManager.getInstance().getSource(sourceId);
				objElementTextView.setText(ap.getId() + " " + ap.getName() + " " 
						+ item.getParent().getDeviceId() + " " + item.getParent().getName() + " " + element.getName());
			} else  {
				String sourceId = element.getSourceId();
				Source ap = DataManager.getInstance().getSource(sourceId);
				objElementTextView.setText(ap.getId() + " " + ap.getName() + " " 
						+ element.getDeviceId() + " " + element.getName());
			} 
		} else {
			// Outside the CMS branch, no AP is looked up: an Item shows its parent's id and name
			// before its own name.
			if (element.getStructType() == Element.StructType.Item) {						
				Item item = (Item) element;
				objElementTextView.setText(item.getParent().getId() + " " + item.getParent().getName() + " " + element.getName());
			} else {
				objElementTextView.setText(element.getId() + " " + element.getName());
			}
		}
		
		// A null event leaves its row with the layout's default text.
		if(eventA != null) {
			objEvent1.setText(eventA.eventName);
			objTime1.setText(eventA.Time);
			
			// The sub-item name is shown only for ExtendedDevice elements.
			if(box.getElement().getStructType() == Element.StructType.ExtendedDevice) {
				objSubItem1.setText(eventA.subItemName);
			}
			
			// The identity text takes the first match: a non-empty sender, then identify when
			// memberName is null, then temperature with unit, then subject data, then identify for
			// LicensePlate events, else member number and name.
			if (eventA.sender != null && eventA.sender.length() > 0) {
				objIdentify1.setText(eventA.sender);
			}else if(eventA.memberName ==null){	
				objIdentify1.setText(eventA.identify);			
			}else if(eventA.temperature != null){
				// For example, a temperature of "36.5" and a unit of "°C" show as "36.5°C".
				objIdentify1.setText(String.format("%s%s", eventA.temperature, eventA.unit));
			} else if(eventA.SubjectName != null) {
				if(eventA.SubjectNumber != null) {
					if (eventA.confidence != null) {
						// For example, number "7", name "X" and confidence "90" show as "7
						// X(90%)".
						objIdentify1.setText(eventA.SubjectNumber  + " " + eventA.SubjectName  + "("+ eventA.confidence + "%)");
					} else {
						objIdentify1.setText(eventA.SubjectNumber + " " + eventA.SubjectName);
					}
				} else {
					objIdentify1.setText(eventA.SubjectName);		
				}
			}else if(eventA.id.equals("LicensePlate")){
				objIdentify1.setText(eventA.identify);			
			}else{
				if(eventA.memberNum!=null){
					objIdentify1.setText(eventA.memberNum  + " " + eventA.memberName);
				}else{
					objIdentify1.setText(eventA.memberName);
				}
			}
			// The card number is written only when present, so the info field otherwise keeps the
			// layout default.
			if(eventA.cardNumber != null) {
				objInfo1.setText(eventA.cardNumber);
			}
		}
		
		// The second row follows the same rules as the first.
		if(eventB != null) {
			objEvent2.setText(eventB.eventName);
			objTime2.setText(eventB.Time);
			
			if(box.getElement().getStructType() == Element.StructType.ExtendedDevice) {
				objSubItem2.setText(eventB.subItemName);
			}
			
			if (eventB.sender != null && eventB.sender.length() > 0) {
				objIdentify2.setText(eventB.sender);
			}else if(eventB.memberName ==null){	
				objIdentify2.setText(eventB.identify);	
			}else if(eventB.temperature != null){
				objIdentify2.setText(String.format("%s%s", eventB.temperature, eventB.unit));
			} else if(eventB.SubjectName != null) {
				if(eventB.SubjectNumber != null) {
					if (eventB.confidence != null) {
						objIdentify2.setText(eventB.SubjectNumber  + " " + eventB.SubjectName + "(" + eventB.confidence + "%)");
					} else {
						objIdentify2.setText(eventB.SubjectNumber + " " + eventB.SubjectName);
					}
				} else {
					objIdentify2.setText(eventB.SubjectName);		
				}
			}else if(eventB.id.equals("LicensePlate")){
				objIdentify2.setText(eventB.identify);			
			}else{
				if(eventB.memberNum!=null){
					objIdentify2.setText(eventB.memberNum  + " " + eventB.memberName);
				}else{
					objIdentify2.setText(eventB.memberName);
				}
			}	
			if(eventB.cardNumber != null) {
				objInfo2.setText(eventB.cardNumber);
			}
		}
		
		// The third row follows the same rules as the first.
		if(eventC != null) {
			objEvent3.setText(eventC.eventName);
			objTime3.setText(eventC.Time);
			
			if(box.getElement().getStructType() == Element.StructType.ExtendedDevice) {
				objSubItem3.setText(eventC.subItemName);
			}
			
			if (eventC.sender != null && eventC.sender.length() > 0) {
				objIdentify3.setText(eventC.sender);
			}else if(eventC.memberName ==null){	
				objIdentify3.setText(eventC.identify);	
			}else if(eventC.temperature != null){
				objIdentify3.setText(String.format("%s%s", eventC.temperature, eventC.unit));
			} else if(eventC.SubjectName != null) {
				if(eventC.SubjectNumber != null) {
					if (eventC.confidence != null) {
						objIdentify3.setText(eventC.SubjectNumber  + " " + eventC.SubjectName + "(" + eventC.confidence + "%)");
					} else {
						objIdentify3.setText(eventC.SubjectNumber + " " + eventC.SubjectName);
					}
				} else {
					objIdentify3.setText(eventC.SubjectName);		
				}
			}else if(eventC.id.equals("LicensePlate")){
				objIdentify3.setText(eventC.identify);			
			}else{
				if(eventC.memberNum!=null){
					objIdentify3.setText(eventC.memberNum  + " " + eventC.memberName);
				}else{
					objIdentify3.setText(eventC.memberName);
				}
				
			}
			if(eventC.cardNumber != null) {
				objInfo3.setText(eventC.cardNumber);
			}
		}
		
		// Measured and laid out at its natural size for the same reason as the object icon, since
		// the view has no parent.
		int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mapEventView.measure(measureSpec, measureSpec);
		mapEventView.layout(0, 0, mapEventView.getMeasuredWidth(), mapEventView.getMeasuredHeight());
		mapEventView.buildDrawingCache();
		
		// The caller turns this cache into a marker icon: addInfoMainMarker recycles it after
		// adding, while updateInfoMainMarker does not.
		return mapEventView.getDrawingCache();
	}

}
