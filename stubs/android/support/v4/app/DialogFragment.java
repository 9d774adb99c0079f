// Stands in for android.support.v4.app.DialogFragment (Android support library v4): shows the
// Dialog from onCreateDialog while the fragment is started; the fragment leaves its manager when
// the dialog is dismissed or cancelled.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
    private Dialog mDialog;
    private boolean mDismissed;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    public void show(FragmentManager manager, String tag) {
        // Unlike the support library, show() never clears mDismissed, so a dismissed instance
        // stays dismissed.
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        dismissInternal(false);
    }

    public void dismissAllowingStateLoss() {
        dismissInternal(true);
    }

    private void dismissInternal(boolean allowStateLoss) {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (allowStateLoss) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } else {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Covers cancel too: a cancelled dialog is dismissed as well.
        dismissInternal(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDialog = onCreateDialog(savedInstanceState);
        mDialog.setOnDismissListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        mDialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        mDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment is leaving (or its activity goes): the dialog goes with it, and its
        // dismissal must not remove the fragment a second time.
        Dialog dialog = mDialog;
        mDialog = null;
        mDismissed = true;
        dialog.dismiss();
    }
}
