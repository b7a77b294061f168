package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.EventSearchParameter;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.SearchDeviceInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.SearchResultPerferences.DisplayStyle;
import acti.data.struct.SearchType;
import acti.data.struct.Source;
import acti.tool.db.POSSearchDBHelper;
import acti.tool.view.ClearableEditText;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search dialog for POS transactions, in one of two modes. Invoice mode (search type 6) searches by
 * invoice number, cashier, station, grand total range and content; Action mode (search type 7) by
 * nineteen transaction kinds.
 */
public class POSSearchDialogFragment extends BaseSearchDialogFragment implements RadioGroup.OnCheckedChangeListener {

	private static final String[] EVENT_CODES = { "1100", "1101", "1102", "1103", "1104,1106", "1105", "1111",
			"1112", "1113", "1114", "1115", "1108", "1109", "1202", "1251", "1301,1302", "1312", "1351", "1352" };

	private RadioGroup mModeGroup;
	private RadioButton mInvoiceMode;
	private RadioButton mActionMode;
	private LinearLayout mInvoiceFrame;
	private LinearLayout mEventTypeFrame;
	private ClearableEditText mInvoice;
	private ClearableEditText mCashier;
	private ClearableEditText mStationId;
	private ClearableEditText mGrandTotalLeft;
	private ClearableEditText mGrandTotalRight;
	private ClearableEditText mContent;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle args = getArguments();
		args.putInt("SearchType", mSearchType);
		args.putString("invoice", mInvoice.getText().toString());
		args.putString("cashier", mCashier.getText().toString());
		args.putString("stationId", mStationId.getText().toString());
		args.putString("grandTotalLeft", mGrandTotalLeft.getText().toString());
		args.putString("grandTotalRight", mGrandTotalRight.getText().toString());
		args.putString("content", mContent.getText().toString());
	}

	public static POSSearchDialogFragment newInstance(EventSearchParameter eSearchParameter) {
		POSSearchDialogFragment f = (POSSearchDialogFragment) eSearchParameter.fm.findFragmentByTag(eSearchParameter.tag);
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
		args.putString("invoice", eSearchParameter.invoice);
		args.putString("cashier", eSearchParameter.cashier);
		args.putString("stationId", eSearchParameter.stationId);
		args.putString("grandTotalLeft", eSearchParameter.grandTotalLeft);
		args.putString("grandTotalRight", eSearchParameter.grandTotalRight);
		args.putString("content", eSearchParameter.content);

		if (f == null) {
			f = new POSSearchDialogFragment();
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

		mEventTypeFrame = (LinearLayout) viewGroup.findViewById(R.id.event_type_frame);
		LinearLayout customFrame = (LinearLayout) viewGroup.findViewById(R.id.custom_requirement_frame);
		customFrame.setVisibility(View.VISIBLE);
		customFrame.removeAllViews();

		mModeGroup = new RadioGroup(getActivity());
		mModeGroup.setOrientation(RadioGroup.HORIZONTAL);
		mInvoiceMode = new RadioButton(getActivity());
		mInvoiceMode.setId(View.generateViewId());
		mInvoiceMode.setText(R.string.invoice);
		mActionMode = new RadioButton(getActivity());
		mActionMode.setId(View.generateViewId());
		mActionMode.setText(R.string.pos_action);
		mModeGroup.addView(mInvoiceMode);
		mModeGroup.addView(mActionMode);
		customFrame.addView(mModeGroup);

		mInvoiceFrame = new LinearLayout(getActivity());
		mInvoiceFrame.setOrientation(LinearLayout.VERTICAL);
		Bundle args = getArguments();
		mInvoice = addField(R.string.invoice, args.getString("invoice"), false);
		mCashier = addField(R.string.cashier, args.getString("cashier"), false);
		mStationId = addField(R.string.station, args.getString("stationId"), false);
		mGrandTotalLeft = addField(R.string.pos_grand_total_from, args.getString("grandTotalLeft"), true);
		mGrandTotalRight = addField(R.string.pos_grand_total_to, args.getString("grandTotalRight"), true);
		mContent = addField(R.string.pos_content, args.getString("content"), false);
		customFrame.addView(mInvoiceFrame);

		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if (mSearchType == SearchType.POSSearch_Action) {
			mActionMode.setChecked(true);
		} else {
			mInvoiceMode.setChecked(true);
		}
		mModeGroup.setOnCheckedChangeListener(this);
		showMode();
	}

	private ClearableEditText addField(int labelId, String value, boolean isNumber) {
		TextView label = new TextView(getActivity());
		label.setText(labelId);
		mInvoiceFrame.addView(label);
		ClearableEditText field = new ClearableEditText(getActivity(), null);
		field.setText(value == null ? "" : value);
		field.setListener(this);
		if (isNumber) {
			EditTextHolder.setNumberInput(field);
		}
		mInvoiceFrame.addView(field);
		return field;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == mActionMode.getId()) {
			mSearchType = SearchType.POSSearch_Action;
		} else {
			mSearchType = SearchType.POSSearch_Invoice;
		}
		showMode();
	}

	private void showMode() {
		if (mSearchType == SearchType.POSSearch_Action) {
			mEventTypeFrame.setVisibility(View.VISIBLE);
			mInvoiceFrame.setVisibility(View.GONE);
			setEnableAlpha(mNext, mEventCheckCounter > 0);
		} else {
			mEventTypeFrame.setVisibility(View.GONE);
			mInvoiceFrame.setVisibility(View.VISIBLE);
			setEnableAlpha(mNext, true);
		}
	}

	@Override
	protected boolean onlyHasOneDevice() {
		return (mElementList.size() == 1);
	}

	@Override
	protected void setTitleString() {
		mSearchTitle.setText(getString(R.string.POS_Search));
		mSearchTitle2.setText(getString(R.string.POS_Search));
	}

	@Override
	protected void setAdapter() {
		mExtendedDeviceFrame.setVisibility(View.GONE);

		mEventTypeTextList = getResources().getStringArray(R.array.POSSearchEventList);
		mEventListAdapter = new EventListAdapter();
		mEventTypeListView.setAdapter(mEventListAdapter);

		mDeviceListAdapter = new DeviceListAdapter();
		mDeviceListView.setAdapter(mDeviceListAdapter);
	}

	@Override
	protected void search() {
		String filter = "";
		if (mIsEventCheck != null) {
			for (int i = 0; i < mIsEventCheck.length && i < EVENT_CODES.length; i++) {
				if (mIsEventCheck[i])
					filter += EVENT_CODES[i] + ",";
			}
		}
		if (filter.endsWith(","))
			filter = filter.substring(0, filter.length() - 1);

		SearchResultPerferences srp = DataManager.getInstance().getSearchResultPerferences();
		if (srp == null) {
			srp = new SearchResultPerferences();
			srp.cameraDisplayStyle = DisplayStyle.List;
			srp.viewScale = 2;
		} else {
			srp.reset();
		}
		srp.displayStyle = DisplayStyle.List;
		srp.deviceIdMap = new HashMap<String, String>();

		// One entry per source on CMS (source-side POS ids), one entry with every checked POS id
		// otherwise.
		ArrayList<SearchDeviceInfo> deviceInfoList = new ArrayList<SearchDeviceInfo>();
		HashMap<String, SearchDeviceInfo> sourceTable = new HashMap<String, SearchDeviceInfo>();
		SearchDeviceInfo single = null;
		if (mIsDeviceCheck != null) {
			for (int i = 0; i < mIsDeviceCheck.length && i < mElementList.size(); i++) {
				if (!mIsDeviceCheck[i] && !onlyHasOneDevice())
					continue;
				Element pos = mElementList.get(i);
				if (mServerType == ServerType.CMS) {
					String sourceId = pos.getSourceId();
					srp.deviceIdMap.put(sourceId + "," + pos.getDeviceId(), pos.getId());
					SearchDeviceInfo info = sourceTable.get(sourceId);
					if (info == null) {
						info = new SearchDeviceInfo();
						info.sourceId = sourceId;
						info.NVR_deviceId = pos.getDeviceId();
						info.CMS_deviceId = pos.getId();
						sourceTable.put(sourceId, info);
						deviceInfoList.add(info);
					} else {
						info.NVR_deviceId += "," + pos.getDeviceId();
						info.CMS_deviceId += "," + pos.getId();
					}
				} else {
					if (single == null) {
						single = new SearchDeviceInfo();
						single.NVR_deviceId = pos.getId();
						single.CMS_deviceId = "";
						deviceInfoList.add(single);
					} else {
						single.NVR_deviceId += "," + pos.getId();
					}
				}
			}
		}

		srp.searchTime = mSearchTime;
		srp.startTime = mSearchTime - 1000;
		srp.endTime = mSearchTime;
		srp.deviceId = "";
		srp.deviceInfoList = deviceInfoList;
		srp.isEventCheck = mIsEventCheck;
		srp.isDeviceCheck = mIsDeviceCheck;
		srp.filter = filter;
		srp.searchType = mSearchType;
		srp.searchKeyword = getPOSSearchKeyWord();
		srp.DBHelper = new POSSearchDBHelper(getActivity());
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

	private HashMap<String, String> getPOSSearchKeyWord() {
		HashMap<String, String> searchKeyWord = new HashMap<String, String>();
		searchKeyWord.put("invoice", mInvoice.getText().toString().trim());
		searchKeyWord.put("cashier", mCashier.getText().toString().trim());
		searchKeyWord.put("stationId", mStationId.getText().toString().trim());
		searchKeyWord.put("grandTotalLeft", mGrandTotalLeft.getText().toString().trim());
		searchKeyWord.put("grandTotalRight", mGrandTotalRight.getText().toString().trim());
		searchKeyWord.put("content", mContent.getText().toString().trim());
		return searchKeyWord;
	}

	/**
	 * Number entry for the grand total fields: the inner EditText of a ClearableEditText.
	 */
	private static class EditTextHolder {
		static void setNumberInput(ClearableEditText field) {
			for (int i = 0; i < field.getChildCount(); i++) {
				setNumberInput(field.getChildAt(i));
			}
		}

		private static void setNumberInput(View view) {
			if (view instanceof android.widget.EditText) {
				((android.widget.EditText) view).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			} else if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++)
					setNumberInput(group.getChildAt(i));
			}
		}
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

			Element pos = mElementList.get(position);
			if (pos != null) {
				if (mServerType == ServerType.CMS) {
					Source source = DataManager.getInstance().getSource(pos.getSourceId());
					viewTag.text.setText(source.getId() + " " + source.getName() + " " + pos.getDeviceId() + " " + pos.getName());
				} else {
					viewTag.text.setText(pos.getId() + " " + pos.getName());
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
