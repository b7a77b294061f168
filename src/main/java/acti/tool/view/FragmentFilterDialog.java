/*
 * A fragment dialog whose body is inflated from the layout resource id in the "layout" argument
 * and whose title comes from the "title" argument. initView attaches the base views, inflates and
 * inserts the body, sets the title, and then wires the back and apply buttons. For the time-track
 * filter title on certain product types, it hides the sound, auto-track and bookmark frames. When
 * "hasItem" is false, it hides the item label and the select/clear button.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentFilterDialog extends CustomFragmentDialog {
	public View.OnClickListener onClickListener;
	public Context context;

	@Override
	public void initView() {
		super.initView();
		initContentView(getActivity());
		addContextView();
		titleName.setText(getArguments().getString("title"));
		// When the title is the bookmark title, apply starts disabled.
		if (getArguments().getString("title").equals(
				getResources().getString(R.string.setBookmark_title))) {
			setApply(false);
		}

		initOnClickListener();
	}

	/**
	 * The listener must be set with setOnclickListener before initView runs, because it is
	 * assigned to the buttons only here.
	 */
	public void initOnClickListener() {
		back.setOnClickListener(onClickListener);
		apply.setOnClickListener(onClickListener);
	}

	public void setApplyVisibility(int visibility) {
		apply.setVisibility(visibility);
	}

	/**
	 * A disabled apply button is drawn at half opacity. The call does nothing before apply exists.
	 */
	public void setApply(boolean en) {
		if (apply != null) {
			apply.setEnabled(en);
			if (en) {
				apply.setAlpha(1f);
			} else {
				apply.setAlpha(0.5f);
			}
		}
	}

	public void initContentView(Context context) {
		// The body is inflated only once and then reused. getV can build it early with any
		// context.
		if (contentView == null) {
			contentView = LayoutInflater.from(context).inflate(
					getArguments().getInt("layout"), null, false);
			if (getArguments()
					.getString("title")
					.equals(context.getResources().getString(
							R.string.filter_time_track))
					&& (DataManager.getInstance().getProductInfo()
							.getProduct() == ProductInfo.ServerType.Cam
							|| DataManager.getInstance().getProductInfo()
									.getProduct() == ProductInfo.ServerType.VideoServer
							|| DataManager.getInstance().getProductInfo()
									.getProduct() == ProductInfo.ServerType.ERCServer
							|| DataManager.getInstance().getProductInfo()
									.getProduct() == ProductInfo.ServerType.ENR || DataManager
							.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR)) {
				((RelativeLayout) contentView.findViewById(R.id.sound_frame))
						.setVisibility(View.GONE);
				((RelativeLayout) contentView
						.findViewById(R.id.auto_track_frame))
						.setVisibility(View.GONE);
				((RelativeLayout) contentView.findViewById(R.id.bookmark_frame))
						.setVisibility(View.GONE);
			}

			// A missing "hasItem" argument counts as false, which hides the item widgets.
			if (!getArguments().getBoolean("hasItem", false)) {
				if ((TextView) contentView.findViewById(R.id.item_text) != null)
					((TextView) contentView.findViewById(R.id.item_text))
							.setVisibility(View.GONE);
				if ((Button) contentView
						.findViewById(R.id.select_or_clear_sub) != null)
					((Button) contentView.findViewById(R.id.select_or_clear_sub))
							.setVisibility(View.GONE);
			}
		}
	}

	public View getV(Context context) {
		initContentView(context);
		return contentView;
	}

	public void addContextView() {
		// A view can have only one parent, so the body is detached from any earlier parent before
		// it is added again.
		if (contentView != null) {
			ViewGroup tempViewGroup = (ViewGroup) contentView.getParent();
			if (tempViewGroup != null)
				tempViewGroup.removeView(contentView);
		}

		RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		contentLayout.addView(contentView, pa);
	}

	public void setOnclickListener(View.OnClickListener onclickListener) {
		this.onClickListener = onclickListener;
	}

	public View getVcontext() {
		return this.contentView;

	}

}
