package acti.com.genview;

import android.os.Parcelable;
import android.view.View;

/**
 * Builds the pages of GeneralPageAdapter and GeneralListPageAdapter. instantiateItems must add the
 * page View to the container and return it; the other callbacks do nothing unless overridden.
 */
public abstract class PagerAdapterListener {

	public abstract Object instantiateItems(View container, int position);

	public void destroyItems(View container, int position, Object object) {
	}

	public void startUpdate(View container) {
	}

	public void finishUpdate(View container) {
	}

	public void restoreState(Parcelable state, ClassLoader loader) {
	}
}
