/*
 * Lets the user enter the notification server host, port, account, password and device name, and
 * hands them to the NotificationHandler singleton. On first launch or on restore, the fragment
 * registers itself with the handler as base view and endpoint listener, fills the fields from the
 * handler and asks for a device token. The handler's callbacks close the screen on success or show
 * an error. Which field had focus is kept in the "EditShare" preferences across a save and
 * restore. The "FocusBoolen" flag controls when those focus flags may be written.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.CommonFragment;
import acti.com.util.JUtil;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.EndPointRegisteredListener;
import acti.tool.view.ClearableEditText;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zendeza.data.CodeTable;

public class NotificationServerSettingDialogFragment extends CommonFragment
		implements View.OnClickListener, ClearableEditTextListener ,EndPointRegisteredListener{

	private RelativeLayout mMainFrame;
	private ClearableEditText mNSIP, mNSPort, mNSAccount, mNSPassword,
			mDeviceName;
	private TextView mApply;
	private ImageView mBack;

	private NotificationHandler mNotificationHandler;
	
	SharedPreferences prefs;
	android.content.SharedPreferences.Editor editor;
	private Context mContext;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.notification_server, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		mContext = getActivity();
		// prefs and editor are assigned before super.onActivityCreated, so they are ready for any
		// callback that call leads to; reSetFocusStatus writes through editor without creating it.
		prefs = mContext.getSharedPreferences("EditShare", Context.MODE_PRIVATE);
		editor = prefs.edit();
		super.onActivityCreated(savedInstanceState);
		Log.e("NotifySetting", "onActivityCreated");
	}

	@Override
	protected void onFirstTimeLaunched() {
		super.onFirstTimeLaunched();

		// Without the DataManager singleton the screen closes before the handler is touched.
		if (DataManager.isInstanceNull()) {
			this.finish(false);
			return;
		}

		// A fresh launch clears all five focus flags and allows them to be recorded again.
		reSetFocusStatus();
		mNotificationHandler = NotificationHandler.getInstance();
		mNotificationHandler.init(mContext);
		mNotificationHandler.setBaseView(this);
		mNotificationHandler.setEndPointRegisteredListener(this);
		
		initShow();
		mNotificationHandler.getDeviceToken();
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		mContext = getActivity();
		
		mNotificationHandler = NotificationHandler.getInstance();
		mNotificationHandler.init(mContext);
		mNotificationHandler.setBaseView(this);
		mNotificationHandler.setEndPointRegisteredListener(this);
		initShow();
		mNotificationHandler.getDeviceToken();

		// The restored text replaces what initShow just loaded from the handler, so unsaved edits
		// survive recreation.
		mNSIP.setText(savedInstanceState.getString("mNSIP"));
		mNSPort.setText(savedInstanceState.getString("mNSPort"));
		mNSAccount.setText(savedInstanceState.getString("mNSAccount"));
		mNSPassword.setText(savedInstanceState.getString("mNSPassword"));
		mDeviceName.setText(savedInstanceState.getString("mDeviceName"));

		prefs = mContext.getSharedPreferences("EditShare", Context.MODE_PRIVATE);
		editor = prefs.edit();
		// Each flag was written by onSaveState. Focus is requested in this order, so if several
		// flags are set, the last one requested holds focus.
		if(prefs.getBoolean("mNSIPB", false))
			mNSIP.getEditText().requestFocus();
		if(prefs.getBoolean("mNSPortB", false))
			mNSPort.getEditText().requestFocus();
		if(prefs.getBoolean("mNSAccountB", false))
			mNSAccount.getEditText().requestFocus();
		if(prefs.getBoolean("mNSPasswordB", false))
			mNSPassword.getEditText().requestFocus();
		if(prefs.getBoolean("mDeviceNameB", false))
			mDeviceName.getEditText().requestFocus();
		
		// This allows the focus flags to be written again at the next save.
		editor.putBoolean("FocusBoolen", true).commit();
	}

	@Override
	protected void onSaveState(Bundle savedInstanceState) {
		super.onSaveState(savedInstanceState);

		savedInstanceState.putString("mNSIP", mNSIP.getText().toString());
		savedInstanceState.putString("mNSPort", mNSPort.getText().toString());
		savedInstanceState.putString("mNSAccount", mNSAccount.getText()
				.toString());
		savedInstanceState.putString("mNSPassword", mNSPassword.getText()
				.toString());
		savedInstanceState.putString("mDeviceName", mDeviceName.getText()
				.toString());
		// The flag is true by default and is turned off in onDestroyView, so a save that comes
		// after the view is torn down keeps the flags recorded earlier.
		if(prefs.getBoolean("FocusBoolen", true))
		{
			editor.putBoolean("mNSIPB", mNSIP.getEditText().isFocused()).commit();
			editor.putBoolean("mNSPortB", mNSPort.getEditText().isFocused()).commit();
			editor.putBoolean("mNSAccountB", mNSAccount.getEditText().isFocused()).commit();
			editor.putBoolean("mNSPasswordB", mNSPassword.getEditText().isFocused()).commit();
			editor.putBoolean("mDeviceNameB", mDeviceName.getEditText().isFocused()).commit();
		}
	}
	private void reSetFocusStatus(){
		if(mContext == null)
			mContext = getActivity();
		// prefs is fetched again here, but the writes go through the editor made in
		// onActivityCreated.
		prefs = mContext.getSharedPreferences("EditShare", Context.MODE_PRIVATE);
		editor.putBoolean("FocusBoolen", true).commit();
		editor.putBoolean("mNSIPB", false).commit();
		editor.putBoolean("mNSPortB", false).commit();
		editor.putBoolean("mNSAccountB", false).commit();
		editor.putBoolean("mNSPasswordB", false).commit();
		editor.putBoolean("mDeviceNameB", false).commit();
	}
	private void initShow() {
		mMainFrame = (RelativeLayout) findViewById(R.id.main_frame);
		mNSIP = (ClearableEditText) findViewById(R.id.host_edit);
		mNSPort = (ClearableEditText) findViewById(R.id.port_edit);
		mNSAccount = (ClearableEditText) findViewById(R.id.account_edit);
		mNSPassword = (ClearableEditText) findViewById(R.id.password_edit);
		mDeviceName = (ClearableEditText) findViewById(R.id.device_name_edit);
		mApply = (TextView) findViewById(R.id.apply);
		mBack = (ImageView) findViewById(R.id.back);
		mNSPassword.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		mApply.setOnClickListener(this);
		mBack.setOnClickListener(this);

		// The fields start with the values the handler holds, and Apply is then enabled or dimmed
		// to match them.
		mNSIP.setText(mNotificationHandler.getNSIP());
		mNSPort.setText(mNotificationHandler.getNSPort());
		mNSAccount.setText(mNotificationHandler.getNSAccount());
		mNSPassword.setText(mNotificationHandler.getNSPassword());
		mDeviceName.setText(mNotificationHandler.getDeviceName());
		

		checkButton();

		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		
		// The frame is capped at 960dp. For example, if dip2px gives 1920 on a 2560 px wide
		// display, the frame is 1920 px wide and centred; on a display 1080 px wide it fills the
		// parent. Either way it sits below the title frame.
		int displayWidth = wm.getDefaultDisplay().getWidth();
		int maxWidth = JUtil.dip2px(mContext, 960);
		RelativeLayout.LayoutParams params = null;
		
		if(displayWidth > maxWidth)
			params = new RelativeLayout.LayoutParams(maxWidth , RelativeLayout.LayoutParams.MATCH_PARENT);
		else
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.addRule(RelativeLayout.BELOW, R.id.title_frame);
		mMainFrame.setLayoutParams(params);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The listeners are attached again on every resume; onResume follows the launch or
		// restore, so the views found by initShow already exist.
		mNSIP.setListener(this);
		mNSPort.setListener(this);
		mNSAccount.setListener(this);
		mNSPassword.setListener(this);
		mDeviceName.setListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText editText) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.apply) {
			if (checkFieldCorrect()) {
				// On Android 13 and later the permission request does not wait for an answer;
				// applyForNS runs right after it whatever the user chooses.
				if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(v.getContext(),
						Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED) {
					// Ask for the notification permission on Android 13 and later
					ActivityCompat.requestPermissions(this.getActivity(), new String[] { Manifest.permission.POST_NOTIFICATIONS }, 99);
				}

				// The password is passed without trimming, while the other four values are
				// trimmed.
				mNotificationHandler.applyForNS(mNSIP.getText().toString()
						.trim(), mNSPort.getText().toString().trim(),
						mNSAccount.getText().toString().trim(), mNSPassword
								.getText().toString(), mDeviceName.getText()
								.toString().trim());
			}
		} else if (id == R.id.back) {
			finish(false);
		}
	}

	private void checkButton() {
		// Apply is only fully shown and clickable when all five trimmed fields are non-empty;
		// otherwise it is drawn at half opacity and ignores taps.
		if (mNSIP.getText().toString().trim().length() != 0
				&& mNSPort.getText().toString().trim().length() != 0
				&& mNSAccount.getText().toString().trim().length() != 0
				&& mNSPassword.getText().toString().trim().length() != 0
				&& mDeviceName.getText().toString().trim().length() != 0) {
			mApply.setAlpha((float) 1);
			mApply.setClickable(true);
		} else {
			mApply.setAlpha((float) 0.5);
			mApply.setClickable(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s, ClearableEditText editText) {

		// This runs on every edit to any field, so Apply's state follows the text as it is typed.
		checkButton();
		
		// Clamps the port into 1..65535 and strips leading zeros. For example, "0" becomes "1",
		// "70000" becomes "65535" and "080" becomes "80". Text that Integer.valueOf cannot parse
		// is treated as above the maximum.
		if ((editText.getId() == R.id.port_edit)
				&& mNSPort.getText().toString().length() > 0) {
			int port;
			try {
				port = Integer.valueOf(mNSPort.getText().toString());
			} catch (NumberFormatException e) {
				port = Integer.MAX_VALUE;
			}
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

	

	private boolean checkFieldCorrect() {

		// The checks run in order: host format, half-width account, allowed account characters,
		// then account dot format. The first failure shows its own message and returns false.
		// Port, password and device name are not checked here.
		if (!JUtil.isRightInput(mNSIP.getText().toString().trim(),
				JUtil.HostRg)) {
			showErrorMessage(getString(R.string.error),
					getString(R.string.InvalidHostFormatMsg), null);
			return false;
		}

		if (!JUtil.isHalfWidth(mNSAccount.getText().toString().trim())) {
			showErrorMessage(getString(R.string.error),
					JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)),
					null);
			return false;
		}

		if (!JUtil.checkAccountChar(mNSAccount.getText().toString().trim())) {
			showErrorMessage(getString(R.string.error),
					JUtil.getInvalidAccountFormatMsg(getString(R.string.InvalidAccountFormatMsg)),
					null);
			return false;
		}

		if (JUtil.checkAccountDotFormat(mNSAccount.getText().toString().trim())) {
			return true;
		} else {
			showErrorMessage(getString(R.string.error),
					getString(R.string.InputFormatError), null);
			return false;
		}
	}

	@Override
	public void onRegisteredEndpointSuccess(String endpointArn) {
		finish(true);
	}

	@Override
	public void onRegisteredEndpointFail() {
		
	}

	@Override
	public void onGotDeviceTokenSuccess(String deviceToken) {
		
	}

	@Override
	public void onGotDeviceTokenFail() {
		// The error names the failure code; the screen closes only after the dialog button is
		// pressed.
		showErrorMessage(getString(R.string.error), getString(R.string.connect_to_notification_server_failed) + "("+CodeTable.GET_DEVICE_TOKEN_CONNECT_FAILED+")", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				finish(false);
			}});
	}

	@Override
	public void onUnRegisteredSuccess() {
		finish(true);
	}

	@Override
	public void onUnRegisteredFail() {
		
	}

	private void closeKeyBoard()
	{
		// The keyboard is closed for each of the five inputs, whichever one had focus.
		UIAdjuster.closeKeyBoard(getActivity(), mNSIP.getEditText());
		UIAdjuster.closeKeyBoard(getActivity(), mNSPort.getEditText());
		UIAdjuster.closeKeyBoard(getActivity(), mNSAccount.getEditText());
		UIAdjuster.closeKeyBoard(getActivity(), mNSPassword.getEditText());
		UIAdjuster.closeKeyBoard(getActivity(), mDeviceName.getEditText());
	}
	private void finish(boolean isUpdated)
	{
		closeKeyBoard();
		// Closes the whole host activity, not just this fragment.
		getActivity().finish();
	}
	
	@Override
	protected void OnKeyBackistener(int keyCode, KeyEvent event) {
		super.OnKeyBackistener(keyCode, event);
		// The hardware back key leaves the screen the same way as the on-screen back button.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish(false);
		}
	}

    @Override
    public void onDestroyView() {
		// Turns off focus recording, so a later onSaveState does not overwrite the stored flags
		// with the unfocused state of views that are being destroyed.
		editor.putBoolean("FocusBoolen", false).commit();
        super.onDestroyView();
    }
}
