/*
 * Item-click version of the same guard: each tap disables both the AdapterView and the tapped row
 * through UIAdjuster.adjustViewStatus, then runs handleItemClick. On a true result it posts a
 * message that re-enables both after 200 ms.
 */
package acti.com.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;

public abstract class OnItemClickOnceListener implements AdapterView.OnItemClickListener { 
 
	private Context act;
	private View eachView;
	private View parentView;

	public OnItemClickOnceListener() {
		this(null);
	}

	public OnItemClickOnceListener(Context act) {
		this.act = act;
	}

	@SuppressWarnings("deprecation")
	public void onItemClick(AdapterView<?>parent,View view,int position,long id){
		
		parentView = parent;
		eachView = view;
		
		UIAdjuster.adjustViewStatus(parentView,false);
		UIAdjuster.adjustViewStatus(eachView,false);
		
		if (act != null&&act instanceof Activity) {
			UIAdjuster.closeKeyBoard((Activity)act);
		}
		// Returning false keeps the list and the row disabled, since nothing here re-enables them.
		if(handleItemClick(parent, view, position, id)){
			handler.sendEmptyMessageDelayed(0, 200);
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Both fields are assigned together before the message is sent, so they always refer
			// to the last tapped list and row.
			if (eachView != null && parentView != null) {
				UIAdjuster.adjustViewStatus(parentView,true);
				UIAdjuster.adjustViewStatus(eachView,true);
			}
		}
	};

	protected abstract boolean handleItemClick(AdapterView<?>parent,View view,int position,long id);

	public void showClickAnimation(View view) {
		AlphaAnimation animation = new AlphaAnimation(0.5f, 1.2f);
		animation.setDuration(500);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
}
