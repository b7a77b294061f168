package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.Source;
import acti.tool.db.BookmarkSearchDBHelper;
import acti.tool.view.ClearableEditText;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search dialog for bookmarks: a creator and a keyword (either may be empty), an exact-match
 * switch, and the cameras. On CMS one request goes to each source with that source's device ids.
 */
public class BookmarkSearchDialogFragment extends BaseSearchDialogFragment {

	private ClearableEditText mCreator;
	private ClearableEditText mKeyword;
	private Switch mExactMatch;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getArguments().putString("creator", mCreator.getText().toString());
		getArguments().putString("keyword", mKeyword.getText().toString());
		getArguments().putBoolean("exactMatch", mExactMatch.isChecked());
	}

	public static BookmarkSearchDialogFragment newInstance(EventSearchParameter eSearchParameter) {
		BookmarkSearchDialogFragment f = (BookmarkSearchDialogFragment) eSearchParameter.fm.findFragmentByTag(eSearchParameter.tag);
		FragmentTransaction ft = eSearchParameter.fm.beginTransaction();

		Bundle args;
		if (f == null) {
			args = new Bundle();
		} else {
			args = f.getArguments();
		}

		args.putStringArrayList("DeviceList", eSearchParameter.deviceList);
		args.putLong("SearchTime", eSearchParameter.searchTime);
		args.putInt("SearchType", eSearchParameter.searchType);
		args.putInt("CurrentPage", eSearchParameter.mCurrentPage);
		args.putBooleanArray("isEventCheck", eSearchParameter.isEventCheck);
		args.putBooleanArray("isDeviceCheck", eSearchParameter.isDeviceCheck);
		args.putString("creator", eSearchParameter.creator);
		args.putString("keyword", eSearchParameter.keyword);

		if (f == null) {
			f = new BookmarkSearchDialogFragment();
			f.setArguments(args);
			if (eSearchParameter.isLargeLayout) {
				f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
			} else {
				f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
			}
			f.show(eSearchParameter.fm, eSearchParameter.tag);
		} else {
			if (!f.isDetached()) {
				ft.detach(f);
			}
			ft.attach(f);
		}

		ft.commitAllowingStateLoss();
		eSearchParameter.fm.executePendingTransactions();

		return f;
	}

	@Override
	protected void initShowView(ViewGroup viewGroup) {
		super.initShowView(viewGroup);

		LinearLayout eventTypeFrame = (LinearLayout) viewGroup.findViewById(R.id.event_type_frame);
		eventTypeFrame.setVisibility(View.GONE);

		LinearLayout customFrame = (LinearLayout) viewGroup.findViewById(R.id.custom_requirement_frame);
		customFrame.setVisibility(View.VISIBLE);
		customFrame.removeAllViews();

		mCreator = new ClearableEditText(getActivity(), null);
		mKeyword = new ClearableEditText(getActivity(), null);
		mExactMatch = new Switch(getActivity());
		mExactMatch.setText(R.string.bookmark_exact_match);

		customFrame.addView(createLabel(R.string.bookmark_creator));
		customFrame.addView(mCreator);
		customFrame.addView(createLabel(R.string.bookmark_keyword));
		customFrame.addView(mKeyword);
		customFrame.addView(mExactMatch);

		Bundle args = getArguments();
		mCreator.setText(args.getString("creator") == null ? "" : args.getString("creator"));
		mKeyword.setText(args.getString("keyword") == null ? "" : args.getString("keyword"));
		mExactMatch.setChecked(args.getBoolean("exactMatch", false));
		mCreator.setListener(this);
		mKeyword.setListener(this);

		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setEnableAlpha(mNext, true);
	}

	private TextView createLabel(int textId) {
		TextView label = new TextView(getActivity());
		label.setText(textId);
		return label;
	}

	@Override
	protected boolean onlyHasOneDevice() {
		return (mElementList.size() == 1);
	}

	@Override
	protected void setTitleString() {
		mSearchTitle.setText(getString(R.string.bookmark_Search));
		mSearchTitle2.setText(getString(R.string.bookmark_Search));
	}

	@Override
	protected void setAdapter() {
		mExtendedDeviceFrame.setVisibility(View.GONE);
		mDeviceListAdapter = new DeviceListAdapter();
		mDeviceListView.setAdapter(mDeviceListAdapter);
	}

	@Override
	protected void search() {
		SearchResultPerferences srp = DataManager.getInstance().getSearchResultPerferences();
		if (srp == null) {
			srp = new SearchResultPerferences();
			srp.displayStyle = SearchResultPerferences.DisplayStyle.List;
			srp.cameraDisplayStyle = SearchResultPerferences.DisplayStyle.List;
			srp.viewScale = 2;
		} else {
			srp.reset();
			srp.displayStyle = srp.cameraDisplayStyle;
		}
		srp.deviceIdMap = new HashMap<String, String>();

		ArrayList<SearchDeviceInfo> deviceInfoList = new ArrayList<SearchDeviceInfo>();
		ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
		SearchDeviceInfo deviceInfo = null;

		// One entry per source on CMS; one shared entry with every checked id otherwise.
		if (mIsDeviceCheck != null) {
			for (int i = 0; i < mIsDeviceCheck.length; i++) {
				if (i == 0 || serverType == ProductInfo.ServerType.CMS) {
					deviceInfo = new SearchDeviceInfo();
					deviceInfo.NVR_deviceId = "";
					deviceInfo.CMS_deviceId = "";
				}

				boolean checked = mIsDeviceCheck[i] || mIsDeviceCheck.length == 1;
				if (checked) {
					Device device = (Device) mElementList.get(i);
					if (serverType == ProductInfo.ServerType.CMS) {
						SearchDeviceInfo sourceInfo = null;
						for (int index = 0; index < deviceInfoList.size(); index++) {
							if (deviceInfoList.get(index).sourceId.equals(device.getSourceId())) {
								sourceInfo = deviceInfoList.get(index);
								break;
							}
						}
						if (sourceInfo != null) {
							sourceInfo.CMS_deviceId += "," + device.getId();
							sourceInfo.NVR_deviceId += "," + device.getDeviceId();
						} else {
							deviceInfo.CMS_deviceId = device.getId();
							deviceInfo.NVR_deviceId = device.getDeviceId();
							deviceInfo.sourceId = device.getSourceId();
							deviceInfoList.add(deviceInfo);
						}
						srp.deviceIdMap.put(device.getSourceId() + "," + device.getDeviceId(), device.getId());
					} else {
						deviceInfo.NVR_deviceId += device.getId() + ",";
					}
				}

				if ((i == mIsDeviceCheck.length - 1) && (serverType != ProductInfo.ServerType.CMS)) {
					if (deviceInfo.NVR_deviceId.endsWith(",")) {
						deviceInfo.NVR_deviceId = deviceInfo.NVR_deviceId.substring(0, deviceInfo.NVR_deviceId.length() - 1);
					}
					deviceInfoList.add(deviceInfo);
				}
			}
		}

		srp.searchTime = mSearchTime;
		srp.startTime = mSearchTime - 1000;
		srp.endTime = mSearchTime;
		srp.deviceInfoList = deviceInfoList;
		srp.isEventCheck = mIsEventCheck;
		srp.isDeviceCheck = mIsDeviceCheck;
		srp.filter = "";
		srp.searchType = mSearchType;
		srp.searchKeyword = getBookmarkSearchKeyWord();
		srp.DBHelper = new BookmarkSearchDBHelper(getActivity());
		DataManager.getInstance().setSearchResultPerferences(srp);

		getActivity().getIntent().putExtra("isEventCheck", mIsEventCheck);
		getActivity().getIntent().putExtra("isDeviceCheck", mIsDeviceCheck);
		getActivity().getIntent().putExtra("searchTime", mSearchTime);
		getActivity().getIntent().putExtra("searchKeyWord", srp.searchKeyword);

		if (mSearchController != null) {
			mSearchController.onSearchCallback();
		}
		dismissAllowingStateLoss();
	}

	private HashMap<String, String> getBookmarkSearchKeyWord() {
		HashMap<String, String> searchKeyWord = new HashMap<String, String>();
		searchKeyWord.put("creator", mCreator.getText().toString().trim());
		searchKeyWord.put("keyword", mKeyword.getText().toString().trim());
		searchKeyWord.put("exact_match", String.valueOf(mExactMatch.isChecked()));
		return searchKeyWord;
	}

	private class DeviceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mElementList.size();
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
			ViewTag viewTag;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_item, null);
				viewTag = new ViewTag();
				viewTag.text = (TextView) convertView.findViewById(R.id.text);
				viewTag.check = (CheckBox) convertView.findViewById(R.id.ckecker);
				convertView.setTag(viewTag);
			} else {
				viewTag = (ViewTag) convertView.getTag();
			}

			Device device = (Device) mElementList.get(position);
			if (device != null) {
				if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					viewTag.text.setText(source.getId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName());
				} else {
					viewTag.text.setText(device.getId() + " " + device.getName());
				}
				viewTag.check.setClickable(false);
				viewTag.check.setChecked(mIsDeviceCheck[position]);
				viewTag.check.setTag(position);
				convertView.setOnClickListener(mCheckBoxChangedListener);
			}
			return convertView;
		}
	}
}
