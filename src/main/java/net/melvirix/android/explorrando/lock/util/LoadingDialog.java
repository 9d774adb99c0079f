package net.melvirix.android.explorrando.lock.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * An AsyncTask that shows a progress dialog from onPreExecute until it finishes or is cancelled.
 * Subclasses that override onPostExecute call super.onPostExecute to close the dialog.
 */
public abstract class LoadingDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final ProgressDialog mDialog;

    public LoadingDialog(Context context, boolean cancelable) {
        mDialog = new ProgressDialog(context);
        // Back and outside touches close the dialog only when cancelable.
        mDialog.setCancelable(cancelable);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Closing the dialog cancels the task; onCancelled then runs instead of
                // onPostExecute and dismisses it.
                cancel(true);
            }
        });
    }

    @Override
    protected void onPreExecute() {
        mDialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        mDialog.dismiss();
    }

    @Override
    protected void onCancelled() {
        mDialog.dismiss();
    }
}
