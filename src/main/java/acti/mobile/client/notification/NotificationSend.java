/*
 * Runs a two-page screen for sending a notification. The first page is a searchable checklist of
 * topics, groups and users, and the second takes a free-text description. onCreate reads the
 * device and item identifiers from intent extras and registers the activity with the
 * NotificationHandler singleton, which also supplies the entries for the list. Each entry's
 * selection lives in its own filter flag, getEventFilterEnable()[0], so a selection survives
 * search filtering. The current page is kept in status and written back into the intent on pause,
 * so the same page comes back on resume. Send collects the checked entries and passes them to the
 * handler, and a success callback closes the screen.
 */
package acti.mobile.client.notification;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.view.ClearableEditText;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class NotificationSend extends JActivity implements View.OnClickListener, NotificationSendedListener, TextWatcher,
		ClearableEditTextListener {

	/**
	 * Only used in the counter label, so typing 5 characters shows "5/128".
	 */
	private final int Description_MaxLength = 128;
	/**
	 * Each status value is also the ViewFlipper child index that adjustPage shows: 0 is the target
	 * list and 1 is the description page.
	 */
	private final int Target_Settings = 0;
	private final int Description_Settings = 1;
	private DeviceListAdapter deviceListAdapter;
	/**
	 * Search-filtered subset of allData that the adapter shows. It holds the same Element objects,
	 * so toggling a row changes the entry in allData too.
	 */
	private ArrayList<Element> listData;
	private ArrayList<Element> allData;
	private ImageView back, backToReset;
	private TextView next, send, listTitle, txtCounting;
	private ListView list;
	private LinearLayout listFrame, descriptionFrame;
	private ViewFlipper viewFlipper;
	private ListCheckedChangedListener listCheckedChangedListener;
	/**
	 * Rebuilt from allData by adjustNext on every call, so the row listener's increments are
	 * overwritten right away.
	 */
	private int listCheckCounter;
	/**
	 * Monitor held by the adapter's getCount and getView while they read listData.
	 */
	private Object lock;

	private SingleDialog singleDialog;
	private EditText description;
	private ClearableEditText searchText;

	private TargetMode targetMode;
	private int status;

	private String deviceType;
	private String deviceID;
	private String deviceUID;
	private String itemID;
	private String itemUID;
	private String str_Topic = "Topic";
	private String str_Mobile = "Mobile";

	/** LifeCycle **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.notification_send);
		// Without a DataManager instance the activity finishes, and it skips listener registration
		// and initShow.
		if (DataManager.isInstanceNull()) {
			NotificationSend.this.finish();
		} else {
			// init
			{
				// A missing extra becomes "", so notify never gets a null identifier.
				deviceType = this.getIntent().getStringExtra("deviceType");
				if (deviceType == null)
					deviceType = "";
				deviceID = this.getIntent().getStringExtra("deviceId");
				if (deviceID == null)
					deviceID = "";
				deviceUID = this.getIntent().getStringExtra("deviceUID");
				if (deviceUID == null)
					deviceUID = "";
				itemID = this.getIntent().getStringExtra("itemId");
				if (itemID == null)
					itemID = "";
				itemUID = this.getIntent().getStringExtra("itemUID");
				if (itemUID == null)
					itemUID = "";

				// Registering here lets the handler call onNotifySuccess and the other callbacks
				// on this activity.
				NotificationHandler.getInstance().setSendedListener(this);
				NotificationHandler.getInstance().setBaseView(this);
			}

			// layout

			initShow();
		}
	}

	@SuppressWarnings("deprecation")
	private void initShow() {
		// find
		{
			this.list = (ListView) findViewById(R.id.list);
			this.back = (ImageView) this.findViewById(R.id.back);
			this.backToReset = (ImageView) this.findViewById(R.id.back_to_reset);
			this.next = (TextView) this.findViewById(R.id.next);
			this.send = (TextView) this.findViewById(R.id.send);
			this.searchText = (ClearableEditText) this.findViewById(R.id.search_text);

			this.txtCounting = (TextView) this.findViewById(R.id.txt_counting);

			this.viewFlipper = (ViewFlipper) this.findViewById(R.id.viewflipper);
			this.description = (EditText) this.findViewById(R.id.description);
			this.listFrame = (LinearLayout) this.findViewById(R.id.list_frame);
			this.descriptionFrame = (LinearLayout) this.findViewById(R.id.description_frame);
		}

		// setListener
		{
			this.back.setOnClickListener(this);
			this.backToReset.setOnClickListener(this);
			this.send.setOnClickListener(this);
			this.next.setOnClickListener(this);
			this.searchText.setOnClickListener(this);
		}

		// init
		{
			singleDialog = new SingleDialog(this);
			lock = new Object();

			listData = new ArrayList<Element>();
			deviceListAdapter = new DeviceListAdapter();
			list.setAdapter(deviceListAdapter);
			listCheckedChangedListener = new ListCheckedChangedListener();

			// Compares the pixel width with 960dp converted to pixels. At density 2 the cap is
			// 1920px, so a 2560px screen gets a centred 1920px frame and a 1080px screen fills its
			// width.
			int width = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

			LinearLayout.LayoutParams params = null;
			int paramWitdh = JUtil.dip2px(this, 960f);

			if (width <= paramWitdh) {
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
			} else {
				params = new LinearLayout.LayoutParams(paramWitdh, ViewGroup.LayoutParams.FILL_PARENT);
			}
			params.gravity = Gravity.CENTER_HORIZONTAL;
			listFrame.setLayoutParams(params);
			descriptionFrame.setLayoutParams(params);

			// Topics come first, then groups, then users, and this order is the list's display
			// order.
			allData = new ArrayList<Element>();
			allData.addAll(NotificationHandler.getInstance().getTopicList());
			allData.addAll(NotificationHandler.getInstance().getGroupList());
			allData.addAll(NotificationHandler.getInstance().getUserList());
			// Replaces the list made above. The adapter reads the field on every call, so it picks
			// up the new list.
			listData = new ArrayList<Element>();
			listData.addAll(allData);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// adjust
		{
			// Calling afterTextChanged at once makes the counter show the current length before
			// any typing.
			this.description.addTextChangedListener(this);
			afterTextChanged(description.getEditableText());

			this.searchText.setListener(this);
			// Filters again with the current search text, so listData matches the query after a
			// resume.
			this.searchText.afterTextChanged(searchText.getEditableText());

			// show
			{
				// defaults to All
				targetMode = TargetMode.getStatus(this.getIntent().getIntExtra("TargetsMode", 0));
				// A missing "Status" extra gives 0, which is the target list page.
				status = this.getIntent().getIntExtra("Status", 0);
			}
		}

		adjustPage();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stored in the activity's own intent, which onResume reads back to restore the mode and
		// page.
		this.getIntent().putExtra("TargetsMode", targetMode.ordinal());
		this.getIntent().putExtra("Status", status);

		this.getIntent().putExtra("CurrentItem", this.list.getFirstVisiblePosition());
	}

	/**
	 * status must be one of the two constants. Any other value falls through to the target list.
	 */
	private void adjustPage() {
		if (status == Description_Settings) {
			viewFlipper.setDisplayedChild(1);
		} else {
			viewFlipper.setDisplayedChild(0);
		}
		adjustNext();
	}

	/**
	 * Counts over allData rather than listData, so a selection hidden by the search still enables
	 * Next.
	 */
	private void adjustNext() {
		listCheckCounter = 0;
		for (int i = 0; i < allData.size(); i++) {
			if (allData.get(i).getFilter().getEventFilterEnable()[0]) {
				listCheckCounter++;
			}
		}
		if (listCheckCounter > 0) {
			next.setEnabled(true);
			next.setTextColor(Color.WHITE);
			next.setBackgroundResource(R.drawable.button_site_selector);
		} else {
			next.setEnabled(false);
			next.setTextColor(Color.GRAY);
			next.setBackgroundResource(R.drawable.site_button_disable);
		}
	}

	// Listeners
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			this.finish();
		} else if (id == R.id.back_to_reset) {
			UIAdjuster.closeKeyBoard(this);
			// Only moves back when the description page is showing.
			if (status != Target_Settings) {
				showPrevious();
			}
		} else if (id == R.id.next) {
			UIAdjuster.closeKeyBoard(this);
			if (status != Description_Settings) {
				showNext();
			}
		} else if (id == R.id.send) {
			// Reads from allData, so checked entries filtered out by the current search are still
			// sent.
			ArrayList<Element> selectedElements = new ArrayList<Element>();
			for (int i = 0; i < allData.size(); i++) {
				if (allData.get(i).getFilter().getEventFilterEnable()[0]) {
					selectedElements.add(allData.get(i));
				}
			}
			
			// The outcome comes back through the NotificationSendedListener callbacks, and only
			// success finishes the activity.
			NotificationHandler.getInstance().notify(selectedElements, deviceType, deviceID, deviceUID, itemID, itemUID,
					description.getText().toString());
		}
	}

	private void showNext() {
		Animation slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		Animation slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		viewFlipper.setInAnimation(slideInRight);
		viewFlipper.setOutAnimation(slideOutLeft);
		viewFlipper.showNext();
		// status is updated so that onPause saves the page now shown.
		status = Description_Settings;
	}

	private void showPrevious() {
		Animation slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		Animation slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		viewFlipper.setInAnimation(slideInLeft);
		viewFlipper.setOutAnimation(slideOutRight);
		viewFlipper.showPrevious();
		status = Target_Settings;
	}

	public enum TargetMode {
		All,
		Topics,
		Groups,
		Users;

		/**
		 * Looks up the constant by ordinal: 0 gives All and 3 gives Users. A value outside 0..3
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public static TargetMode getStatus(int i) {
			return TargetMode.values()[i];
		}
	}

	/**
	 * Row click handler. getView sets each row's view id to its position, so v.getId() indexes
	 * listData directly.
	 */
	private class ListCheckedChangedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int currentItem = v.getId();
			ViewHolder holder = (ViewHolder) v.getTag();
			listData.get(currentItem).getFilter().getEventFilterEnable()[0] = !listData.get(currentItem).getFilter()
					.getEventFilterEnable()[0];
			holder.check.setChecked(listData.get(currentItem).getFilter().getEventFilterEnable()[0]);

			if (listData.get(currentItem).getFilter().getEventFilterEnable()[0]) {
				// adjustNext recounts everything straight after this, so the counter does not
				// drift.
				listCheckCounter++;
			} else {
				listCheckCounter--;
			}

			adjustNext();
		}
	}

	@Override
	public void onNotifySuccess() {
		NotificationSend.this.finish();
	}

	@Override
	public void onNotifyFail() {
	}

	@Override
	public void onAlarmSuccess() {
	}

	@Override
	public void onAlarmFail() {
	}

	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public CheckBox check;
		public ImageView icon;
		public TextView text;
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
				View view = convertView;
				ViewHolder holder;
				if (view == null) {
					view = LayoutInflater.from(NotificationSend.this).inflate(
							R.layout.notification_send_list_item, null);
					holder = new ViewHolder();
					holder.check = (CheckBox) view.findViewById(R.id.ckecker);
					holder.icon = (ImageView) view.findViewById(R.id.icon);
					holder.text = (TextView) view.findViewById(R.id.text);
					view.setTag(holder);
				} else {
					// A recycled row already carries its holder from when it was inflated.
					holder = (ViewHolder) view.getTag();
				}

				view.setBackgroundResource(R.drawable.item_middle_bg);

				holder.text.setText(listData.get(position).getName());
				JUtil.setTextEllipsizeToEndForListView(holder.text);
				// Picks the icon by entry type. User and Mobile share the same icon.
				if (listData.get(position).getStructType() == StructType.Topic) {
					holder.icon.setBackgroundResource(R.drawable.topic_2x);
				} else if (listData.get(position).getStructType() == StructType.UserGroup) {
					holder.icon.setBackgroundResource(R.drawable.user_group_2x);
				} else if (listData.get(position).getStructType() == StructType.User
						|| listData.get(position).getStructType() == StructType.Mobile) {
					holder.icon.setBackgroundResource(R.drawable.user_2x);
				}

				// The checkbox is not clickable, so every toggle goes through the row listener,
				// which updates the Element flag and the Next button together.
				holder.check.setClickable(false);
				holder.check.setChecked(listData.get(position).getFilter().getEventFilterEnable()[0]);
				// Overwrites the view id with the position for ListCheckedChangedListener to read.
				// It must be set again on every bind because recycled rows change position.
				view.setId(position);
				view.setOnClickListener(listCheckedChangedListener);
				return view;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Builds the label from the live text length, for example 12 characters gives "12/128".
		this.txtCounting.setText(String.valueOf(s.toString().length()) + "/" + String.valueOf(Description_MaxLength));
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText ce) {
	}

	@Override
	public void afterTextChanged(Editable s, ClearableEditText ce) {
		// Blank or whitespace-only input restores the full list. Otherwise an entry stays when its
		// name contains the untrimmed search text, ignoring case, so "door" keeps "Front Door".
		if (s.toString().trim().length() == 0) {
			listData.clear();
			listData.addAll(allData);
		} else {
			listData.clear();
			String searchString = this.searchText.getText().toString();
			for (int j = 0; j < allData.size(); j++) {
				String name = allData.get(j).getName();
				if (StringUtils.containsIgnoreCase(name, searchString)) {
					listData.add(allData.get(j));
				}
			}
		}
		// The list view redraws from the rebuilt listData, and check marks follow each Element's
		// flag.
		this.deviceListAdapter.notifyDataSetChanged();
	}
}
