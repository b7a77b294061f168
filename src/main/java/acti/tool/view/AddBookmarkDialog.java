/*
 * Runs a dialog for creating a bookmark on a device. The user enters a name, an optional
 * description and an optional start and end time. The constructor builds the dialog and a
 * date-time picker. setData stores the creator, device and time, then calls initView, which binds
 * the views and restores a draft kept in DataManager's bookmark data under keys such as "Name",
 * "StartTime", "EndTime" and "Description". Every name or time change goes through
 * adjustPositiveButton, which decides whether the apply button is enabled. The getters turn the
 * shown text back into values, with each time as epoch milliseconds in a string.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.OnDateTimeChangedListener;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class AddBookmarkDialog implements View.OnClickListener, OnDateTimeChangedListener, ClearableEditTextListener, TextWatcher{

    private Context context;
    private CustomDialog_new bookmarkDialog;
    private DateTimePickerDialog TimeDialog;
    /**
     * Used only as the denominator of the character counter, so typing 5 characters shows "5/128".
     */
    private final int Description_MaxLength = 128;

    private String acc;
    private long bookmarkTime;
    private Device device;
    /**
     * Records which frame opened the picker, so that onFinalDateTime knows whether to fill the
     * start field or the end field.
     */
    private boolean isStart;

    private TextView Creator;
    private TextView Device;
    private TextView Time;
    private TextView StartTime;
    private TextView EndTime;

    private ClearableEditText Name;
    private EditText Description;

    private TextView txtCounting;

    private ImageView StartArrow;
    private ImageView EndArrow;
    private ImageButton StartTimeClean;
    private ImageButton EndTimeClean;
    private RelativeLayout StartTimeFrame;
    private RelativeLayout EndTimeFrame;

    /**
     * The same pattern is used to format times for display and to parse them back in the getters,
     * so any text put in Time, StartTime or EndTime must match it.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private DialogInterface.OnClickListener listener;
    private DialogInterface.OnClickListener cancelListener;

    private Button PositiveButton;

    public AddBookmarkDialog(Context mContext, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
    }

    /**
     * No view is bound here; setData must be called before show, because show uses Name, which
     * initView assigns.
     */
    public AddBookmarkDialog(Context mContext, View.OnClickListener listener) {

        this.context = mContext;
        bookmarkDialog = new CustomDialog_new(context);
        TimeDialog = new DateTimePickerDialog(context);

        bookmarkDialog.setParameters(context.getResources().getString(R.string.setBookmark_title), R.layout.bookmark, listener, false);
    }

    /**
     * Must run before show; it also rebuilds and rebinds every view, so calling it again resets
     * the form and then re-applies the stored draft.
     */
    public void setData(String creator, Device device, long bookmarkTime) {
        this.acc = creator;
        this.bookmarkTime = bookmarkTime;
        this.device = device;

        initView();
    }

    public void show() {
        bookmarkDialog.show();

        // The draft name is applied after the dialog is shown and replaces the blank name set in
        // initView; with no stored name the field is left empty.
        if (DataManager.getInstance().getBookMarkData("Name") != null) {
            Name.setText(DataManager.getInstance().getBookMarkData("Name"));
        } else {
            Name.setText("");
        }

    }

    private void initView() {
        View bookmarkView = bookmarkDialog.getV();


        Creator = (TextView)bookmarkView.findViewById(R.id.creator_text);
        Device = (TextView)bookmarkView.findViewById(R.id.device_text);
        Time = (TextView)bookmarkView.findViewById(R.id.time_text);
        StartTime = (TextView)bookmarkView.findViewById(R.id.start_time_text);
        EndTime = (TextView)bookmarkView.findViewById(R.id.end_time_text);

        Name =(ClearableEditText)bookmarkView.findViewById(R.id.name_edit);
        Description = (EditText)bookmarkView.findViewById(R.id.description_edit);

        txtCounting = (TextView) bookmarkView.findViewById(R.id.txt_counting);

        StartArrow = (ImageView)bookmarkView.findViewById(R.id.start_time_arrow);
        EndArrow = (ImageView)bookmarkView.findViewById(R.id.end_time_arrow);
        StartTimeClean = (ImageButton)bookmarkView.findViewById(R.id.start_time_clean);
        EndTimeClean = (ImageButton)bookmarkView.findViewById(R.id.end_time_clean);
        StartTimeFrame = (RelativeLayout) bookmarkView.findViewById(R.id.start_time_frame);
        EndTimeFrame = (RelativeLayout) bookmarkView.findViewById(R.id.end_time_frame);


        // Clears the fields first so that text from an earlier use of the same dialog does not
        // remain before the draft values below are applied.
        Name.setText("");
        Creator.setText(acc);
        StartTime.setText("");
        EndTime.setText("");
        Description.setText("");


        // A stored "bookmarkTime" string takes precedence over the passed millis; since this
        // method then stores the shown text, later calls keep showing that first time until the
        // store entry changes.
        if (DataManager.getInstance().getBookMarkData("bookmarkTime") != null) {
            Time.setText(DataManager.getInstance().getBookMarkData("bookmarkTime"));
        } else {
            Time.setText(sdf.format(bookmarkTime));
        }

        // With a source, the label reads source id, source name, device id, device name (for
        // example "2 Site 5 Door"); otherwise it reads device id and name.
        if (device.getSourceId() != null) {
            Source s = DataManager.getInstance().getSource(device.getSourceId());
            Device.setText(s.getId() + " " + s.getName() + " " + device.getDeviceId() + " " + device.getName());
        } else {
            Device.setText(device.getId() + " " + device.getName());
        }

        Name.setListener(this);
        TimeDialog.setOnDateTimeChangedListener(this);
        StartTimeClean.setOnClickListener(this);
        EndTimeClean.setOnClickListener(this);
        StartTimeFrame.setOnClickListener(this);
        EndTimeFrame.setOnClickListener(this);

        Description.addTextChangedListener(this);

        txtCounting.setText(String.valueOf(Description.getText().toString().length()) + "/" + String.valueOf(Description_MaxLength));

        // Each time row shows its arrow while empty and its clear button once it holds a value;
        // these two are swapped wherever a time is set or cleared.
        StartArrow.setVisibility(View.VISIBLE);
        StartTimeClean.setVisibility(View.INVISIBLE);
        EndArrow.setVisibility(View.VISIBLE);
        EndTimeClean.setVisibility(View.INVISIBLE);

        // Both times are still empty here, so both fields get the general bookmark hint.
        adjustTimeHint();

        // Saves the context of this bookmark in the shared store alongside the draft fields.
        DataManager.getInstance().putBookMarkData("acc", acc);
        DataManager.getInstance().putBookMarkData("deviceID", device.getId());
        DataManager.getInstance().putBookMarkData("bookmarkTime", Time.getText().toString());

        // A stored empty string means the time was cleared, so only non-empty values are restored;
        // adjustPositiveButton then re-checks the times.
        if (DataManager.getInstance().getBookMarkData("StartTime") != null) {
            if (DataManager.getInstance().getBookMarkData("StartTime").length() > 0) {
                StartTime.setText(DataManager.getInstance().getBookMarkData("StartTime"));
                StartTimeClean.setVisibility(View.VISIBLE);
                StartArrow.setVisibility(View.GONE);

                adjustPositiveButton();
            }
        }

        if (DataManager.getInstance().getBookMarkData("EndTime") != null) {
            if (DataManager.getInstance().getBookMarkData("EndTime").length() > 0) {
                EndTime.setText(DataManager.getInstance().getBookMarkData("EndTime"));
                EndTimeClean.setVisibility(View.VISIBLE);
                EndArrow.setVisibility(View.GONE);

                adjustPositiveButton();
            }
        }

        if (DataManager.getInstance().getBookMarkData("Description") != null) {
            if (DataManager.getInstance().getBookMarkData("Description").length() > 0) {
                Description.setText(DataManager.getInstance().getBookMarkData("Description"));
            }
        }

        // Leaves apply enabled at the end of setup, which replaces any state set by the
        // adjustPositiveButton calls above until the next name or time change.
        bookmarkDialog.setApply(true);

    }

    /**
     * Clears the name and description only when they hold text and no draft value is stored under
     * that key, so saved draft text is kept.
     */
    public void clien() {
        if (Name.getText().toString().length() > 0) {
            if (DataManager.getInstance().getBookMarkData("Name") == null) {
                Name.setText("");
            }
        }

        if (Description.getText().toString().length() > 0) {
            if (DataManager.getInstance().getBookMarkData("Description") == null) {
                Description.setText("");
            }
        }
    }

    /**
     * Closes the dialog and empties the name and description views; the draft entries in
     * DataManager are not changed here.
     */
    public void dismiss() {
        if (bookmarkDialog != null) {
            bookmarkDialog.dismiss();
        }

        if (Name.getText().toString().length() > 0) {
            Name.setText("");
        }

        if (Description.getText().toString().length() > 0) {
            Description.setText("");
        }
    }

    public boolean isShow() {
        if (bookmarkDialog != null) {
            return bookmarkDialog.isShow();
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {

        // Both frames open the picker, but only when it is not already showing, so repeated taps
        // cannot stack a second picker.
        if (v.getId() == R.id.start_time_frame || v.getId() == R.id.end_time_frame) {
            if (!TimeDialog.isShowing()) {

                if (v.getId() == R.id.start_time_frame ) {

                    isStart = true;
                    // Presets are one second around the bookmark time: for 10:00:00 the start
                    // picker opens at 09:59:59 and the end picker at 10:00:01.
                    TimeDialog.show(bookmarkTime - 1000);

                } else if (v.getId() == R.id.end_time_frame) {
                    isStart = false;
                    TimeDialog.show(bookmarkTime + 1000);
                }
            }
        } else if (v.getId() == R.id.start_time_clean) {

            // Storing "" rather than leaving the old value stops initView from restoring this
            // start time, since it restores only non-empty values.
            StartTime.setText("");
            StartArrow.setVisibility(View.VISIBLE);
            StartTimeClean.setVisibility(View.INVISIBLE);

            adjustPositiveButton();

            DataManager.getInstance().putBookMarkData("StartTime", "");

        } else if (v.getId() == R.id.end_time_clean) {

            EndTime.setText("");
            EndArrow.setVisibility(View.VISIBLE);
            EndTimeClean.setVisibility(View.INVISIBLE);

            adjustPositiveButton();

            DataManager.getInstance().putBookMarkData("EndTime", "");
        }
    }

    @Override
    public void onFinalDateTime(String selectDate, String selectTime) {

        // The combined "date time" text has to match the sdf pattern; otherwise getStartTime or
        // getEndTime cannot parse it and returns "0".
        if (isStart) {
            StartTime.setText(selectDate + " " + selectTime);
            StartTimeClean.setVisibility(View.VISIBLE);
            StartArrow.setVisibility(View.GONE);

            DataManager.getInstance().putBookMarkData("StartTime", selectDate + " " + selectTime);
        } else {
            EndTime.setText(selectDate + " " + selectTime);
            EndTimeClean.setVisibility(View.VISIBLE);
            EndArrow.setVisibility(View.GONE);

            DataManager.getInstance().putBookMarkData("EndTime", selectDate + " " + selectTime);
        }

        adjustPositiveButton();

    }

    public String getName() {
        return Name.getText().toString().trim();
    }

    public String getCreator() {
        return (String) Creator.getText();
    }

    public String getDevice() {
        // Returns the device's own device id when it has a source and the server is not BKS; in
        // every other case it returns the general id.
        if (device.getSourceId() != null && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.BKS) {
            return device.getDeviceId();
        } else {
            return device.getId();
        }
    }

    /**
     * Parses the shown time back to epoch milliseconds; empty or unparsable text makes it return
     * "0", which callers treat as no time.
     */
    public String getTime() {
        long time = 0;
        try{
            time = sdf.parse(Time.getText().toString()).getTime();
        }catch(ParseException p){}

        return String.valueOf(time);
    }

    public String getStartTime() {
        long startTime = 0;
        try{
            startTime = sdf.parse(StartTime.getText().toString()).getTime();
        }catch(ParseException p){}
        return String.valueOf(startTime);
    }

    public String getEndTime() {
        long endTime = 0;
        try{
            endTime = sdf.parse(EndTime.getText().toString()).getTime();
        }catch(ParseException p){}
        return String.valueOf(endTime);
    }

    public String getDescription() {
        return Description.getText().toString();
    }

    /**
     * Called on changes to the name field, so the apply button follows whether a name is present.
     */
    @Override
    public void afterTextChanged(Editable s, ClearableEditText clearableEditText) {

        adjustPositiveButton();

    }




    @Override
    public void afterTextChanged(Editable s) {
        // Keeps the counter in step with the description length after each edit.
        txtCounting.setText(String.valueOf(s.toString().length()) + "/" + String.valueOf(Description_MaxLength));
    }

    private void adjustPositiveButton() {

        adjustTimeHint();

        // Apply is enabled only with a non-blank name and with both times set or both empty; for
        // example, name "Door" with a start time but no end time disables it.
        if (getName().length() > 0) {

            // Either both times are empty or both are set
            if (getStartTime().equals("0") && getEndTime().equals("0") || (!getStartTime().equals("0") && !getEndTime().equals("0"))) {

                bookmarkDialog.setApply(true);
            } else {
                bookmarkDialog.setApply(false);
            }

        } else {

            bookmarkDialog.setApply(false);
        }

    }

    private void adjustTimeHint() {

        // When exactly one time is set, the empty field's hint changes to the required-field text;
        // when both are empty, both show the general hint.
        if (getStartTime().equals("0") && getEndTime().equals("0")) {

            StartTime.setHint(R.string.BookmarkHint);
            EndTime.setHint(R.string.BookmarkHint);



        } else if (!getStartTime().equals("0") && getEndTime().equals("0")) {

            EndTime.setHint(R.string.fieldRequiredHintStr);

        } else if (getStartTime().equals("0") && !getEndTime().equals("0")) {

            StartTime.setHint(R.string.fieldRequiredHintStr);

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, ClearableEditText clearableEditText) {

    }
}
