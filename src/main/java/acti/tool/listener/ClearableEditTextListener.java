package acti.tool.listener;

import acti.tool.view.ClearableEditText;

import android.text.Editable;
import android.view.View;

/**
 * Text and focus callbacks of a ClearableEditText; the view itself is passed so one listener can
 * serve several fields.
 */
public interface ClearableEditTextListener {
	void onFocusChange(View v, boolean hasFocus);

	void beforeTextChanged(CharSequence s, ClearableEditText view);

	void afterTextChanged(Editable s, ClearableEditText view);
}
