/*
 * Shows a NotificationDialog over the lock screen on a black background and finishes the activity
 * once the dialog is dismissed. The dialog's current item is kept in the intent's currentItem
 * extra: it is saved on stop and restored on resume while the screen is on. A new intent that
 * arrives with the screen off replaces the dialog before it is shown again.
 */
package acti.mobile.client.notification;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.view.NotificationDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

public class NotificationDialogOnScreenLock extends Activity implements DialogInterface.OnDismissListener
{
    private NotificationDialog notifiDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null)
            getActionBar().hide();
        overridePendingTransition(R.anim.notification_animation, R.anim.notification_animation);
        
        getWindow().setWindowAnimations(R.anim.notification_animation);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		notifiDialog = new NotificationDialog(this,true);
		notifiDialog.show(this);
		
		// These flags let the activity appear above the keyguard and switch the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		
    }
    
	

    @Override
    protected void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE); 
        if(pm.isScreenOn()){
            // Defaults to the first item when nothing has been saved.
            int currItem = getIntent().getIntExtra("currentItem", 0);
            notifiDialog.setCurrentItem(currItem);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if(pm.isScreenOn())
            getIntent().putExtra("currentItem", notifiDialog.getCurrentItem());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // With the screen off, the old dialog's item is saved into the new intent and a new dialog
        // is built to replace it.
        if(pm.isScreenOn()==false){
        	notifiDialog.setListenerNull();
        	notifiDialog.Dissmiss();
        	getIntent().putExtra("currentItem", notifiDialog.getCurrentItem());
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            notifiDialog = new NotificationDialog(this, true);
        }
        notifiDialog.show(this);
    }
    @Override
    protected void onDestroy() {
    	notifiDialog.setListenerNull();
    	notifiDialog.Dissmiss();
    	super.onDestroy();
    	
    }
    @Override
    public void onDismiss(DialogInterface dialog)
    {
    	// Closing the dialog ends the activity.
    	finish();
    	
    }

}
