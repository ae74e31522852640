/*
 * Dismisses a dialog or dialog fragment without letting errors escape; each overload returns true
 * only when dismiss ran without throwing, and logs any exception instead.
 */
package dk.oblarel.toolbox.helpers;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public final class DialogHelper {

	public static boolean DismissDialog(Dialog mDialog) {
		boolean status = false;
		if (mDialog != null) {
			try {
				// A plain dialog is only dismissed while showing, so a hidden one gives false.
				if (mDialog.isShowing()) {
					mDialog.dismiss();
					status = true;
				}
			} catch (IllegalArgumentException e) {
				Log.d("DismissDialog", e.getMessage());
			} catch (Exception e) {
				Log.d("DismissDialog", e.getMessage());
			}
		}
		return status;
	}

	public static boolean DismissDialog(DialogFragment mDialog) {
		boolean status = false;
		if (mDialog != null) {
			try {
				// A fragment is dismissed whatever its state, as long as it is not null.
				mDialog.dismiss();
				status = true;
			} catch (IllegalArgumentException e) {
				Log.d("DismissDialog", e.getMessage());
			} catch (Exception e) {
				Log.d("DismissDialog", e.getMessage());
			}
		}
		return status;
	}
}
