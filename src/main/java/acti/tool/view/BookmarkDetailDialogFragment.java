/*
 * Shows a saved bookmark read-only in a fragment dialog that reuses the bookmark creation layout.
 * newInstance and setData put the bookmark in a static field, and initView reads that field, so
 * the bookmark shown is the one passed most recently. initView adds the layout to the inherited
 * content area, hides the edit widgets, arrows and apply button, and fills the labels from the
 * bookmark and from DataManager's devices and sources. Tapping back closes the dialog.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Bookmark;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BookmarkDetailDialogFragment extends CustomFragmentDialog implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance; the fragment displays whatever bookmark was set
     * last.
     */
    private static Bookmark bookmark;

    private TextView Creator;
    private TextView Device;
    private TextView Time;
    private TextView StartTime;
    private TextView EndTime;
    private TextView Name;
    private TextView Description;

    private ClearableEditText edit_Name;
    private EditText edit_Description;
    private TextView counting;

    private ImageView StartArrow;
    private ImageView EndArrow;

    /**
     * Creates the fragment without arguments and only assigns the static bookmark, which initView
     * reads when the view is built.
     */
    public static BookmarkDetailDialogFragment newInstance(Bookmark b) {

        BookmarkDetailDialogFragment bookmarkDetailDialogFragment = new BookmarkDetailDialogFragment();
        bookmark = b;

        return bookmarkDetailDialogFragment;
    }

    public void setData(Bookmark b) {
        bookmark = b;
    }

    @Override
    protected void initView() {
        // Runs before any use of the inherited titleName, contentLayout, back and apply fields
        // below.
        super.initView();

        titleName.setText(R.string.bookmark_detail_title);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View bookmarkView = inflater.inflate(R.layout.bookmark, null, false);
        contentLayout.addView(bookmarkView);

        Creator = (TextView) contentLayout.findViewById(R.id.creator_text);
        Device = (TextView) contentLayout.findViewById(R.id.device_text);
        Time = (TextView) contentLayout.findViewById(R.id.time_text);
        StartTime = (TextView) contentLayout.findViewById(R.id.start_time_text);
        EndTime = (TextView) contentLayout.findViewById(R.id.end_time_text);
        Name = (TextView) contentLayout.findViewById(R.id.name_text);
        Description = (TextView) contentLayout.findViewById(R.id.description_edit);

        edit_Name = (ClearableEditText) contentLayout.findViewById(R.id.name_edit);
        edit_Description = (EditText) contentLayout.findViewById(R.id.description_edit);


        StartArrow = (ImageView) contentLayout.findViewById(R.id.start_time_arrow);
        EndArrow = (ImageView) contentLayout.findViewById(R.id.end_time_arrow);

        counting = (TextView)contentLayout.findViewById(R.id.txt_counting);

        // Removes touch handling and focus so the edit fields cannot be edited in this read-only
        // view.
        edit_Name.setOnTouchListener(null);
        edit_Name.setFocusable(false);
        edit_Description.setOnTouchListener(null);
        edit_Description.setFocusable(false);

        edit_Name.setVisibility(View.GONE);
        edit_Description.setVisibility(View.GONE);

        Name.setVisibility(View.VISIBLE);
        Description.setVisibility(View.VISIBLE);
        counting.setVisibility(View.INVISIBLE);
        StartArrow.setVisibility(View.GONE);
        EndArrow.setVisibility(View.GONE);

        back.setOnClickListener(this);
        apply.setOnClickListener(this);

        // Apply is hidden, though its listener is still set; any click on this dialog simply
        // dismisses it.
        apply.setVisibility(View.INVISIBLE);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Name.setText(bookmark.name);
        // An empty source shows just the creator; otherwise the source is added in parentheses, as
        // in "admin (Site)".
        if (bookmark.creator_src.equals("")) {
            Creator.setText(bookmark.creator);
        } else {
            Creator.setText(bookmark.creator + " (" + bookmark.creator_src + ")");
        }
        Time.setText(bookmark.Time);
        // "0" means no start time; any other value must be a decimal millisecond count, or
        // Long.parseLong throws NumberFormatException.
        if (bookmark.bookmarkstarttime.equals("0")) {
            StartTime.setText("");
        } else {
            StartTime.setText(sdf.format(new Date(Long.parseLong(bookmark.bookmarkstarttime))));
        }
        if (bookmark.bookmarkendtime.equals("0")) {
            EndTime.setText("");
        } else {
            EndTime.setText(sdf.format(new Date(Long.parseLong(bookmark.bookmarkendtime))));
        }
        if (bookmark.description == null) {
            Description.setText("");
        } else {
            Description.setText(bookmark.description);
        }

        // On CMS and BKS servers the device's source is looked up so the label includes source id
        // and name; on others it shows device id and name.
        if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS ||
                DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
            Device d = DataManager.getInstance().getDevice(bookmark.deviceId);
            Source s = DataManager.getInstance().getSource(d.getSourceId());
            Device.setText(s.getId() + " " + s.getName() + " " + d.getDeviceId() + " " + d.getName());
        } else {
            Device d = DataManager.getInstance().getDevice(bookmark.deviceId);
            Device.setText(d.getId() + " " + d.getName());
        }
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

}
