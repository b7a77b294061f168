/*
 * Collects a bookmark from an AddBookmarkDialog, checks its times, and sends it to the server as
 * an XML body through an AddBookmarkAction run by XmlHandler. A click on the dialog button or on
 * the apply view starts the request. XmlHandler then calls onFinished, which dismisses the dialog
 * and the progress spinner and, on failure, sends an error through MyHandler. setBookmarkParameter
 * must be called before a click, because validation fails without a dialog and the URL lookup
 * reads the device. The errorMessage field is exposed through getErrorMessage and is cleared by
 * the error dialog's button.
 */
package acti.tool.listener;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.view.AddBookmarkDialog;
import acti.tool.view.FragmentFilterDialog;
import acti.xml.action.AddBookmarkAction;
import acti.xml.action.XmlHandler;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zendeza.data.UrlManager;

public class BookmarkListener implements DialogInterface.OnClickListener,OnActionFinishedListener,android.view.View.OnClickListener{	

	private Device  device ;
	private Context context;
	private AddBookmarkDialog bookmarkDialog;
	private ProgressDialog progress;
	private XmlHandler xmlHandler;
	/**
	 * Message code that onFinished posts to MyHandler when the request fails.
	 */
	private final int BookmarkFaill = 0;
	private MyHandler  myHandler;
	private FragmentManager fm;
	private String tag;
	/**
	 * Resource id of the error being shown, or 0 when none; callers read it through
	 * getErrorMessage.
	 */
	private int errorMessage = 0;
	/**
	 * The button dialog from the last valid click; onFinished later restores and dismisses it.
	 */
	private DialogInterface dialog;
	private ErrorDialogListener errorDialogListener;
	public BookmarkListener(Context context){
		this.context = context;
		xmlHandler = new XmlHandler();
		// The no-argument Handler binds to the looper of the thread that builds this listener, so
		// failure messages are handled there.
		myHandler = new MyHandler();
		errorDialogListener =new ErrorDialogListener();
	}
	public void setBookmarkParameter(Device device,AddBookmarkDialog bookmarkDialog){
		this.device = device;		
		this.bookmarkDialog = bookmarkDialog;
	}
	private class ErrorDialogListener implements DialogInterface.OnClickListener{
		  @Override
		  public void onClick(DialogInterface dialogInterface, int which) {
			  // Clearing it here records that the user has closed the error dialog.
			  errorMessage = 0;			  
		  }    	
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Nothing is sent when validation fails; isCheck has already shown an error for
		// out-of-range times.
		if(isCheck()){
			InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			this.dialog = dialog;
			try {
				// Keep the dialog open while the request is running
				java.lang.reflect.Field field = dialog.getClass().getSuperclass().getDeclaredField(  "mShowing" );
				 field.setAccessible(true);
				 field.set(dialog, false);
				
			} catch (Exception e) {
				// A reflection failure is only logged, so the request still goes out.
				e.printStackTrace();
			}
			progress = JDialog.showProgressDialog(context, null, false);		
			AddBookmarkAction action = new AddBookmarkAction();	
			String Url;
			// CMS servers get the device's source id in the URL; other products pass null in its
			// place.
			if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
				Source source = DataManager.getInstance().getSource(device.getSourceId());
				Url = UrlManager.getInstance().getAddBookmark(DataManager.getInstance().getSitesListData().LoginHost,DataManager.getInstance().getSitesListData().LoginPort, source.getId());

			}else{
				Url = UrlManager.getInstance().getAddBookmark(DataManager.getInstance().getSitesListData().LoginHost,DataManager.getInstance().getSitesListData().LoginPort, null);

			}
			// Passing this makes onFinished the completion callback for the request.
			action.setCMSSourceParameter(Url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword, this);
			action.setString(getString());
			xmlHandler.start(action);	
		}
	}
	
	/**
	 * Returns true without range checks when either bound is null or "0". Otherwise it requires
	 * start <= time <= end as longs: for start 100, end 200 and time 250, the second test fails,
	 * an error is shown and false is returned. Non-numeric times make Long.parseLong throw.
	 */
	private Boolean isCheck(){
		boolean setSuccess = false;
		if(bookmarkDialog == null){
			return false;
		}
		if(bookmarkDialog.getStartTime() == null || bookmarkDialog.getStartTime().equals("0") || bookmarkDialog.getEndTime() == null|| bookmarkDialog.getEndTime().equals("0")){
			setSuccess = true;
		}else if(Long.parseLong(bookmarkDialog.getTime()) < Long.parseLong(bookmarkDialog.getStartTime())){
			showMessage(R.string.setBookmarkTimeFailedMsg);	
		}else if(Long.parseLong(bookmarkDialog.getTime()) > Long.parseLong(bookmarkDialog.getEndTime())){
			showMessage(R.string.setBookmarkTimeFailedMsg);
		}else if(Long.parseLong(bookmarkDialog.getStartTime()) > Long.parseLong(bookmarkDialog.getEndTime())){
			showMessage(R.string.setBookmarkTimeFailedMsg);
		}else{
			setSuccess = true;				
		}
		return setSuccess;
	}
	
	public void showMessage(int StringError){	
		// Records the time-failure id whatever StringError is, so getErrorMessage stays nonzero
		// until the error dialog's button resets it.
		errorMessage = R.string.setBookmarkTimeFailedMsg;
		JDialog.showMessage(context, context.getString(R.string.loginFailErrorTitle), context.getString(StringError), errorDialogListener);
		
	
	}
	private String getString() {
		
		// Name and description are HTML-escaped, so "A&B" becomes "A&amp;B"; channel and times are
		// inserted unchanged.
		return "<Bookmark>"+
			   "<Name>"+TextUtils.htmlEncode(bookmarkDialog.getName())+"</Name>"+
			   "<Description>"+TextUtils.htmlEncode(bookmarkDialog.getDescription())+"</Description>"+
			   "<Channel>"+bookmarkDialog.getDevice()+"</Channel>"+
			   "<BookmarkTime>"+bookmarkDialog.getTime()+"</BookmarkTime>"+
			   "<BookmarkStartTime>"+bookmarkDialog.getStartTime()+"</BookmarkStartTime>"+
			   "<BookmarkEndTime>"+bookmarkDialog.getEndTime()+"</BookmarkEndTime>"+
			   "</Bookmark>";
	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean bSuccess, Object userdata) {		
		if(!bSuccess){
			// The error dialog is shown later by MyHandler on its looper thread, not here.
			sendMessage(BookmarkFaill);		
		}
		
		try {
			// Allow the dialog to close again
			java.lang.reflect.Field field = dialog.getClass().getSuperclass().getDeclaredField(  "mShowing" );
			 field.setAccessible(true);
			 // Restoring the flag lets the dismiss call that follows actually close the dialog.
			 field.set(dialog, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(dialog != null){			
			dialog.dismiss();	
		}
		if(progress != null){			
			progress.dismiss();	
		}
		
		
	}
	
	private void sendMessage(int message) {
		Message msg=new Message();
		msg.what =message;			
		myHandler.sendMessage(msg);	
		
	}
	
	/**
	 * Shows the generic bookmark-failure message for BookmarkFaill and ignores other codes.
	 */
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what ==BookmarkFaill ){	
				showMessage(R.string.setBookmarkFailedMsg);
			}		
						
		}
	}

	public int getErrorMessage() {
		return errorMessage;
	}
	@Override
	public void onClick(View v) {
		
		// Only the apply view with valid input sends a request; every click then falls through to
		// clear bookmark data and close the dialog.
		if(v.getId() == R.id.apply && isCheck() && context!= null){			
				InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				try {					
					java.lang.reflect.Field field = dialog.getClass().getSuperclass().getDeclaredField(  "mShowing" );
					 field.setAccessible(true);
					 field.set(dialog, false);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				progress = JDialog.showProgressDialog(context, null, false);		
				AddBookmarkAction action = new AddBookmarkAction();	
				String Url;
				if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					Url = UrlManager.getInstance().getAddBookmark(DataManager.getInstance().getSitesListData().LoginHost,DataManager.getInstance().getSitesListData().LoginPort, source.getId());
					
				}else{
					Url = UrlManager.getInstance().getAddBookmark(DataManager.getInstance().getSitesListData().LoginHost,DataManager.getInstance().getSitesListData().LoginPort, null);
					
				}
				action.setCMSSourceParameter(Url, DataManager.getInstance().getSitesListData().LoginAccount, DataManager.getInstance().getSitesListData().LoginPassword, this);
				action.setString(getString());
				xmlHandler.start(action);	
				bookmarkDialog.dismiss();
			
		}
		// Runs for every view click, including cancel and failed validation.
		DataManager.getInstance().clearnBookMarkData();
		if(bookmarkDialog != null){
			bookmarkDialog.dismiss();
		}
		else if(fm != null){
			// Reached only when no AddBookmarkDialog was set; the fragment found by the tag from
			// setFragmentManager is closed instead.
			FragmentFilterDialog bookmarkDialog =(FragmentFilterDialog)fm.findFragmentByTag(tag);
			 if (bookmarkDialog!= null) {
				 bookmarkDialog.dismiss();
			}
		}
	
		 
	}
	public void setFragmentManager(FragmentManager fm,String tag){
		this.fm = fm;
		this.tag = tag;
	}
}
