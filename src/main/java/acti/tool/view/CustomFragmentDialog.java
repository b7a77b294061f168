/*
 * Base DialogFragment that builds a shared frame from R.layout.fragment_dialog and exposes its
 * back icon, apply text, title and content container to subclasses through protected fields set in
 * initView. onCreate picks a window style from the large_layout flag and the orientation before
 * the view is built. show removes any earlier add of the same fragment before showing it again.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomFragmentDialog extends DialogFragment{
	protected TextView apply;
	protected View layoutView;
	protected TextView titleName;
	protected ImageView back;
	protected boolean mIsLargeLayout;
	protected View contentView;
	protected RelativeLayout contentLayout;
	public CustomFragmentDialog() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The no-title feature has to be requested before any content is attached, so it comes
		// ahead of inflating the frame.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		layoutView = inflater.inflate(R.layout.fragment_dialog, container, false);
		initView();
		return layoutView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsLargeLayout = getActivity().getResources().getBoolean(R.bool.large_layout);
		// When large_layout is true the default dialog style is kept; otherwise landscape gets
		// FullScreenDialogStyle and portrait gets a frameless Holo Light theme.
		if(!mIsLargeLayout){
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {  
				setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
			} else {
				setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
			}
		}
	}

	/**
	 * Runs inside onCreateView right after inflation, so layoutView is already set; a subclass can
	 * override it to look up more views.
	 */
	protected void initView() {
		back=(ImageView) layoutView.findViewById(R.id.back);
		apply=(TextView) layoutView.findViewById(R.id.apply);
		titleName=(TextView) layoutView.findViewById(R.id.dialog_title);
		contentLayout = (RelativeLayout)layoutView.findViewById(R.id.content_view);
	}
	
	public View getContentLayout(){
		return contentLayout;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		 try {
			 // Removing first lets the same instance be shown again without a duplicate add; any
			 // exception from either step is printed rather than thrown.
			 manager.beginTransaction().remove(this).commit();
			 super.show(manager,tag);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	}
}
