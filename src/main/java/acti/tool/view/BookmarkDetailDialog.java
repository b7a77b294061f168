package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Bookmark;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Read-only bookmark details in a plain dialog (the dialog form of BookmarkDetailDialogFragment):
 * name, creator, device, time, start, end and description.
 */
public class BookmarkDetailDialog {

	private Context context;
	private CustomDialog dialog;
	private Bookmark bookmark;

	public BookmarkDetailDialog(Context context) {
		this.context = context;
	}

	public void setData(Bookmark b) {
		bookmark = b;
	}

	public void show() {
		if (bookmark == null)
			return;
		dialog = new CustomDialog(context);
		dialog.setParameters(R.string.bookmark_detail_title, R.layout.bookmark, null, null, false, true);
		View view = dialog.getView();

		view.findViewById(R.id.name_edit).setVisibility(View.GONE);
		view.findViewById(R.id.start_time_arrow).setVisibility(View.GONE);
		view.findViewById(R.id.end_time_arrow).setVisibility(View.GONE);
		view.findViewById(R.id.txt_counting).setVisibility(View.INVISIBLE);

		TextView name = (TextView) view.findViewById(R.id.name_text);
		TextView creator = (TextView) view.findViewById(R.id.creator_text);
		TextView device = (TextView) view.findViewById(R.id.device_text);
		TextView time = (TextView) view.findViewById(R.id.time_text);
		TextView startTime = (TextView) view.findViewById(R.id.start_time_text);
		TextView endTime = (TextView) view.findViewById(R.id.end_time_text);
		TextView description = (TextView) view.findViewById(R.id.description_edit);
		description.setFocusable(false);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		name.setVisibility(View.VISIBLE);
		name.setText(bookmark.name);
		if (bookmark.creator_src == null || bookmark.creator_src.equals("")) {
			creator.setText(bookmark.creator);
		} else {
			creator.setText(bookmark.creator + " (" + bookmark.creator_src + ")");
		}
		time.setText(bookmark.Time);
		startTime.setText(formatTime(sdf, bookmark.bookmarkstarttime));
		endTime.setText(formatTime(sdf, bookmark.bookmarkendtime));
		description.setText(bookmark.description == null ? "" : bookmark.description);

		Device d = DataManager.getInstance().getDevice(bookmark.deviceId);
		if (d != null) {
			ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
			Source s = d.getSourceId() == null ? null : DataManager.getInstance().getSource(d.getSourceId());
			if ((serverType == ProductInfo.ServerType.CMS || serverType == ProductInfo.ServerType.BKS) && s != null) {
				device.setText(s.getId() + " " + s.getName() + " " + d.getDeviceId() + " " + d.getName());
			} else {
				device.setText(d.getId() + " " + d.getName());
			}
		}
		dialog.show();
	}

	private String formatTime(SimpleDateFormat sdf, String time) {
		if (time == null || time.equals("0") || time.equals(""))
			return "";
		try {
			return sdf.format(new Date(Long.parseLong(time)));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	public boolean isShow() {
		return dialog != null && dialog.isShow();
	}

	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}
}
