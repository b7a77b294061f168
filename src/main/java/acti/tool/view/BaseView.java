package acti.tool.view;

import android.content.DialogInterface;
import android.view.View;

/**
 * Base control of all the views
 * BaseView should be implemented in all the views
 */
public interface BaseView {
	
	/**
	 * Show loading dialog
	 */
	public void showLoading();
	
	/**
	 * Show loading dialog with cancel feature
	 * 
	 * @param cancelLoading
	 * 			Pass a OnClickListener for cancel button
	 */
	public void showCancelLoading(View.OnClickListener cancelLoading);

	/**
	 * Cancel loading dialog
	 */
	public void cancelLoading();
		
	/**
	 * Show Toast for short time
	 * 
	 * @param message
	 * 			Pass toast message
	 */
	public void showToastShort(String message);
	
	/**
	 * Show Toast for long time
	 * 
	 * @param message
	 * 			Pass toast message
	 */
	public void showToastLong(String message);
	
	/**
	 * Show error message
	 * @param title
	 * 			Pass title or null
	 * @param message
	 * 			Pass message
	 * @param PositiveButton
	 * 			Pass a OnClickListener for OK Button
	 */
	public void showErrorMessage(String title, String message, DialogInterface.OnClickListener PositiveButton);

}
