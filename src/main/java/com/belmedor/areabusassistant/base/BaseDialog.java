/*
 * Builds AlertDialogs only through the two static factories, since the constructor is private. The
 * two-button factory builds the one-button dialog first and then adds a negative button. Neither
 * factory calls show.
 */
package com.belmedor.areabusassistant.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An AlertDialog with a title, a message and one or two buttons; it is returned unshown.
 */
public class BaseDialog extends AlertDialog {

	private BaseDialog(Context context) {
		super(context);
	}

	public static BaseDialog getDialog(Context context, String title, String message,
			String buttonText, DialogInterface.OnClickListener listener) {
		BaseDialog dialog = new BaseDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// AlertDialog closes itself after a button tap, so a null listener still gives a working
		// button that only dismisses.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, listener);
		return dialog;
	}

	public static BaseDialog getDialog(Context context, String title, String message,
			String positiveText, DialogInterface.OnClickListener positiveListener,
			String negativeText, DialogInterface.OnClickListener negativeListener) {
		BaseDialog dialog = getDialog(context, title, message, positiveText, positiveListener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
		return dialog;
	}
}
