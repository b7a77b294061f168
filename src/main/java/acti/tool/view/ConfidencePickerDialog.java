/*
 * Builds a dialog with a NumberPicker for a confidence value from 0 to 100, where 0 is labeled
 * "All" and any other value n is labeled "n%". Scrolling stores the value in currentPickerNum.
 * Only the OK button passes it to the listener; Cancel drops it. The dialog is built once, and
 * each show supplies the starting value and the listener.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.listener.ConfidencePickerListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

public class ConfidencePickerDialog implements NumberPicker.OnValueChangeListener{
	private String[] text;
	private NumberPicker confidencePicker;
	private int currentPickerNum;
	private ConfidencePickerListener confidencePickerListener;
	private AlertDialog alertDialog;

	public ConfidencePickerDialog(Context context){
		// The themed wrapper makes the inflated picker and the dialog use BasePickerDialogTheme.
		Context mContext = new ContextThemeWrapper(context, R.style.BasePickerDialogTheme);
		View pickerView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(mContext).inflate(R.layout.confidence_picker, null);
	    confidencePicker = (NumberPicker)pickerView.findViewById(R.id.textPicker);
	    // There are 101 labels, and label i belongs to value i because the minimum is 0; for
	    // example, value 25 shows "25%".
	    text = new String[100+1];
	    for(int i=0; i<text.length;i++){
	    	if(i == 0){
	    		text[i] = "All";
	    	}else{
	    		text[i] = String.valueOf(i)+"%";
	    	}
	    }

	   confidencePicker.setOnValueChangedListener(this);
	   confidencePicker.setMinValue(0);
	   confidencePicker.setMaxValue(100);
	   confidencePicker.setDisplayedValues(text);
	   // Stops the picker's inner text field from taking focus, so the value changes only by
	   // scrolling or tapping.
	   confidencePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	   AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	   builder.setView(pickerView);
	   builder.setTitle("Confidence");
	   builder.setPositiveButton(R.string.okStr, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// Uses the listener and value from the most recent show.
	        	confidencePickerListener.onConfidencePickerfinalChanged(currentPickerNum);
	        }
	   });
	   builder.setNegativeButton(R.string.cancelStr, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	   });
	   alertDialog = builder.create();
	   alertDialog.setCanceledOnTouchOutside(false);
	}
	
	public void show(int pickerNum,ConfidencePickerListener confidencePickerListener){
	   alertDialog.show();
	   // NumberPicker.setValue does not fire onValueChange, so the starting value is stored
	   // directly.
	   currentPickerNum = pickerNum;
	   confidencePicker.setValue(pickerNum);
	   this.confidencePickerListener = confidencePickerListener;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		currentPickerNum = newVal;
	}
}
