package acti.com.genview;

import android.content.Context;
import android.view.View;

/**
 * Builds the row view of one item for GeneralAdapter. genBody gets the view to reuse (null when a
 * new one must be made), the item and its position.
 */
public abstract class GenView {

	public View genView(Context context, View convertView, Object data, int idx) {
		return genBody(context, convertView, data, idx);
	}

	protected abstract View genBody(Context context, View parent, Object data, int idx);

}
