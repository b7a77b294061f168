/*
 * Shows an incoming event as a banner across the top of the screen, drawn in its own overlay
 * window rather than inside the fragment's view. newInstance adds or re-attaches a hidden fragment
 * under a fixed tag, and its onCreateView inflates the banner into bannerView while returning no
 * fragment view. show unhides the fragment, adds or updates bannerView in the WindowManager and
 * schedules a dismiss after 3.5 seconds. dismiss removes the window and hides the fragment.
 * setData fills in the fields, and a tap on the banner body is reported to the listener.
 */
package acti.mobile.client.notification;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.tool.listener.NotificationBannerListener;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class NotificationBanner extends Fragment implements View.OnClickListener {

	private View bannerView;
	private final int Dismiss  = 0x000;
	private final long Delay_Time  = 3500;
	private FragmentManager mFragmentManager;
	private TextView mEventTime;
	private TextView mEventName;
	private TextView mSiteName;
	private TextView mDeviceName;
	private TextView mSenderName;
	private TextView mDescription;
	private ImageView mClose;
	/**
	 * Static, so it is shared by every banner; once a tap on the banner body sets it, show stops
	 * adding the window.
	 */
	public static boolean isClick;
	/**
	 * Hours and minutes in 24-hour form, e.g. "14:05".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	/**
	 * Created with the fragment, so it runs on the looper of the thread that creates the fragment.
	 */
	private UIHandler mUIHandler = new UIHandler();
	private NotificationBannerListener mNotificationBannerListener;
	public static NotificationBanner newInstance(FragmentManager fm)
	{
		final String tag = "NotificationBanner";
		NotificationBanner banner = (NotificationBanner) fm.findFragmentByTag(tag);
		FragmentTransaction ft = fm.beginTransaction();

		if (banner == null)
		{
			banner = new NotificationBanner();
			ft.add(android.R.id.content, banner, tag);
		} else
		{
			// Detaching and then attaching in one transaction rebuilds the fragment's view, which
			// re-runs initView and inflates a fresh bannerView.
			if (!banner.isDetached())
			{
				ft.detach(banner);
			}
			ft.attach(banner);
		}
		ft.hide(banner);
		// The commit does not run at once, so onCreateView, and with it bannerView, may not exist
		// yet when this returns, while show and setData both need it.
		ft.commitAllowingStateLoss();
		// show and dismiss look the fragment up through this manager, so it must be set before
		// either runs.
		banner.setFragmentManager(fm);

		return banner;
	}


	public void setFragmentManager(FragmentManager fm)
	{
		this.mFragmentManager = fm;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		initView(inflater);
		// No fragment view is returned; bannerView lives only in the overlay window that show
		// adds.
		return null;
	}

	public void initView(LayoutInflater inflater) {
		bannerView = inflater.inflate(R.layout.notification_banner, null,false);
		mEventName = (TextView) bannerView.findViewById(R.id.event_name);
		mSiteName = (TextView) bannerView.findViewById(R.id.user_name);
		mDeviceName = (TextView) bannerView.findViewById(R.id.device_name);
		mSenderName = (TextView) bannerView.findViewById(R.id.sender_name);
		mDescription = (TextView) bannerView.findViewById(R.id.description);
		mEventTime = (TextView) bannerView.findViewById(R.id.event_time);
		mClose = (ImageView) bannerView.findViewById(R.id.close);
		RelativeLayout frameLayout = (RelativeLayout) bannerView.findViewById(R.id.frame);
		frameLayout.setOnClickListener(this);
		mClose.setOnClickListener(this);

		WindowManager wm = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE));
		int width = wm.getDefaultDisplay().getWidth();
		// Banners are capped at 960 dp: on a wider screen the frame takes that width in pixels,
		// otherwise it spans the parent, with a 10 dp margin on each side.
		int pixelWidht = JUtil.dip2px(getActivity(),960.0F);
		int margin = JUtil.dip2px(getActivity(),10.0F);
		RelativeLayout.LayoutParams params;
		if(width>pixelWidht) {
			params = new RelativeLayout.LayoutParams(pixelWidht, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}else{
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		params.addRule(RelativeLayout.RIGHT_OF);
		params.leftMargin = margin;
		params.rightMargin = margin;
		frameLayout.setLayoutParams(params);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Pausing the host removes the overlay, so the overlay does not stay on screen after the
		// activity leaves the front.
		dismiss();
	}
	public void show() {
		Fragment prev = mFragmentManager.findFragmentByTag("NotificationBanner");
		if(prev!=null) {
			// Any pending dismiss is dropped, so each show restarts the full 3.5 second timer.
			mUIHandler.removeMessages(Dismiss);
			FragmentTransaction ft = mFragmentManager.beginTransaction();

            Fragment banner = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                banner = new NotificationBanner();
            }else{
                banner = prev;
            }
            ft.show(banner);
            ft.commitAllowingStateLoss();
			Message message = new Message();
			message.what = Dismiss;
			mUIHandler.sendMessageDelayed(message,Delay_Time);
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.height=WindowManager.LayoutParams.WRAP_CONTENT;
			params.format = PixelFormat.TRANSPARENT;
			// Not focusable and not touch-modal, so key input stays with the activity and touches
			// outside the banner reach the windows below.
			params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			// An overlay window type is needed because the banner is added as a window of its own;
			// both types require the permission to draw over other apps.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

			}

			params.windowAnimations = R.style.bannerAnimation;
			params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			if(!isClick)
			{
				// A view that is already in the window manager is updated rather than added again,
				// since adding it a second time would throw.
				if (bannerView.getParent() == null) {
					getActivity().getWindowManager().addView(bannerView,params);
				} else {
					getActivity().getWindowManager().updateViewLayout(bannerView,params);
				}
			}
		}

	}
	public void dismiss(){
		Fragment prev = mFragmentManager.findFragmentByTag("NotificationBanner");
		if(prev!=null) {
			// The window is removed only when the view is attached; the fragment is hidden either
			// way.
			if (bannerView.getParent() != null) {
				getActivity().getWindowManager().removeViewImmediate(bannerView);
			}
			mUIHandler.removeMessages(Dismiss);
			FragmentTransaction ft = mFragmentManager.beginTransaction();

			ft.hide(prev);
			ft.commitAllowingStateLoss();
		}
	}
	
	public void setData(String event_name,String site_name,String device_name,String sender_name,String description,long eventTime)
	{
		mEventName.setText(event_name);
		mSiteName.setText(site_name);
		// The formatter reads the long eventTime as epoch milliseconds.
		mEventTime.setText(sdf.format(eventTime));
		// Views are reused between events, so each row is made visible again when its text is
		// non-empty; all three strings must be non-null.
		if(!device_name.equals("")){
			Log.d("look","222222");
			mDeviceName.setVisibility(View.VISIBLE);
			mDeviceName.setText(device_name);
		}else{
			Log.d("look","111");
			mDeviceName.setVisibility(View.GONE);
		}
		if (sender_name.equals("")) {
			mSenderName.setVisibility(View.GONE);
		} else {
			mSenderName.setText(sender_name);
			mSenderName.setVisibility(View.VISIBLE);
		}
		if(description.equals(""))
		{
			mDescription.setVisibility(View.GONE);
		}else{
			mDescription.setText(description);
			mDescription.setVisibility(View.VISIBLE);
		}
		
	}

	public void setNotificationBannerListener(NotificationBannerListener listener)
	{
		this.mNotificationBannerListener = listener;
	}
	@Override
	public void onClick(View view)
	{
		// Both the close icon and the banner body dismiss the banner; only a tap on the body sets
		// isClick and tells the listener.
		dismiss();
		if(view.getId() == R.id.frame){
			isClick = true;
			if(mNotificationBannerListener!=null)
				mNotificationBannerListener.onNotificationBannerClick();
		}

	}

	/**
	 * Only the Dismiss code is handled, and show posts it with the 3500 ms delay.
	 */
	public class UIHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Dismiss) {

				NotificationBanner.this.dismiss();
			}
		}
	}
}
