/*
 * Builds and shows modal alert dialogs from string resource ids; each button calls a
 * caller-supplied listener and then dismisses the dialog.
 */
package com.fendetia.facesdk.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogUtil {
	/**
	 * The message and both button labels are resource ids passed straight to the builder.
	 */
	public static void showMessageDialog(final Context context, final int message,
										 final int positive_button, final int negative_button, final OnClickOKListener okListener, final OnClickCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so back presses and outside touches cannot close it; only a button can,
		// and that button's listener must be non-null.
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(positive_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								okListener.onClickOK();
								dialog.cancel();
							}
						});

		builder.setNegativeButton(negative_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cancelListener.onClickCancel();
						dialog.cancel();
					}
				});
		builder.show();
	}
	/**
	 * Puts its single button in the negative slot, yet invokes the OK listener.
	 */
	public static void showSigleButtonDialog(final Context context,final int message,final int button,final OnClickOKListener okListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
				.setCancelable(false);

		builder.setNegativeButton(button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						okListener.onClickOK();
						dialog.cancel();
					}
				});
		builder.show();
	}

    public interface OnClickOKListener {
        public void onClickOK();
    }
	public interface OnClickCancelListener {
		public void onClickCancel();
	}
}
