/*
 * Subclasses build row content through InnerView; genBody then applies the shared selector
 * background to that content.
 */
package acti.com.genview;

import acti.android.ActiveMobileClient.libary.R;

import android.content.Context;
import android.view.View;

public abstract class GenList extends GenView {

	@Override
	protected View genBody(Context context,View parent, Object data, int idx) {
		View inner = InnerView(context,parent, data, idx);
		inner.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.new_listview_bg_selector));
		return inner;
	}

	/**
	 * Must return a non-null view, because genBody sets its background.
	 */
	protected abstract View InnerView(Context context, View parent, Object data, int idx);

}
