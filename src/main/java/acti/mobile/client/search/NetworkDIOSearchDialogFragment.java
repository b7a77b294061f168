package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.EventSearchParameter;
import acti.tool.db.NetworkDIOSearchDBHelper;
import acti.tool.db.SearchDBHelper;

/**
 * Search dialog for network DIO events: two checks (0 on, code 101; 1 off, code 102) and the DIO
 * devices and their inputs and outputs.
 */
public class NetworkDIOSearchDialogFragment extends ExtendedDeviceSearchDialogFragment {

	private static final String[] EVENT_CODES = { "101", "102" };

	public static NetworkDIOSearchDialogFragment newInstance(EventSearchParameter parameter) {
		NetworkDIOSearchDialogFragment dialogFragment = (NetworkDIOSearchDialogFragment) parameter.fm.findFragmentByTag(parameter.tag);
		return show(dialogFragment == null ? new NetworkDIOSearchDialogFragment() : dialogFragment, dialogFragment == null, parameter);
	}

	@Override
	protected int getTitleId() {
		return R.string.networkDIO_Search;
	}

	@Override
	protected int getEventListId() {
		return R.array.NetworkDIOSearchEventList;
	}

	@Override
	protected String[] getEventCodes() {
		return EVENT_CODES;
	}

	@Override
	protected SearchDBHelper newDBHelper() {
		return new NetworkDIOSearchDBHelper(getActivity());
	}
}
