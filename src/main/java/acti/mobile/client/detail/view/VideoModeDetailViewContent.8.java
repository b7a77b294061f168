package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.SingleDialog;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.data.struct.MobileMessageEvent;
import acti.data.struct.NetworkDIOEvent;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.onvif.MediaProfile;
import acti.tool.onvif.OnvifDeviceModel;
import acti.tool.onvif.OnvifRequestListener;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.AddBookmarkDialog;
import acti.tool.view.FilterDialog_new;
import acti.tool.view.FragmentFilterDialog;
import acti.tool.view.ListDialog;
import acti.tool.view.TimeTrackFilterDialog;
import acti.xml.action.XmlHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;

import java.util.ArrayList;

public class VideoModeDetailViewContent extends DetailViewContent
		implements OnActionFinishedListener, OnvifRequestListener
{
	private Context context = null;
	
	private Element element = null;
	
	private AddBookmarkDialog bookmarkDialog = null;
	
	private SingleDialog mErrorDialog = null;
	
    private DetailView.Mode currentMode = null;
    
    private ListDialog presetTourDialog = null;
    
    private ListDialog presentPointDialog = null;
	
	private FilterDialog_new eventFilterDialog2 = null;
	
	private FilterDialog_new timeTrackFilterDialog = null;
	
	private LinearLayout DIOFrame = null;
	
	private ImageView DIOIcon = null;
	
	private ImageView manualRecordWarning = null;
	
	private Transfer mTransfer = null;
	
	private QuickAction ptzPanel = null;
	
	private ImageView ptzSpeed = null;
	
	private QuickAction playbackSpeedPanel = null;
	
	private QuickAction DOPanel = null;
	
	private Device device = null;
	
	private Stream messageStream = null;
	
	enum ControlStatus
	{
		DI1_DISABLE,
		DI1_ENABLE,
		DI2_DISABLE,
		DI2_ENABLE,
		DI3_DISABLE,
		DI3_ENABLE,
		DI4_DISABLE,
		DI4_ENABLE,
		SUCCESS,
		VIDEO_LOSS,
		Occupy,
		DISCONNECTION,
		NO_CONTENT,
		Bookmark_Faill,
		Manual_Record_On,
		Manual_Record_Off,
		DIO_FRAME_GONE,
		UPDATE_DIO,
		DIO_Connect_Loss,
		SHOW_AUDIO_OUT_ERROR,
		UPDATE_PRESET_TOUR,
		UPDATE_TIME_TRACK_FILTER,
		Clearn_BookMark,
		UPDATE_BOOKMARK,
		UpdateFilter;
		
		/**
		 * message.what is read as an index into values(), so each status travels as its ordinal.
		 * Reordering or inserting constants changes which case a queued message reaches, and a
		 * value outside 0..24 throws ArrayIndexOutOfBoundsException.
		 */
		public static ControlStatus getStatus(int value)
		{
			return ControlStatus.values()[value];
		}
	};
	
	private void stopPTZ()
	{
		ptzHandler.stopPTZ();
		ptzPanel.setActionItemIconActive(1, false);
		ptzPanel.setActionItemIconActive(2, false);
		ptz.setActivated(false);
		digitalPtz.setActivated(false);
	}
	
	@Override
	public void onStartScroll()
	{
		closePopWindow(ButtonType.StartScroll);
	}
	
	public Device getDevice()
	{
		return device;
	}
	
	public ImageView getDigitalPtz()
	{
		return digitalPtz;
	}
	
	public Stream getMessageStream()
	{
		return messageStream;
	}
	
	public Transfer getTransfer()
	{
		return mTransfer;
	}
	
	@Override
	public void onReceivedManualRecordStatus(boolean returnMessage)
	{
		if (returnMessage)
		{
			sendMessage(ControlStatus.Manual_Record_On);
		}
		else
		{
			sendMessage(ControlStatus.Manual_Record_Off);
		}
	}

	@Override
	public void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> DIOEvent)
	{
		// A null list is the signal that the DIO connection was lost. An empty list changes
		// nothing.
		if (DIOEvent != null)
		{
			String port = null;
			String direct = null;
			
			// The element must be an Item here. Any item type other than DI is cast to DO.
			Item el = (Item) element;
			
			if (el.getItemType() == Item.ItemType.DI)
			{
				port = ((DI)el).getPort();
				direct = "input";
			}
			else
			{
				port = ((DO)el).getPort();
				direct = "output";
			}
			
			boolean select = false;
			
			for (int i = 0; i < DIOEvent.size(); ++i)
			{
				NetworkDIOEvent networkEvent = DIOEvent.get(i);
				
				// Only the first event matching this port and direction is applied. Later matches
				// in the same batch are ignored.
				if (networkEvent.port.equals(port) && networkEvent.io.equals(direct))
				{
					// Only code "101" reports the port as active. Every other code, including
					// "102", reports it as inactive.
					if (networkEvent.code.equals("101"))
					{
						select = true;
					}
					else if (networkEvent.code.equals("102"))
					{
						// Code 102 leaves the port reported as inactive
					}
					
					Bundle bundle = new Bundle();
					bundle.putBoolean("isEnable", select);
					sendMessage(ControlStatus.UPDATE_DIO, bundle);
					
					break;
				}
			}
		}
		else
		{
			sendMessage(ControlStatus.DIO_Connect_Loss);
		}
	}

	@Override
	public void eventFilter()
	{
		closePopWindow(ButtonType.Filter);
		
		if (eventFilterDialog2 != null)
		{
			if (eventFilterDialog2.isShow())
			{
				// The dialog is dismissed before new data is set, so it always reopens with the
				// current filter.
				eventFilterDialog2.dismiss();
			}
			
			eventFilterDialog2.setData(getFilter());
			
			boolean tab = false;
			String deviceId = null;
			
			if (element.getStructType() == Element.StructType.Item)
			{
				Item el = (Item) element;
				// The linked-item tab is offered only for an Item element whose item event filter
				// list is non-empty.
				if ((getFilter().getItemEventFilterEnable() != null) && (getFilter().getItemEventFilterEnable().size() > 0))
				{
					tab = true;
					deviceId = el.getId();
				}
			}
			
			eventFilterDialog2.isLinkedItem(tab, deviceId);
			
			eventFilterDialog2.show();
			
			// Refresh the open filter dialog
			if (element.getStructType() == Element.StructType.Item)
			{
				sendMessage(ControlStatus.UpdateFilter);
			}
			else if (element.getStructType() == Element.StructType.ExtendedDevice)
			{
				if (((ExtendedDevice) element).getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.LicensePlate)
				{
					sendMessage(ControlStatus.UpdateFilter);
				}
			}
		}
	}
	
	@Override
	public void timeTrackFilter()
	{
		closePopWindow(ButtonType.Filter);
		
		if (timeTrackFilterDialog.isShow())
		{
			timeTrackFilterDialog.dismiss();
		}
		
		Filter filter = getFilter();
		
		timeTrackFilterDialog.setData(filter);
		
		// A filter saved by the fragment dialog is applied once, then cleared so it is not applied
		// again.
		if(DataManager.getInstance().getTimetrackFilter()!=null)
		{
			timeTrackFilterDialog.setTimeTrackFilter(DataManager.getInstance().getTimetrackFilter());
			DataManager.getInstance().clearnTimetrackFilter();
		}
		
		if (element.getStructType() == Element.StructType.Item)
		{
			Item item = (Item) element;
			timeTrackFilterDialog.setSubItemTimeFilter(item.getId());
		}
		
		timeTrackFilterDialog.show();
		sendMessage(ControlStatus.UPDATE_TIME_TRACK_FILTER);
	}
	
	@Override
	public void bookmark()
	{
		// Playback is paused first so the time read below stays at the frame being bookmarked.
		if ((playbackTool != null) && (currentMode == DetailView.Mode.Playback))
		{
			playbackTool.pause(true);
		}
		
		// This is read before closePopWindow, so it reflects the dialog state at the tap. When the
		// dialog was already showing, it is not reopened.
		boolean show = bookmarkDialog.isShow();
	
		closePopWindow(ButtonType.Bookmark);
		
		if (!show)
		{
			// Live mode bookmarks the current wall-clock time in milliseconds. Playback mode uses
			// the playback position instead.
			long startTime = System.currentTimeMillis();
			
			if (currentMode == DetailView.Mode.Playback)
			{
				startTime = playbackTool.getCurrentTime();
			}
			
			bookmarkDialog.setData(DataManager.getInstance().getSitesListData().LoginAccount, device, startTime);
			
			bookmarkDialog.show();
			
			sendMessage(ControlStatus.UPDATE_BOOKMARK);
		}
	}
	
	private void clearnBookMark()
	{
		if (bookmarkDialog != null)
		{
			bookmarkDialog.clien();
		}
	}
	
	@Override
	public void onTransferConnect()
	{
	
	}

	@Override
	public void onTransferDisconnect()
	{
		if (!mErrorDialog.isAlertShowing())
		{
			// The pending copy is removed first, so repeated disconnects queue at most one error.
			// Nothing is queued while the error dialog is already showing.
			removeMessage(ControlStatus.SHOW_AUDIO_OUT_ERROR);
			sendMessage(ControlStatus.SHOW_AUDIO_OUT_ERROR);
		}
	}
	
	@Override
	public void onMobileListenerEventReceived(ArrayList<MobileMessageEvent> message)
	{
		if (message != null)
		{
			// Only the last event in the batch is applied. An empty or null list leaves the
			// coordinates unchanged.
			int index = message.size();
			
			if (index > 0)
			{
				--index;
				final MobileMessageEvent msg = message.get(index);
				
				if (msg.eventActive.equals("on"))
				{
					device.setLatitude(msg.Latitude);
					device.setLongitude(msg.Longitude);
				}
				else
				{
					// Any state other than "on" resets both coordinates to "0".
					device.setLatitude("0");
					device.setLongitude("0");
				}
			}
		}
	}
	
	@Override
	public void onFinished(XmlHandler.XmlType xmlType, boolean requestAvailable, Object object)
	{
		if (xmlType == XmlHandler.XmlType.GetPatrolList)
		{
			// Only a patrol list result with a non-null Integer position updates the tour. Any
			// other result is ignored.
			if (object != null)
			{
				int position = (Integer) object;
				
				Bundle bundle = new Bundle();
				bundle.putInt("Position", position);
				sendMessage(ControlStatus.UPDATE_PRESET_TOUR, bundle);
			}
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		closePopWindow(ButtonType.None);
		// Returning false lets the touch continue to other handlers after the popups are closed.
		return false;
	}
	
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (ControlStatus.getStatus(message.what))
			{
				case SUCCESS:
					setButtonEnable(true);
				
					if (currentMode == DetailView.Mode.Playback)
					{
						playbackSpeed.setVisibility(View.VISIBLE);
					}
					
					// NO_CONTENT pauses digital PTZ, so a later SUCCESS resumes it here.
					if (ptzHandler.getPTZOption() == PTZHandler.PTZOption.Pause)
					{
						ptzHandler.startPTZDigital();
					}
					else if (ptzHandler.getPTZOption() == PTZHandler.PTZOption.Optical)
					{
						ptzSpeed.setVisibility(View.VISIBLE);
					}
					
					// The tag records whether content is currently available.
					digitalPtz.setTag(true);
					
					break;
				case NO_CONTENT:
					setButtonEnable(false);
					// When content is missing or video is lost, DO stays usable. Only
					// DISCONNECTION leaves it disabled.
					DO.setEnabled(true);
					
					if (ptzPanel.isShow())
					{
						ptzPanel.dismiss();
					}
				
					if (ptzHandler.getPTZOption() == PTZHandler.PTZOption.Digital)
					{
						ptzHandler.pausePTZ();
					}
					
					if (presentPointDialog.isShowing())
					{
						presentPointDialog.dismiss();
					}
					
					if (presetTourDialog.isShowing())
					{
						presetTourDialog.dismiss();
					}
					
					if (currentMode == DetailView.Mode.Playback)
					{
						playbackSpeed.setVisibility(View.VISIBLE);
					}
					
					digitalPtz.setTag(false);
					
					break;
				case VIDEO_LOSS:
					setButtonEnable(false);
					DO.setEnabled(true);
					
					if (ptzPanel.isShow())
					{
						ptzPanel.dismiss();
					}
					
					// Unlike NO_CONTENT, which only pauses digital PTZ, any active PTZ mode is
					// stopped fully here.
					if (ptzHandler.getPTZOption() != PTZHandler.PTZOption.None)
					{
						stopPTZ();
					}
					
					if (presentPointDialog.isShowing())
					{
						presentPointDialog.dismiss();
					}
					
					if (presetTourDialog.isShowing())
					{
						presetTourDialog.dismiss();
					}
					
					playbackSpeed.setVisibility(View.GONE);
					ptzSpeed.setVisibility(View.GONE);
					
					break;
				case DISCONNECTION:
					setButtonEnable(false);
					
					if (ptzPanel.isShow())
					{
						ptzPanel.dismiss();
					}
					
					if (ptzHandler.getPTZOption() != PTZHandler.PTZOption.None)
					{
						stopPTZ();
					}
					
					if (presentPointDialog.isShowing())
					{
						presentPointDialog.dismiss();
					}
					
					if (presetTourDialog.isShowing())
					{
						presetTourDialog.dismiss();
					}
					
					// Only a disconnection also closes the DO panel and the playback speed panel.
					if (DOPanel.isShow())
					{
						DOPanel.dismiss();
					}
					
					playbackSpeed.setVisibility(View.GONE);
					playbackSpeedPanel.dismiss();
					ptzSpeed.setVisibility(View.GONE);
					
					break;
				case Manual_Record_On:
					manualRecord.setActivated(true);
					manualRecordWarning.setBackgroundResource(R.drawable.header_red_light_2x);
				
					// The device flag is kept in step with the button so its record state matches
					// what is shown.
					device.setRecord(true);
					
					break;
				case Manual_Record_Off:
					manualRecord.setActivated(false);
					manualRecordWarning.setBackgroundResource(R.drawable.header_gray_light_2x);
					
					device.setRecord(false);
					
					break;
				case DI1_DISABLE:
				
					break;
				case DI1_ENABLE:
				
					break;
				case DI2_DISABLE:
				
					break;
				case DI2_ENABLE:
				
					break;
				case DI3_DISABLE:
				
					break;
				case DI3_ENABLE:
				
					break;
				case DI4_DISABLE:
				
					break;
				case DI4_ENABLE:
				
					break;
				case UPDATE_DIO:
					// The frame tag marks the DIO link as connected. DIO_Connect_Loss sets it back
					// to false.
					DIOFrame.setTag(true);
					
					boolean isEnable = message.getData().getBoolean("isEnable");
					
					synchronized (DIOIcon)
					{
						Item item = (Item) element;
						
						// The icon tag holds the last reported state of the port.
						DIOIcon.setTag(isEnable);
						
						if (isEnable)
						{
							if (item.getItemType() == Item.ItemType.DI)
							{
								DIOIcon.setImageResource(R.drawable.di_on_light_2x);
							}
							else
							{
								DIOIcon.setImageResource(R.drawable.do_on_light_2x);
							}
						}
						else
						{
							if (item.getItemType() == Item.ItemType.DI)
							{
								DIOIcon.setImageResource(R.drawable.di_off_light_2x);
							}
							else
							{
								DIOIcon.setImageResource(R.drawable.do_off_light_2x);
							}
						}
					}
					
					break;
				case DIO_Connect_Loss:
					DIOFrame.setTag(false);
					DIOIcon.setImageResource(R.drawable.connect_loss_2x);
					
					break;
				case Occupy:
					monitorF.progressBarFrame.setVisibility(View.GONE);
				
					if (currentMode == DetailView.Mode.Live)
					{
						monitorF.pause();
						mErrorDialog.showMessage(R.string.loginFailErrorTitle, context.getString(R.string.connection_failed) + "(503)", new DialogInterface.OnClickListener()
						{
		    				public void onClick(DialogInterface dialog, int which)
		    				{
		    					// Pressing OK resumes live view with the first media profile.
		    					// Playback only pauses and offers no action.
		    					MediaProfile mediaProfile = (MediaProfile) OnvifDeviceModel.getInstance().getMediaProfiles().get(0);
		    					monitorF.resumeShow(mediaProfile.getToken(), monitorF.stream);
		    				}
		    			});
					}
					
					if (currentMode == DetailView.Mode.Playback)
					{
						monitorF.playbackTool.pause(true);
						mErrorDialog.showMessage(R.string.loginFailErrorTitle, context.getString(R.string.connection_failed) + "(503)", null);
					}
					
					break;
				case SHOW_AUDIO_OUT_ERROR:
					mTransfer.stopTransfer();
					audioTalk.setActivated(false);
					
					mErrorDialog.showMessage(R.string.loginFailErrorTitle, R.string.audio_out_fail, null);
					
					break;
				case UPDATE_PRESET_TOUR:
					Bundle bundle = message.getData();
					int position = bundle.getInt("Position");
					
					presetTourDialog.setLastPosition(position);
					device.setPresetTourPosition(position);
					
					// Position 0 means no preset tour is running.
					if (device.getPresetTourPosition() != 0)
					{
						presetTour.setActivated(true);
					}
					else
					{
						presetTour.setActivated(false);
					}

					break;
				case UPDATE_TIME_TRACK_FILTER:
					if (timeTrackFilterDialog != null)
					{
						((TimeTrackFilterDialog)timeTrackFilterDialog).update();
					}
					
					break;
				case Clearn_BookMark:
					clearnBookMark();
					
					break;
				case UPDATE_BOOKMARK:
					if (bookmarkDialog != null)
					{
						bookmarkDialog.afterTextChanged(null, null);
					}
					
					break;
				case UpdateFilter:
					if (eventFilterDialog2 != null)
					{
						eventFilterDialog2.update();
					}
					
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Only the apply button stores a filter. Any other button clears the pending one. Both paths
	 * close whichever dialog is in use.
	 */
	public class TimeTrackFilterListener2 implements View.OnClickListener
	{
		public void onClick(View view)
		{
			if (view.getId() == R.id.apply)
			{
				if (timeTrackFilterDialog != null)
				{
					boolean[] isTracks = timeTrackFilterDialog.getTimeTrackFilter();
					Filter filter = getFilter();
					filter.setTimeTrackFilterEnable(isTracks);
					setFilter(filter);
					playbackTool.setEnableFilter(isTracks);
				}
				else
				{
					// Without the dialog field, the fragment dialog's checkboxes are read and
					// stored in DataManager. timeTrackFilter applies them the next time it opens.
					FragmentFilterDialog fragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager()
							.findFragmentByTag(getResources().getString(R.string.filter_time_track));
					
					if(fragmentFilterDialog!=null)
					{
						// The index order is fixed: 0 motion, 1 DI, 2 sound, 3 auto track, 4
						// bookmark.
						boolean[] isTracks = new boolean[5];

						isTracks[0] = ( (CheckBox) fragmentFilterDialog.getVcontext().findViewById(R.id.motion_check) ).isChecked();
						isTracks[1] = ( (CheckBox) fragmentFilterDialog.getVcontext().findViewById(R.id.di_check) ).isChecked();
						isTracks[2] = ( (CheckBox) fragmentFilterDialog.getVcontext().findViewById(R.id.sound_check) ).isChecked();
						isTracks[3] = ( (CheckBox) fragmentFilterDialog.getVcontext().findViewById(R.id.auto_track_check) ).isChecked();
						isTracks[4] = ( (CheckBox) fragmentFilterDialog.getVcontext().findViewById(R.id.bookmark_check) ).isChecked();
						
						DataManager.getInstance().setTimetrackFilter(isTracks);
					}
				}

			}
			else
			{
				DataManager.getInstance().clearnTimetrackFilter();
			}
			
			if (timeTrackFilterDialog != null)
			{
				timeTrackFilterDialog.dismiss();
			}
			else
			{
				FragmentFilterDialog fragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager()
						.findFragmentByTag(getResources().getString(R.string.filter_time_track));
				
				if(fragmentFilterDialog!=null)
				{
					fragmentFilterDialog.dismiss();
				}
			}
		}
	}
}
