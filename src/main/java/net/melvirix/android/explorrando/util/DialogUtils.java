package net.melvirix.android.explorrando.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.melvirix.android.explorrando.R;

/**
 * Builders for the app's dialogs. The create methods only build: the caller decides when to
 * show().
 */
public class DialogUtils {
    /** The last dialog given to registerNewDialog. */
    private static Dialog sRegisteredDialog = null;

    private DialogUtils() {
    }

    /**
     * An error dialog with one button, which runs the listener. A message of -1 gives a general
     * error message.
     */
    public static Dialog createErrorDialog(Context context, int message,
            DialogInterface.OnClickListener listener) {
        // The title is always the general error title. There is no cancel button and no cancel
        // listener.
        return createErrorDialog(context, R.string.dialog_error_title,
                message == -1 ? R.string.dialog_error_general : message, null, listener, null);
    }

    /**
     * An error dialog whose confirming button runs listener. A cancelListener adds a cancel
     * button; onCancel runs when the dialog is cancelled.
     */
    public static Dialog createErrorDialog(Context context, int title, int message,
            DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setOnCancelListener(onCancel);
        // Without a cancelListener the dialog has the confirming button only.
        if (cancelListener != null) {
            builder.setNegativeButton(android.R.string.cancel, cancelListener);
        }
        return builder.create();
    }

    /** Asks to confirm; the listener runs on the confirming button only. */
    public static Dialog createConfirmationDialog(Context context, int message,
            DialogInterface.OnClickListener listener) {
        // The negative button has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    public static ProgressDialog createSpinnerProgressDialog(Context context, int message,
            DialogInterface.OnCancelListener listener) {
        return createProgressDialog(context, ProgressDialog.STYLE_SPINNER, message, listener);
    }

    public static ProgressDialog createHorizontalProgressDialog(Context context, int message,
            DialogInterface.OnCancelListener listener) {
        return createProgressDialog(context, ProgressDialog.STYLE_HORIZONTAL, message, listener);
    }

    /** The dialog can be cancelled only when a listener is given; cancelling calls it. */
    private static ProgressDialog createProgressDialog(Context context, int style, int message,
            DialogInterface.OnCancelListener listener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(style);
        // The message is resolved here, so it must be a valid string resource id.
        dialog.setMessage(context.getString(message));
        // Without a listener, back and outside touches cannot cancel the dialog, so code must
        // dismiss it.
        dialog.setCancelable(listener != null);
        dialog.setOnCancelListener(listener);
        return dialog;
    }

    /** Keeps one registered dialog at a time: the one registered before is dismissed if it shows. */
    public static void registerNewDialog(Dialog dialog) {
        // Only a dialog still showing is dismissed; one already closed is just replaced.
        // Registering the same showing dialog again dismisses it. Registering null dismisses the
        // current one and clears the slot.
        if (sRegisteredDialog != null && sRegisteredDialog.isShowing()) {
            sRegisteredDialog.dismiss();
        }
        sRegisteredDialog = dialog;
    }
}
