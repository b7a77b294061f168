/*
 * Hosts the notification server settings screen. It loads the common fragment layout, closes at
 * once if the DataManager singleton has not been created, and otherwise puts the settings fragment
 * into the container. The endpoint callbacks close the activity when registering or unregistering
 * succeeds. When getting the device token fails, it shows an error first and closes once that is
 * confirmed.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.EndPointRegisteredListener;
import acti.tool.view.ClearableEditText;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendeza.data.CodeTable;

public class NotificationServerSetting extends JActivity implements
		View.OnClickListener, ClearableEditTextListener , EndPointRegisteredListener {

	private RelativeLayout mMainFrame;
	private ClearableEditText mNSIP, mNSPort, mNSAccount, mNSPassword,
			mDeviceName;
	private ImageButton mApply;
	private ImageView mBack;
	private String beforeAccount;

	private NotificationHandler mNotificationHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_fragment_layout);
		// Quits before any fragment is added, because the settings screen depends on data in
		// DataManager.
		if(DataManager.isInstanceNull())
		{
			this.finish();
			return;
		}
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		{
			NotificationServerSettingDialogFragment notificationServerSettingDialogFragment = new NotificationServerSettingDialogFragment();
			notificationServerSettingDialogFragment.setArguments(null);
			// The fragment is only placed on a fresh start; after recreation the fragment manager
			// brings back the one it saved. commitAllowingStateLoss lets the commit go through
			// even after state has been saved, at the risk of losing this transaction.
			if(savedInstanceState == null && !notificationServerSettingDialogFragment.isAdded())
			{
				transaction.replace(R.id.fragment_container, notificationServerSettingDialogFragment,notificationServerSettingDialogFragment.getClass().getName());
				transaction.commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText editText) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Keeps the port within 1..65535: "0" becomes "1", "70000" becomes "65535", and "080" parses
	 * to 80 and is rewritten as "80". The cursor is then moved to the end of the text.
	 */
	@Override
	public void afterTextChanged(Editable s, ClearableEditText editText) {

		if ((editText.getId() == R.id.port_edit)
				&& mNSPort.getText().toString().length() > 0) {
			int port = Integer.valueOf(mNSPort.getText().toString());
			if (port < 1) {
				mNSPort.setText("1");
			} else if (port > 65535) {
				mNSPort.setText("65535");
			}
			if (mNSPort.getText().toString().startsWith("0")) {
				mNSPort.setText(String.valueOf(port));
			}
			mNSPort.setSelection(mNSPort.getText().toString().length());
		}
	}

	@Override
	public void onRegisteredEndpointSuccess(String endpointArn) {
		finish();
	}

	@Override
	public void onUnRegisteredSuccess() {
		finish();
	}

	@Override
	public void onGotDeviceTokenFail() {
		// The message ends with the failure code in parentheses; pressing the dialog button closes
		// the activity.
		showErrorMessage(getString(R.string.error), getString(R.string.connect_to_notification_server_failed) + "("+CodeTable.GET_DEVICE_TOKEN_CONNECT_FAILED+")", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}});
	}

	@Override
	public void onGotDeviceTokenSuccess(String deviceToken) {
		
	}

	@Override
	public void onRegisteredEndpointFail() {
		
	}

	@Override
	public void onUnRegisteredFail() {
		
	}
	
}
