/*
 * Lets the user pick a time range and format for one device's recorded video, then downloads that
 * range through an ExportVideoStream while a progress dialog is shown. onCreate reads the device
 * id and name from the intent. The date-time picker calls onFinalDateTime, which fills startUTC or
 * endUTC depending on which field opened it. Pressing export checks permission and the range, then
 * builds an ExportVideoStreamParameter from the data source that matches the server type. The
 * stream reports back through onProgressReceived, which moves the progress bar or swaps the
 * progress dialog for a result dialog.
 */
package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ExportVideoStreamParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.ExportFileProgressListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.view.DateTimePickerDialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zendeza.connection.ExportVideoStream;
import com.zendeza.connection.Stream;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ExportVideoActivity extends JActivity implements View.OnClickListener, OnDateTimeChangedListener, ExportFileProgressListener {
    ImageView back;
    TextView exportBtn, deviceText, formatText, startText, endText;
    DateTimePickerDialog dateTimePickerDialog;
    /**
     * Set just before the picker opens so onFinalDateTime knows whether the chosen value belongs
     * to the start field or the end field.
     */
    boolean isStart;
    /**
     * Epoch milliseconds parsed from the picker; 0 means the user has not chosen that time yet,
     * and the export checks rely on that.
     */
    long startUTC, endUTC;
    String deviceName, deviceId, format;
    AlertDialog progressDialog;
    ProgressBar bar;
    TextView percentTextView;
    /**
     * Assigned only when an export starts; it is stopped by the dialog's Cancel button, by a -1
     * progress code and by onDestroy.
     */
    Stream stream;

    @SuppressLint({"ResourceAsColor", "MissingInflatedId", "ResourceType"})
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_video);
        exportBtn = findViewById(R.id.apply);
        back = findViewById(R.id.back);
        deviceText = findViewById(R.id.device_edit);
        formatText = findViewById(R.id.format_edit);
        startText = findViewById(R.id.start_time_edit);
        endText = findViewById(R.id.end_time_edit);
        exportBtn.setOnClickListener(this);
        back.setOnClickListener(this);
        startText.setOnClickListener(this);
        endText.setOnClickListener(this);
        formatText.setOnClickListener(this);

        // A missing "deviceId" extra falls back to "0", the same id onClick uses when it looks up
        // the device.
        if (getIntent().getStringExtra("deviceId") == null) {
            deviceId = "0";
        } else {
            deviceId = getIntent().getStringExtra("deviceId");
        }

        deviceName = getIntent().getStringExtra("Name");

        dateTimePickerDialog = new DateTimePickerDialog(this);

        deviceText.setText(deviceName);
        dateTimePickerDialog.setOnDateTimeChangedListener(this);
        // The button stays disabled until onFinalDateTime has put text in both time fields.
        exportBtn.setEnabled(false);
        exportBtn.setTextColor(getColor(R.color.enable_orange_text_color));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.apply) {
            Device device;
            if (deviceId != null) {
                device = DataManager.getInstance().getDevice(deviceId);
            } else {
                device = DataManager.getInstance().getDevice("0");
            }
            // Without the device's playback-export permission nothing is validated or started;
            // only the no-permission dialog appears.
            if (device.getDevicePermission().isPlaybackExportVideo()) {
                // The span must be from 10000 ms (10 seconds) to 31536000000 ms (365 days), and
                // both ends must be set. For example, 12:00:00 to 12:00:05 gives 5000 ms and is
                // refused as too short.
                if (endUTC - startUTC >= 10000L && endUTC - startUTC <= 31536000000L &&
                        startUTC != 0L && endUTC != 0L) {
                    // The dialog is created and shown before the stream starts, because
                    // onProgressReceived dismisses progressDialog and writes to bar and
                    // percentTextView, which are built here.
                    progressDialog = createExportProgressDialog();
                    progressDialog.show();
                    // Where the connection details come from depends on the server type. Onvif,
                    // Cam and VideoServer use the site login. CMS uses the account of the source
                    // that owns the device. NVR and ENR use the site login plus the device's source
                    // id.
                    ProductInfo.ServerType product = DataManager.getInstance().getProductInfo().getProduct();
                    ExportVideoStreamParameter exportVideoStreamParameter = new ExportVideoStreamParameter();
                    // For Onvif both deviceId and sourceId are fixed at "0". The device is reached
                    // by the playback URI from OnvifDeviceModel and the device's own RTSP port.
                    if (product == ProductInfo.ServerType.Onvif) {
                        exportVideoStreamParameter.account = DataManager.getInstance().getSitesListData().LoginAccount;
                        exportVideoStreamParameter.password = DataManager.getInstance().getSitesListData().LoginPassword;
                        exportVideoStreamParameter.ip = DataManager.getInstance().getSitesListData().LoginHost;
                        exportVideoStreamParameter.deviceId = "0";
                        exportVideoStreamParameter.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
                        exportVideoStreamParameter.rtspPort = device.getRTSPPort();
                        exportVideoStreamParameter.uri = OnvifDeviceModel.getInstance().getPlaybackUri();
                        exportVideoStreamParameter.sourceId = "0";
                        exportVideoStreamParameter.connectTimeOut = "30";
                        exportVideoStreamParameter.startUTC = startUTC;
                        exportVideoStreamParameter.endUTC = endUTC;
                        exportVideoStreamParameter.exportFileProgressListener = this;
                    } else if (product == ProductInfo.ServerType.Cam || product == ProductInfo.ServerType.VideoServer) {
                        exportVideoStreamParameter.account = DataManager.getInstance().getSitesListData().LoginAccount;
                        exportVideoStreamParameter.password = DataManager.getInstance().getSitesListData().LoginPassword;
                        exportVideoStreamParameter.ip = DataManager.getInstance().getSitesListData().LoginHost;
                        exportVideoStreamParameter.deviceId = device.getId();
                        exportVideoStreamParameter.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
                        exportVideoStreamParameter.sourceId = "0";
                        exportVideoStreamParameter.connectTimeOut = "30";
                        exportVideoStreamParameter.startUTC = startUTC;
                        exportVideoStreamParameter.endUTC = endUTC;
                        exportVideoStreamParameter.exportFileProgressListener = this;
                    } else if (product == ProductInfo.ServerType.CMS) {
                        // In CMS mode each device belongs to a source with its own host and
                        // credentials, so the export connects to that source rather than to the
                        // site login.
                        Source deviceSource = DataManager.getInstance().getSource(device.getSourceId());
                        exportVideoStreamParameter.account = deviceSource.getAccount();
                        exportVideoStreamParameter.password = deviceSource.getPassword();
                        exportVideoStreamParameter.ip = deviceSource.getIP();
                        exportVideoStreamParameter.deviceId = device.getDeviceId();
                        exportVideoStreamParameter.httpPort = deviceSource.getHTTPPort();
                        exportVideoStreamParameter.sourceId = deviceSource.getId();
                        exportVideoStreamParameter.connectTimeOut = "30";
                        exportVideoStreamParameter.startUTC = startUTC;
                        exportVideoStreamParameter.endUTC = endUTC;
                        exportVideoStreamParameter.exportFileProgressListener = this;
                    } else if (product == ProductInfo.ServerType.NVR || product == ProductInfo.ServerType.ENR ||
                            DataManager.getInstance().getSource(device.getSourceId()).getProductId().startsWith("ENR")) {
                        exportVideoStreamParameter.account = DataManager.getInstance().getSitesListData().LoginAccount;
                        exportVideoStreamParameter.password = DataManager.getInstance().getSitesListData().LoginPassword;
                        exportVideoStreamParameter.ip = DataManager.getInstance().getSitesListData().LoginHost;
                        exportVideoStreamParameter.deviceId = device.getId();
                        exportVideoStreamParameter.httpPort = DataManager.getInstance().getSitesListData().LoginPort;
                        exportVideoStreamParameter.sourceId = device.getSourceId();
                        exportVideoStreamParameter.connectTimeOut = "30";
                        exportVideoStreamParameter.startUTC = startUTC;
                        exportVideoStreamParameter.endUTC = endUTC;
                        exportVideoStreamParameter.exportFileProgressListener = this;
                    }
                    // Each branch sets exportFileProgressListener to this activity, so progress
                    // and errors from the stream come back through onProgressReceived.
                    stream = new ExportVideoStream(exportVideoStreamParameter, this);
                    stream.start();
                } else if (startUTC == 0L) {
                    showExportResultDialog(getString(R.string.start_time_empty));
                } else if (endUTC == 0L) {
                    showExportResultDialog(getString(R.string.end_time_empty));
                } else if (endUTC - startUTC < 10000L) {
                    showExportResultDialog(getString(R.string.time_duration_too_short));
                } else if (endUTC - startUTC > 31536000000L) {
                    showExportResultDialog(getString(R.string.time_duration_too_long));
                }
            } else {
                showExportResultDialog(getString(R.string.export_failed_no_permission));
            }
        } else if (v.getId() == R.id.back) {
            backPress();
        } else if (v.getId() == R.id.start_time_edit) {
            // The picker opens at the current start time, or at the present moment if none has
            // been chosen yet.
            isStart = true;
            if (startUTC != 0L) {
                dateTimePickerDialog.show(startUTC);
            } else {
                dateTimePickerDialog.show(System.currentTimeMillis());
            }
        } else if (v.getId() == R.id.end_time_edit) {
            isStart = false;
            // The end picker opens at the start time when one is set, so the end is usually picked
            // just after the start. Otherwise it opens at the previous end time, and failing that
            // at the present moment.
            if (startUTC != 0L) {
                dateTimePickerDialog.show(startUTC);
            } else if (endUTC != 0L) {
                dateTimePickerDialog.show(endUTC);
            } else {
                dateTimePickerDialog.show(System.currentTimeMillis());
            }
        } else if (v.getId() == R.id.format_edit) {
            // MP4 is the only format offered. Picking it only changes the text shown in
            // formatText.
            final CharSequence[] formats = {"MP4"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Format")
                    .setNegativeButton(R.string.cancelStr, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setItems(formats, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            formatText.setText(String.valueOf(formats[item]));
                        }
                    });
            builder.create().show();
        }
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onFinalDateTime(String date, String time) {
        // The picker's date and time strings are joined with a space and parsed in the device's
        // default time zone. They must match yyyy/MM/dd and HH:mm:ss. A ParseException is rethrown
        // unchecked.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            if (isStart) {
                startText.setText(date + " " + time);
                startUTC = simpleDateFormat.parse(date + " " + time).getTime();
            } else {
                endText.setText(date + " " + time);
                endUTC = simpleDateFormat.parse(date + " " + time).getTime();
            }
            // The button is enabled once both fields show text. Nothing in this class disables it
            // again.
            if (startText.getText().length() > 0 && endText.getText().length() > 0) {
                exportBtn.setEnabled(true);
                exportBtn.setTextColor(getColor(R.color.default_orange_text_color));
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a vertical layout with a horizontal ProgressBar and a centred percent label starting
     * at "0%". Both views are kept in fields so onProgressReceived can update them.
     */
    private AlertDialog createExportProgressDialog() {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(50, 50, 50, 20);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setLayoutParams(params);
        layout.addView(bar);

        percentTextView = new TextView(this);
        percentTextView.setLayoutParams(params);
        percentTextView.setGravity(Gravity.CENTER);
        percentTextView.setTextSize(16);
        percentTextView.setText("0%");
        layout.addView(percentTextView);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back and outside touches cannot close the dialog, so its Cancel button, which also stops
        // the stream, or a final progress code is the only way to close it.
        builder.setTitle("Export Video")
                .setMessage(R.string.keep_screen_on)
                .setCancelable(false)
                .setView(layout)
                .setNegativeButton(R.string.cancelStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        stream.stop();
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Shows a one-button message dialog, used for validation errors and for the final export
     * result.
     */
    private void showExportResultDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Export Video")
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        // If no export was started, stream is still null, so it is stopped only when it exists.
        if (stream != null) {
            stream.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onProgressReceived(int progress) {
        // The update is posted to the main looper, so the dialogs and views are touched on the UI
        // thread whichever thread delivers the callback.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // Negative values are result codes, not percentages: -1 is a general failure and
                // the only code that also stops the stream, -2 is a wrong format, -3 is no data
                // and -4 is no permission. A value of 100 means success. Any other value is shown
                // as the percent, for example 42 shows "42%" and sets the bar to 42.
                if (progress == -1) {
                    stream.stop();
                    progressDialog.dismiss();
                    showExportResultDialog(getString(R.string.export_failed));
                } else if (progress == -2) {
                    progressDialog.dismiss();
                    showExportResultDialog(getString(R.string.export_wrong_format));
                } else if (progress == -3) {
                    progressDialog.dismiss();
                    showExportResultDialog(getString(R.string.export_failed_no_data));
                } else if (progress == -4) {
                    progressDialog.dismiss();
                    showExportResultDialog(getString(R.string.export_failed_no_permission));
                } else if (progress == 100) {
                    progressDialog.dismiss();
                    showExportResultDialog(getString(R.string.export_succesed));
                } else {
                    percentTextView.setText(progress + "%");
                    bar.setProgress(progress);
                }
            }
        });
    }
}
