package acti.tool.listener;

import android.os.Bundle;

public interface MapLiveListener {
	void onEventStatusChange(int what, Bundle bundle);
}
