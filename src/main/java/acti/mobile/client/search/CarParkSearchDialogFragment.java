package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.EventSearchParameter;
import acti.tool.db.CarParkSearchDBHelper;
import acti.tool.db.SearchDBHelper;

/**
 * Search dialog for car park events: seven checks (IU detection 101, fire engine 201, intercom 300,
 * gate opened manually 301, gate opened remotely 302, stop 400, tailgating 500) and the car parks
 * and their stations.
 */
public class CarParkSearchDialogFragment extends ExtendedDeviceSearchDialogFragment {

	private static final String[] EVENT_CODES = { "101", "201", "300", "301", "302", "400", "500" };

	public static CarParkSearchDialogFragment newInstance(EventSearchParameter parameter) {
		CarParkSearchDialogFragment dialogFragment = (CarParkSearchDialogFragment) parameter.fm.findFragmentByTag(parameter.tag);
		return show(dialogFragment == null ? new CarParkSearchDialogFragment() : dialogFragment, dialogFragment == null, parameter);
	}

	@Override
	protected int getTitleId() {
		return R.string.carpark_Search;
	}

	@Override
	protected int getEventListId() {
		return R.array.CarParkSearchEventList;
	}

	@Override
	protected String[] getEventCodes() {
		return EVENT_CODES;
	}

	@Override
	protected SearchDBHelper newDBHelper() {
		return new CarParkSearchDBHelper(getActivity());
	}
}
