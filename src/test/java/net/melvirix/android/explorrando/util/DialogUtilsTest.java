package net.melvirix.android.explorrando.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The confirmation dialogs of the track list keep one on screen: a new one dismisses the last. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Test
    public void registeringDialogDismissesThePreviousOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog first = new AlertDialog.Builder(activity).setMessage("first").create();
        DialogUtils.registerNewDialog(first);
        first.show();
        Dialog second = new AlertDialog.Builder(activity).setMessage("second").create();
        DialogUtils.registerNewDialog(second);
        second.show();

        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
    }
}
