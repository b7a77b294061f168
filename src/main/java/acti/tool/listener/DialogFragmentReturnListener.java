package acti.tool.listener;

import android.content.Intent;

public interface DialogFragmentReturnListener {
	void onDialogFragmentReturnListener(String tag, Intent data);
}
