/*
 * Shows a titled list with a cancel button in a slide-animated dialog and reports the tapped row's
 * position to a DialogInterface.OnClickListener. The view tree is inflated once in the constructor
 * and reused; each show resizes the window and attaches the tree again. A row tap does not close
 * the dialog; only the cancel button, dismiss, or the listener can.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.UIAdjuster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ChannelSelector {
	private ViewGroup parent;
	private TextView title;
	private ListView list;
	private Dialog dialog;
	private Context act;
	private DialogInterface.OnClickListener listener;
	private WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	
	public ChannelSelector(Context act ,DialogInterface.OnClickListener listener){
		this.act = act;
		this.listener = listener;
		initView();
		initDialog();
	}
	
	private void initView(){
		parent = (ViewGroup) LayoutInflater.from(act).inflate(R.layout.list_view_for_channel, null);
		title = (TextView) parent.findViewById(R.id.title);
		list = (ListView) parent.findViewById(R.id.list);
		parent.findViewById(R.id.cancel).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	public void setTitle(int rid) {
		title.setText(act.getResources().getString(rid));
	}
	public void setTitle(String str) {
		// Concatenating with "" turns a null argument into the text "null".
		title.setText(""+str);
	}
	
	private void initDialog(){
		if(dialog == null)
			dialog = new Dialog(act, R.style.DialogSlideAnim);
	}
	
	public void setAdapter(BaseAdapter adapter){
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,long id) {
				// The row position reaches the listener as its which argument; the row id is not
				// passed on.
				listener.onClick(dialog, position);
			}
		});
	}
	
	public Dialog show(){
		// The default width is 300 dp, converted to pixels in the overload below.
		return show(300);
	}
	
	/**
	 * The height wraps the list, and the window is centered at the given width in dp.
	 */
	public Dialog show(int width){
		if(dialog != null){
			params.copyFrom(dialog.getWindow().getAttributes());
			params.width = (int)UIAdjuster.computeDIPtoPixel(act,width);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.CENTER;
			dialog.getWindow().setAttributes(params);
			dialog.setContentView(parent);
			dialog.show();
		}
		return dialog;
	}
	
	public void dismiss(){
		if(dialog != null)
			dialog.dismiss();
	}
}
