package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.POS;
import acti.data.struct.POSEvent;
import acti.data.struct.ProductInfo;
import acti.data.struct.SearchResultPerferences;
import acti.data.struct.Source;
import acti.tool.db.POSSearchDBHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Details of one POS search result, read back from the result table by its row key: the POS, the
 * time, the action or invoice, station, cashier and invoice number, the amounts, and the receipt
 * lines.
 */
public class SearchDetailViewFragment extends DialogFragment {

	private static final String DB_INDEX = "DBIndex";
	private static final String IS_LARGE = "isLarge";

	public SearchDetailViewFragment() {
		setArguments(new Bundle());
	}

	public void setDBIndex(String dbIndex) {
		getArguments().putString(DB_INDEX, dbIndex);
	}

	public void setIsLarge(boolean isLarge) {
		getArguments().putBoolean(IS_LARGE, isLarge);
	}

	/**
	 * Phones show the details full screen; large layouts keep the dialog size.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!getArguments().getBoolean(IS_LARGE, false) && getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		POSEvent event = readEvent();

		ScrollView scrollView = new ScrollView(getActivity());
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = JUtil.dip2px(getActivity(), 16);
		content.setPadding(padding, padding, padding, padding);
		scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		String title = "";
		if (event != null) {
			if ("Invoice".equals(event.type)) {
				title = getString(R.string.invoice);
			} else if (event.code != null) {
				event.setEventString(event.code);
				if (event.EventString != 0)
					title = getString(event.EventString);
			}
			fillContent(content, event);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setView(scrollView);
		builder.setPositiveButton(R.string.close, null);
		return builder.create();
	}

	private POSEvent readEvent() {
		String dbIndex = getArguments().getString(DB_INDEX);
		SearchResultPerferences preferences;
		if (getActivity().getIntent().getBooleanExtra("isLinkedDevice", false)) {
			preferences = DataManager.getInstance().getLinkedDeviceSearchResultPerferences();
		} else {
			preferences = DataManager.getInstance().getSearchResultPerferences();
		}
		if (dbIndex == null || preferences == null || !(preferences.DBHelper instanceof POSSearchDBHelper))
			return null;
		return (POSEvent) ((POSSearchDBHelper) preferences.DBHelper).getDataFromBeforeTable(dbIndex);
	}

	private void fillContent(LinearLayout content, POSEvent event) {
		POS pos = DataManager.getInstance().getPOSConfig().get(event.deviceId);
		if (pos != null) {
			if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
				Source source = DataManager.getInstance().getSource(pos.getSourceId());
				if (source != null)
					addLine(content, source.getId() + " " + source.getName());
				addLine(content, pos.getDeviceId() + " " + pos.getName());
			} else {
				addLine(content, pos.getId() + " " + pos.getName());
			}
		}
		addField(content, getString(R.string.date_time), event.Time);
		addField(content, getString(R.string.station), event.stationID);
		addField(content, getString(R.string.cashier), event.cashierID);
		addField(content, getString(R.string.invoice), event.InvoiceNumber);

		String unit = event.currencyUnitSymbol == null ? "" : event.currencyUnitSymbol;
		addLine(content, event.description);
		if (notEmpty(event.quantity) || notEmpty(event.price)) {
			String line = (notEmpty(event.quantity) ? event.quantity + " x " : "") + (notEmpty(event.price) ? unit + event.price : "");
			if (notEmpty(event.extendedPrice))
				line += " = " + unit + event.extendedPrice;
			addLine(content, line);
		} else if (notEmpty(event.extendedPrice)) {
			addLine(content, unit + event.extendedPrice);
		}
		if (notEmpty(event.originalPrice) || notEmpty(event.newPrice)) {
			addField(content, getString(R.string.pos_price_change), unit + nullToEmpty(event.originalPrice) + " -> " + unit + nullToEmpty(event.newPrice));
		}
		if (notEmpty(event.discountPercentage))
			addField(content, getString(R.string.pos_discount), event.discountPercentage + "%");
		if (notEmpty(event.discountAmount))
			addField(content, getString(R.string.pos_amount_discount), unit + event.discountAmount);
		if (notEmpty(event.paymentMethod) || notEmpty(event.paymentAmount))
			addField(content, getString(R.string.pos_payment), (nullToEmpty(event.paymentMethod) + " " + (notEmpty(event.paymentAmount) ? unit + event.paymentAmount : "")).trim());
		if (notEmpty(event.tenderAmount))
			addLine(content, unit + event.tenderAmount);
		if (notEmpty(event.totalCounted))
			addField(content, getString(R.string.pos_cash_count), unit + event.totalCounted);
		addLine(content, event.subCheck);
		addLine(content, event.posTable);

		if (event.transactionInfo != null) {
			for (int i = 0; i < event.transactionInfo.size(); i++)
				addLine(content, event.transactionInfo.get(i));
		}
	}

	private boolean notEmpty(String s) {
		return s != null && !s.equals("");
	}

	private String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	private void addField(LinearLayout content, String label, String value) {
		if (notEmpty(value))
			addLine(content, label + ": " + value);
	}

	private void addLine(LinearLayout content, String text) {
		if (!notEmpty(text))
			return;
		TextView line = new TextView(getActivity());
		line.setText(text);
		content.addView(line);
	}
}
