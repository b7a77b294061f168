package acti.mobile.client.detail.view;

import acti.com.util.SingleDialog;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ProductInfo;
import acti.tool.listener.BookmarkListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.VideoModeOnClickListener;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.AddBookmarkDialog;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.FilterDialog_new;
import acti.tool.view.ListDialog;
import acti.xml.action.XmlHandler;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.connection.HttpPutTool;
import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;

/**
 * Detail view content for video mode: live view, playback, PTZ, digital I/O,
 * bookmarks and event filtering for a single device element.
 */
public class VideoModeDetailViewContent extends DetailViewContent
	implements OnActionFinishedListener, OnvifRequestListener
{
	/**
	 * This is null until a mode is first assigned, so comparisons must allow for that.
	 */
	private DetailView.Mode currentMode;

	private ImageView DIOIcon;
	private TextView DIOText;
	/**
	 * This is false until set.
	 */
	private boolean bIsNetworkDIOSubItem;
	private AddBookmarkDialog bookmarkDialog;
	private BookmarkListener bookmarkListener;
	private Context context;
	private DateTimePickerDialog dateTimePickerDialog;
	private Device device;
	private Element element;
	private FilterDialog_new eventFilterDialog2;
	private HttpGetTool httpGetTool;
	private HttpPutTool httpPutTool;
	/**
	 * Java starts this as null, not as an empty array, so it has to be allocated before any
	 * element is read or set.
	 */
	private boolean[] isDigitalOutputOn;
	private int layoutID;
	private SingleDialog mErrorDialog;
	/**
	 * This is null until assigned, and a switch on a null enum throws NullPointerException, so
	 * branching on it needs a null check first.
	 */
	private ProductInfo.ServerType mServerType;
	private Transfer mTransfer;
	private XmlHandler mXmlHandler;
	private ImageView manualRecordWarning;
	private Stream messageStream;
	private MyHandler myHandler;
	private VideoModeOnClickListener onClickListener;
	private QuickAction playbackSpeedPanel;
	private ListDialog presentPointDialog;
	private ListDialog presetTourDialog;
	private QuickAction ptzPanel;
	private ImageView ptzSpeed;
	private QuickAction ptzSpeedPanel;
	private SingleDialog singleDialog;
	private ListDialog streamDialog;
	private FilterDialog_new timeTrackFilterDialog;
	private QuickAction timeTrackScalePanel;

	private LinearLayout DIOFrame;
	private RelativeLayout cameraTitleFrame;
	private QuickAction DOPanel;
}
