package com.google.android.gms.common;

import android.app.DialogFragment;

/**
 * Stand-in for Google Play services' ErrorDialogFragment: a plain framework DialogFragment, which
 * the app's dialogs extend and fill through onCreateDialog.
 */
public class ErrorDialogFragment extends DialogFragment {
}
