/*
 * Vertical LinearLayout that shows DI, IVS and SD status icons in up to eight rows of equal-width
 * cells. The constructor builds every icon once and keeps them in arrays, so an update only moves
 * existing ImageViews between rows. setDevice decides which DI numbers may appear. refreshDI,
 * refreshIVS and refreshSD store the latest index bytes under the view's lock, rebuild the shared
 * OSDEventList and lay it out. The column count is fixed on the first onLayout, and no icon is
 * placed before then.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.data.IVSEventTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DIViwer extends LinearLayout{
	/**
	 * DIImage is indexed by DI number 0 to 16; SDImage holds a single icon, so SD index 0 is its
	 * only entry.
	 */
	private ImageView[] DIImage,SDImage;
	/**
	 * Maps each event code to the icons its IVS index bytes select; IVSIndex holds the latest
	 * bytes for each code.
	 */
	private HashMap<Integer, ImageView[]> IVSImage;
	/**
	 * Icons currently displayed, in order; as a CopyOnWriteArrayList it lets the refresh loops
	 * remove entries while they iterate over a snapshot.
	 */
	private CopyOnWriteArrayList<ImageView> OSDEventList=new CopyOnWriteArrayList<>();
	private HashMap<Integer, byte[]> IVSIndex;
	private byte DIIndex[],SDIndex[];
	/**
	 * numInRow stays -1 until the first layout, and while it is -1 no row accepts a child, because
	 * getChildCount() < -1 never holds.
	 */
	private int itemWidth,numInRow;
	private final int _1DIP=JUtil.dip2px(getContext(), 1);
	/**
	 * canShow[n] gates DI number n; every entry starts false until setDevice sets it.
	 */
	private boolean canShow[];
	RecyclerView newTrack;
	public DIViwer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The eight fixed rows cap the display at 8 × numInRow icons.
		for (int i = 0; i < 8; i++) {
			LinearLayout v = new LinearLayout(context);
			LayoutParams ps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ps.setMargins(0, 0, 0, _1DIP);
			v.setLayoutParams(ps);
			this.addView(v);
		}
		// Every cell is sized from the width of the di_1 drawable: each icon is itemWidth minus
		// two _1DIP wide, plus a _1DIP margin on each side, so a cell spans exactly itemWidth.
		itemWidth = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.di_1_2x).getWidth();
		numInRow=-1;

		int imgRes[] = {R.drawable.di_0_2x, R.drawable.di_1_2x, R.drawable.di_2_2x,
				R.drawable.di_3_2x, R.drawable.di_4_2x, R.drawable.di_5_2x,
				R.drawable.di_6_2x, R.drawable.di_7_2x, R.drawable.di_8_2x,
				R.drawable.di_9_2x, R.drawable.di_10_2x, R.drawable.di_11_2x,
				R.drawable.di_12_2x, R.drawable.di_13_2x, R.drawable.di_14_2x,
				R.drawable.di_15_2x, R.drawable.di_16_2x
		};
		DIImage = new ImageView[imgRes.length];
		canShow=new boolean[imgRes.length];
		for (int i = 0; i < DIImage.length; i++) {
			canShow[i] = false;
			DIImage[i]=new ImageView(context);
			DIImage[i].setBackgroundResource(imgRes[i]);
			DIImage[i].setTag("DI");
			LayoutParams params = new LayoutParams(itemWidth-_1DIP*2, LayoutParams.WRAP_CONTENT);
			params.setMargins(_1DIP, 0, _1DIP, 0);
			DIImage[i].setLayoutParams(params);
		}

		IVSImage = new HashMap<>();
		IVSIndex=new HashMap<>();

		// Two drawables give this code valid indexes 0 and 1; the shock and tracking arrays below
		// follow the same pattern, while smoke has 17 entries.
		imgRes = new int[] { R.drawable.tamper_2x, R.drawable.tamper_2x};
		ImageView tamperImageViews[] = new ImageView[imgRes.length];
		for (int i = 0; i < tamperImageViews.length; i++) {
			tamperImageViews[i] = new ImageView(context);
			tamperImageViews[i].setBackgroundResource(imgRes[i]);
			tamperImageViews[i].setTag("IVS");
			LayoutParams params = new LayoutParams(itemWidth - _1DIP * 2, LayoutParams.WRAP_CONTENT);
			params.setMargins(_1DIP, 0, _1DIP, 0);
			tamperImageViews[i].setLayoutParams(params);
		}
		IVSImage.put(IVSEventTable.REQ_TAMPERING_NOTIFICATIONS, tamperImageViews);

		imgRes = new int[]{R.drawable.smoke_0_2x, R.drawable.smoke_1_2x, R.drawable.smoke_2_2x,
						R.drawable.smoke_3_2x, R.drawable.smoke_4_2x, R.drawable.smoke_5_2x,
						R.drawable.smoke_6_2x, R.drawable.smoke_7_2x, R.drawable.smoke_8_2x,
						R.drawable.smoke_9_2x, R.drawable.smoke_10_2x, R.drawable.smoke_11_2x,
						R.drawable.smoke_12_2x, R.drawable.smoke_13_2x, R.drawable.smoke_14_2x,
						R.drawable.smoke_15_2x, R.drawable.smoke_16_2x};
		ImageView fireImageViews[] = new ImageView[imgRes.length];
		for (int i = 0; i < fireImageViews.length; i++) {
			fireImageViews[i] = new ImageView(context);
			fireImageViews[i].setBackgroundResource(imgRes[i]);
			fireImageViews[i].setTag("IVS");
			LayoutParams params = new LayoutParams(itemWidth - _1DIP * 2, LayoutParams.WRAP_CONTENT);
			params.setMargins(_1DIP, 0, _1DIP, 0);
			fireImageViews[i].setLayoutParams(params);
		}
		IVSImage.put(IVSEventTable.REQ_SMOKE_NOTIFICATIONS, fireImageViews);

		imgRes = new int[] { R.drawable.shock_2x, R.drawable.shock_2x};
		ImageView shockImageViews[] = new ImageView[imgRes.length];
		for (int i = 0; i < shockImageViews.length; i++) {
			shockImageViews[i] = new ImageView(context);
			shockImageViews[i].setBackgroundResource(imgRes[i]);
			shockImageViews[i].setTag("IVS");
			LayoutParams params = new LayoutParams(itemWidth - _1DIP * 2, LayoutParams.WRAP_CONTENT);
			params.setMargins(_1DIP, 0, _1DIP, 0);
			shockImageViews[i].setLayoutParams(params);
		}
		IVSImage.put(IVSEventTable.REQ_SHOCK_NOTIFICATIONS, shockImageViews);

		imgRes = new int[] { R.drawable.auto_tracking_2x, R.drawable.auto_tracking_2x};
		ImageView trackImageViews[] = new ImageView[imgRes.length];
		for (int i = 0; i < trackImageViews.length; i++) {
			trackImageViews[i] = new ImageView(context);
			trackImageViews[i].setBackgroundResource(imgRes[i]);
			trackImageViews[i].setTag("IVS");
			LayoutParams params = new LayoutParams(itemWidth - _1DIP * 2, LayoutParams.WRAP_CONTENT);
			params.setMargins(_1DIP, 0, _1DIP, 0);
			trackImageViews[i].setLayoutParams(params);
		}
		IVSImage.put(IVSEventTable.REQ_TRACKING_NOTIFICATIONS, trackImageViews);

		imgRes = new int[] { R.drawable.sound_2x};
		SDImage = new ImageView[imgRes.length];
		for (int i = 0; i < SDImage.length; i++) {
			SDImage[i] = new ImageView(context);
			SDImage[i].setBackgroundResource(imgRes[i]);
			SDImage[i].setTag("SD");
			LayoutParams params = new LayoutParams(itemWidth - _1DIP * 2, LayoutParams.WRAP_CONTENT);
			params.setMargins(_1DIP, 0, _1DIP, 0);
			SDImage[i].setLayoutParams(params);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (numInRow == -1) {
			// Integer division; for example, a width of 300 with itemWidth 48 gives 6 icons per
			// row.
			numInRow = this.getWidth()/itemWidth;
			synchronized (this) {
				// Both branches make the same call, so any stored DI, IVS or SD data is laid out
				// once numInRow is known; the empty type matches no case, so only the placement
				// step runs.
				if (DIIndex == null && (IVSIndex!=null && IVSIndex.size()>0 || SDIndex!=null))
					refreshEventList("");
				else if(DIIndex!=null)
					refreshEventList("");
			}
		}
	}
	
	/**
	 * Empties the rows and drops the IVS bytes and the displayed icons; DIIndex, SDIndex and
	 * canShow are left as they are.
	 */
	public void clearView(){
		for (int i = 0; i < this.getChildCount(); i++) {
			LinearLayout ll = (LinearLayout)this.getChildAt(i);
			ll.removeAllViews();
		}
		if(IVSIndex!=null)
			IVSIndex.clear();
		if(OSDEventList!=null)
			OSDEventList.clear();
	}

	public void setDevice(Device device) {
		// For Onvif devices, input 6 is set on DataManager's device "0", not on the device passed
		// in.
		if (device.getStructType() == Element.StructType.Onvif) {
			DataManager
					.getInstance()
					.getDevice("0")
					.setInput(6);
		}
		ProductInfo.ServerType serType = DataManager.getInstance().getProductInfo().getProduct();
		HashMap<String, ArrayList<Byte>> map = device.getDIOConfig();
		// An explicit DIO map takes precedence: each DI number listed under "DI" is enabled, and
		// numbers not below canShow.length are ignored.
		if (map!=null) {
			ArrayList<Byte> arr = map.get("DI");
			for (int i = 0; i < arr.size(); i++) {
				if (arr.get(i) < canShow.length)
					canShow[arr.get(i)] = true;
			}
		} else if (serType == ProductInfo.ServerType.Cam
				|| serType == ProductInfo.ServerType.VideoServer
				|| serType == ProductInfo.ServerType.ENR) {
			initDI(true, device);
		} else {
			initDI(false, device);
		}
	}

	/**
	 * Enables DI numbers 0 through device.getInput() inclusive, but numbers above 6 only when
	 * isPhysical; for example, input 8 enables 0 to 8 for a camera and 0 to 6 otherwise.
	 */
	private void initDI(boolean isPhysical, Device device) {
		for (int i = 0; i <= device.getInput(); i++) {
			if(i<=6)
				canShow[i]= true;
			else if(isPhysical)
				canShow[i]= true;
		}
	}

	public void refreshDI(byte[] di) {
		synchronized (this) {
			DIIndex = di;
			refreshEventList("DI");
		}
	}

	/**
	 * Updates only the icons of eventType within OSDEventList: icons named by the current index
	 * bytes are appended if absent, icons with that tag that are no longer named are removed, and
	 * icons of other types keep their positions. Afterwards all rows are cleared and refilled.
	 */
	public void refreshEventList(String eventType){
		CopyOnWriteArrayList<ImageView> newEventList =new CopyOnWriteArrayList<ImageView>();

		switch (eventType) {
			case "DI":
				for (int i = 0; i < DIIndex.length; i++) {
					// DI numbers that are out of range or not enabled by setDevice are skipped.
					if (DIIndex[i] < canShow.length && canShow[DIIndex[i]]) {
						newEventList.add(DIImage[DIIndex[i]]);
						if (!OSDEventList.contains(DIImage[DIIndex[i]]))
							OSDEventList.add(DIImage[DIIndex[i]]);
					}
				}
				for (ImageView imageView : OSDEventList) {
					if (imageView.getTag().equals("DI") && !newEventList.contains(imageView)) {
						OSDEventList.remove(imageView);
					}
				 }
				break;
			case "IVS":
				if(IVSIndex.size()>0){
					for (int eventCode : IVSIndex.keySet()) {
						byte[] indexByte = IVSIndex.get(eventCode);
						ImageView[] icons= IVSImage.get(eventCode);
						for (int j = 0; j < indexByte.length; j++) {
							// Index bytes at or beyond this code's icon count are skipped.
							if (icons.length <= indexByte[j])
								continue;
							newEventList.add(icons[indexByte[j]]);
							if(!OSDEventList.contains(icons[indexByte[j]]) && icons.length>indexByte[j])
								OSDEventList.add(icons[indexByte[j]]);
						}
						// This pass runs after each event code and checks against the icons
						// gathered so far, so IVS icons of codes not yet visited can be removed
						// here and then appended again on their own turn, ending up at the end of
						// the list.
						for (ImageView imageView : OSDEventList) {
							if (!imageView.getTag().equals("IVS"))
								continue;
							if (!newEventList.contains(imageView)) {
								OSDEventList.remove(imageView);
							}
						}
					}
				}
				break;
			case "SD":
				// Each SD index byte selects an entry of SDImage.
				for (int i = 0; i < SDIndex.length; i++) {
					newEventList.add(SDImage[SDIndex[i]]);
					if(!OSDEventList.contains(SDImage[SDIndex[i]]))
						OSDEventList.add(SDImage[SDIndex[i]]);
				}
				for (ImageView imageView : OSDEventList) {
					if (imageView.getTag().equals("SD") && !newEventList.contains(imageView)) {
						OSDEventList.remove(imageView);
					}
				}
				break;
		}

		for (int i = 0; i < this.getChildCount(); i++) {
			LinearLayout rowLL = (LinearLayout)this.getChildAt(i);
			rowLL.removeAllViews();
		}

		// Placement walks OSDEventList from the end and puts each icon at the front of the lowest
		// row that has room, so the bottom row holds the last numInRow icons in list order. For
		// example, with numInRow 3 and icons a, b, c, d, the bottom row reads b, c, d and a starts
		// the row above. Icons beyond eight full rows find no row and are not shown.
		for (int i=OSDEventList.size()-1; i>=0; i--) {
			for (int j =getChildCount()-1; j>=0; j--) {
				LinearLayout rowLL = (LinearLayout)this.getChildAt(j);
				if (rowLL.getChildCount() < numInRow) {
					rowLL.addView(OSDEventList.get(i), 0);
					break;
				}
			}
		}
	}

	/**
	 * Replaces the stored bytes for eventCode only; other codes keep their last bytes until
	 * clearView, and an empty array removes this code's icons.
	 */
	public void refreshIVS(byte[] ivs, int eventCode) {
		synchronized (this) {
			IVSIndex.put(eventCode, ivs);
			refreshEventList("IVS");
		}
	}

	public void refreshSD(byte[] sd) {
		synchronized (this) {
			SDIndex = sd;
			refreshEventList("SD");
		}
	}

	private void refreshViews() {
		// remove views
		for (int i = 0; i < this.getChildCount(); i++) {
			LinearLayout rowLL = (LinearLayout)this.getChildAt(i);
			rowLL.removeAllViews();
		}

		if (DIIndex != null) {
			for (int i = DIIndex.length-1; i >=0; i--) {
				if (DIIndex[i] < canShow.length && canShow[DIIndex[i]]) {
					for (int j = getChildCount() - 1; j >= 0; j--) {
						LinearLayout rowLL = (LinearLayout) this.getChildAt(j);
						if (rowLL.getChildCount() < numInRow) {
							rowLL.addView(DIImage[DIIndex[i]], 0);
							break;
						}
					}
				}
			}
		}

		if(IVSIndex.size()>0){
			for (int eventCode : IVSIndex.keySet()) {
				byte[] indexByte = IVSIndex.get(eventCode);
				ImageView[] icons= IVSImage.get(eventCode);
				for (int j = indexByte.length-1; j >=0; j--) {
					for (int k =getChildCount()-1; k>=0; k--) {
						LinearLayout rowLL = (LinearLayout)this.getChildAt(k);
						if(rowLL.getChildCount()<numInRow){
							if(icons.length>indexByte[j])
								rowLL.addView(icons[indexByte[j]]);
							break;
						}
					}
				}
			}
		}

		if (SDIndex != null) {
			for (int i = SDIndex.length-1; i >=0; i--) {
				for (int j = getChildCount()-1; j >=0; j--) {
					LinearLayout rowLL = (LinearLayout)this.getChildAt(j);
					if(rowLL.getChildCount()<numInRow){
						rowLL.addView(SDImage[SDIndex[i]], 0);
						break;
					}

				}
			}
		}
	}
}
