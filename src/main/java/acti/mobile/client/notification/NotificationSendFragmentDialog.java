/*
 * Runs a two-page dialog for sending a notification: page 0 lists the topics, groups and users
 * held by NotificationHandler, with a search filter and checkboxes, and page 1 takes a description
 * and sends to the checked targets. Whether a target is selected is kept in its Element's filter
 * flag at index 0. allData and listData hold the same Element objects, so a toggle made through
 * the filtered list is seen when counting or collecting from allData. onCreateView registers this
 * fragment with the NotificationHandler singleton as both result listener and view, and
 * onDestroyView clears both. onPause writes the page and target mode into the arguments bundle,
 * and onResume reads them back.
 */
package acti.mobile.client.notification;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.ErrorMessageDialog;
import acti.com.util.JUtil;
import acti.com.util.ProgressDialogFragment;
import acti.com.util.SingleDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.Element;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.view.BaseView;
import acti.tool.view.ClearableEditText;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as view, click handler, send-result listener and text watcher for both the description
 * field and the search box, so handler callbacks and UI events all land on this one instance.
 */
public class NotificationSendFragmentDialog extends DialogFragment implements BaseView,
		View.OnClickListener, NotificationSendedListener, TextWatcher,
		ClearableEditTextListener {

	protected View layoutView;
	private ListView list;
	private TextView send;
	private TextView next;
	private DeviceListAdapter deviceListAdapter;
	private ArrayList<Element> listData;
	private ClearableEditText searchText;
	/**
	 * Monitor the adapter holds while it reads listData.
	 */
	private Object lock;
	private SingleDialog singleDialog;
	private ViewFlipper viewFlipper;
	private ImageView back;
	private ImageView backToReset;
	private InputMethodManager imm;
	private final int Description_MaxLength = 128;
	private TextView txtCounting;
	private EditText description;
	private String itemID;
	private String itemUID;
	private String deviceType;
	private String deviceID;
	private String deviceUID;
	private boolean isSendSuccess;
	private ArrayList<Element> allData;
	private LinearLayout listFrame;
	private LinearLayout descriptionFrame;
	/**
	 * Count of checked targets; adjustNext recomputes it from allData, so edits made elsewhere
	 * only last until the next recount.
	 */
	private int listCheckCounter;

	private TargetMode targetMode;
	private int status; // 0: target list, 1: description

	protected ProgressDialogFragment loading = null;

	/**
	 * getStatus maps a stored ordinal back to a mode, for example 2 gives Groups; an index outside
	 * 0..3 throws ArrayIndexOutOfBoundsException.
	 */
	public enum TargetMode {
		All, Topics, Groups, Users;
		public static TargetMode getStatus(int index) {
			return TargetMode.values()[index];
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		layoutView = inflater.inflate(R.layout.notification_send_new,
				container, false);

		// Each missing argument becomes an empty string, so notify is never handed a null id or
		// type.
		deviceType = getArguments().getString("deviceType");
		if (deviceType == null) {
			deviceType = "";
		}
		deviceID = getArguments().getString("deviceId");
		if (deviceID == null) {
			deviceID = "";
		}
		deviceUID = getArguments().getString("deviceUID");
		if (deviceUID == null) {
			deviceUID = "";
		}
		itemID = getArguments().getString("itemId");
		if (itemID == null) {
			itemID = "";
		}
		itemUID = getArguments().getString("itemUID");
		if (itemUID == null) {
			itemUID = "";
		}

		// Registered before initShow so that loading, error and result callbacks from the handler
		// reach this fragment.
		NotificationHandler.getInstance().setSendedListener(this);
		NotificationHandler.getInstance().setBaseView(this);
		initShow();
		return layoutView;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If single pane, set style
		if (!getActivity().getResources().getBoolean(R.bool.large_layout)) {
			setStyle(DialogFragment.STYLE_NORMAL,
					R.style.FullScreenDialogStyle);
		}
	}

	@Override
	public void onDestroyView() {
		// Both are cleared before the views go away, so handler callbacks no longer reach this
		// fragment's detached views.
		NotificationHandler.getInstance().setSendedListener(null);
		NotificationHandler.getInstance().setBaseView(null);
		super.onDestroyView();
	}

	private void initShow() {
		list = (ListView) layoutView.findViewById(R.id.list);
		back = (ImageView) layoutView.findViewById(R.id.back);
		backToReset = (ImageView) layoutView.findViewById(R.id.back_to_reset);
		next = (TextView) layoutView.findViewById(R.id.next);
		send = (TextView) layoutView.findViewById(R.id.send);

		searchText = (ClearableEditText) layoutView
				.findViewById(R.id.search_text);
		txtCounting = (TextView) layoutView.findViewById(R.id.txt_counting);

		viewFlipper = (ViewFlipper) layoutView.findViewById(R.id.viewflipper);
		description = (EditText) layoutView.findViewById(R.id.description);

		listFrame = (LinearLayout) layoutView.findViewById(R.id.list_frame);
		descriptionFrame = (LinearLayout) layoutView
				.findViewById(R.id.description_frame);

		back.setOnClickListener(this);
		backToReset.setOnClickListener(this);
		send.setOnClickListener(this);
		next.setOnClickListener(this);
		searchText.setOnClickListener(this);

		singleDialog = new SingleDialog(getActivity());
		lock = new Object();
		listData = new ArrayList<Element>();
		deviceListAdapter = new DeviceListAdapter();
		list.setAdapter(deviceListAdapter);
		// Created here, before any row is bound; getView attaches this single instance to every
		// row.
		listCheckedChangedListener = new ListCheckedChangedListener();

		allData = new ArrayList<Element>();
		// The list order is topics, then groups, then users.
		allData.addAll(NotificationHandler.getInstance().getTopicList());
		allData.addAll(NotificationHandler.getInstance().getGroupList());
		allData.addAll(NotificationHandler.getInstance().getUserList());
		// The adapter reads the listData field on each call, so replacing the list here is picked
		// up without re-setting the adapter.
		listData = new ArrayList<Element>();
		listData.addAll(allData);
	}

	/**
	 * Counts over allData rather than the filtered list, so targets hidden by the search still
	 * count. For example, with two targets checked and a query that hides both, the counter is 2
	 * and Next stays enabled.
	 */
	private void adjustNext() {

		// count checked targets
		listCheckCounter = 0;
		for (int i = 0; i < allData.size(); i++) {
			if (allData.get(i).getFilter().getEventFilterEnable()[0]) {
				listCheckCounter++;
			}
		}
		if (listCheckCounter > 0) {
			setEnableAlpha(next, true);
		} else {
			setEnableAlpha(next, false);
		}

	}

	/**
	 * A disabled button is also drawn at half opacity so its state is visible.
	 */
	private void setEnableAlpha(TextView view, boolean isEnable) {
		view.setEnabled(isEnable);
		if (isEnable) {
			view.setAlpha(1.0f);
		} else {
			view.setAlpha(0.5f);
		}
	}

	/**
	 * Selects the page directly from status rather than flipping relative to the current child,
	 * which restores the right page after a resume.
	 */
	private void adjustPage() {
		if (status == 1) {
			viewFlipper.setDisplayedChild(1);
		} else {
			viewFlipper.setDisplayedChild(0);
		}
		adjustNext();
	}

	@Override
	public void onResume() {
		super.onResume();

		description.addTextChangedListener(this);
		// Called once by hand so the counter is correct before any typing; an empty field shows
		// 0/128.
		afterTextChanged(description.getEditableText());

		searchText.setListener(this);
		// Re-runs the filter with the current query so listData matches the search box after a
		// resume.
		searchText.afterTextChanged(searchText.getEditableText());

		// With no saved values, the mode defaults to All and the page to 0.
		targetMode = TargetMode
				.getStatus(getArguments().getInt("TargetsMode", 0));
		status = getArguments().getInt("Status", 0);

		adjustPage();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved into the arguments because onResume reads its state back from there.
		getArguments().putInt("TargetsMode", targetMode.ordinal());
		getArguments().putInt("Status", status);
		getArguments().putInt("CurrentItem", list.getFirstVisiblePosition());
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.back) {
			NotificationSendFragmentDialog.this.dismiss();
		} else if (id == R.id.back_to_reset) {
			UIAdjuster.closeKeyBoard(getActivity());
			// Flips back only from the description page; on the list page it only closes the
			// keyboard.
			if (status != 0) {
				imm = (InputMethodManager) (searchText.getContext())
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive(description)) {
					imm.hideSoftInputFromWindow(description
							.getWindowToken(), 0);
				}
				showPrevious();
			}
		} else if (id == R.id.next) {
			imm = (InputMethodManager) (searchText.getContext())
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive(searchText.getEditText())) {
				imm.hideSoftInputFromWindow(searchText.getEditText()
						.getWindowToken(), 0);
			}
			// Flips forward only from the list page, so repeated taps cannot move past the
			// description page.
			if (status != 1) {
				showNext();
			}
		} else if (id == R.id.send) {
			UIAdjuster.closeKeyBoard(getActivity());
			// collect the checked targets
			ArrayList<Element> selectedElements = new ArrayList<Element>();
			// Collects from allData, so checked targets hidden by the current search are still
			// sent.
			for (int i = 0; i < allData.size(); i++) {
				if (allData.get(i).getFilter().getEventFilterEnable()[0]) {
					selectedElements.add(allData.get(i));
				}
			}
			// The result comes back through the listener callbacks and through showToastLong.
			NotificationHandler.getInstance().notify(selectedElements, deviceType,
					deviceID, deviceUID, itemID, itemUID,
					description.getText().toString());
		}
	}

	private void showNext() {
		Animation inFromRightAnimation = AnimationUtils.loadAnimation(
				getActivity(), R.anim.slide_in_right);
		Animation outToLeftAnimation = AnimationUtils.loadAnimation(
				getActivity(), R.anim.slide_out_left);
		viewFlipper.setInAnimation(inFromRightAnimation);
		viewFlipper.setOutAnimation(outToLeftAnimation);
		viewFlipper.showNext();
		// status is updated after the flip so that onPause saves the page that is now shown.
		status = 1;
	}

	private void showPrevious() {
		Animation inFromLeftAnimation = AnimationUtils.loadAnimation(
				getActivity(), R.anim.slide_in_left);
		Animation outToRightAnimation = AnimationUtils.loadAnimation(
				getActivity(), R.anim.slide_out_right);
		viewFlipper.setInAnimation(inFromLeftAnimation);
		viewFlipper.setOutAnimation(outToRightAnimation);
		viewFlipper.showPrevious();

		status = 0;
	}

	private class ListCheckedChangedListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// getView stores the row's position as the view id; it indexes the current, possibly
			// filtered, listData.
			final int position = v.getId();

			// toggle the filter
			CheckBox check = ((ViewHolder) v.getTag()).check;
			// Toggles the flag on the shared Element, so allData sees the change too.
			listData.get(position).getFilter().getEventFilterEnable()[0] = !listData
					.get(position).getFilter().getEventFilterEnable()[0];
			check.setChecked(listData.get(position).getFilter()
					.getEventFilterEnable()[0]);
			// This adjustment is followed by adjustNext, whose recount from allData sets the final
			// value.
			if (listData.get(position).getFilter().getEventFilterEnable()[0]) {
				listCheckCounter++;
			} else {
				listCheckCounter--;
			}
			adjustNext();
		}
	}

	private ListCheckedChangedListener listCheckedChangedListener;

	@Override
	public void onNotifySuccess() {
		// Records that the send succeeded; the failure callbacks leave it unchanged.
		isSendSuccess = true;
	}

	@Override
	public void onAlarmSuccess() {
	}

	@Override
	public void onNotifyFail() {
	}

	@Override
	public void onAlarmFail() {
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start,
			int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before,
			int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Shows the current length against the limit; typing hello gives 5/128.
		txtCounting.setText(String.valueOf(editable.toString().length()) + "/"
				+ String.valueOf(Description_MaxLength));
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, ClearableEditText v) {
	}

	@Override
	public void afterTextChanged(Editable editable, ClearableEditText v) {
		// A blank or whitespace-only query shows every target.
		if (editable.toString().trim().length() == 0) {
			listData.clear();
			listData.addAll(allData);
		} else {
			listData.clear();
			// Matching uses the untrimmed search text and ignores case, so ab matches Lab Team.
			String searchString = searchText.getText().toString();
			for (int i = 0; i < allData.size(); i++) {
				if (StringUtils.containsIgnoreCase(allData.get(i).getName(),
						searchString)) {
					listData.add(allData.get(i));
				}
			}
		}
		deviceListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onFocusChange(View view, boolean b) {
	}

	private class DeviceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			synchronized (lock) {
				return listData.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			synchronized (lock) {
				ViewHolder holder;

				// A recycled row keeps its holder in the tag, which avoids repeated findViewById
				// lookups.
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.notification_send_list_item, null);
					holder = new ViewHolder();
					holder.check = (CheckBox) convertView
							.findViewById(R.id.ckecker);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.icon);
					holder.text = (TextView) convertView.findViewById(R.id.text);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.text.setText(listData.get(position).getName());
				JUtil.setTextEllipsizeToEndForListView(holder.text);

				// The icon follows the struct type, and Mobile shares the user icon.
				if (listData.get(position).getStructType() == Element.StructType.Topic) {
					holder.icon
							.setBackgroundResource(R.drawable.topic_2x);
				} else if (listData.get(position).getStructType() == Element.StructType.UserGroup) {
					holder.icon
							.setBackgroundResource(R.drawable.user_group_2x);
				} else if (listData.get(position).getStructType() == Element.StructType.User
						|| listData.get(position).getStructType() == Element.StructType.Mobile) {
					holder.icon
							.setBackgroundResource(R.drawable.user_2x);
				}

				// The checkbox does not take clicks itself, so a tap anywhere on the row goes to
				// the row listener, which toggles the flag.
				holder.check.setClickable(false);
				holder.check.setChecked(listData.get(position).getFilter()
						.getEventFilterEnable()[0]);
				// The position is stored as the id because the row listener uses it to find the
				// Element.
				convertView.setId(position);
				convertView.setOnClickListener(listCheckedChangedListener);
				return convertView;
			}
		}
	}

	private class ViewHolder {
		public CheckBox check;
		public ImageView icon;
		public TextView text;
	}

	@Override
	public void showCancelLoading(View.OnClickListener listener) {
		// An existing fragment found by its tag is reused, so repeated calls do not stack progress
		// dialogs.
		loading = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(
				"CancelProgressDialogFragment");
		if (loading == null) {
			loading = ProgressDialogFragment.newCancelInstance("", false,
					listener);
			loading.show(getFragmentManager(), "CancelProgressDialogFragment");
			// Committed at once so that a later findFragmentByTag call finds the new dialog.
			getFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void showLoading() {
		loading = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(
				"ProgressDialogFragment");
		if (loading == null) {
			loading = ProgressDialogFragment.newInstance("", false);
			loading.show(getFragmentManager(), "ProgressDialogFragment");
			getFragmentManager().executePendingTransactions();
		}
		// Showing the plain progress dialog also dismisses the cancellable one, so at most one of
		// the two stays up.
		loading = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(
				"CancelProgressDialogFragment");
		if (loading != null) {
			loading.dismissAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void cancelLoading() {
		// Dismisses both kinds of progress dialog, whichever of them is showing.
		loading = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(
				"ProgressDialogFragment");
		if (loading != null) {
			loading.dismissAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
		loading = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(
				"CancelProgressDialogFragment");
		if (loading != null) {
			loading.dismissAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void showErrorMessage(String title, String msg,
			DialogInterface.OnClickListener listenr) {
		ErrorMessageDialog.newInstance(title, msg, listenr).show(
				getFragmentManager(), "dialog");
	}

	@Override
	public void showToastShort(String title) {
	}

	@Override
	public void showToastLong(String msg) {
		// A long toast is handled here as a finished send: the message is shown, success is
		// recorded and the dialog closes.
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		isSendSuccess = true;
		NotificationSendFragmentDialog.this.dismiss();
	}
}
