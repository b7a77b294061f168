package acti.tool.listener;

import androidx.fragment.app.Fragment;

public interface ViewPagerChangedListener {
	Fragment getItem(int containerId, int index);

	int getCount();

	void onPageSelected(Fragment fragment, int index);
}
