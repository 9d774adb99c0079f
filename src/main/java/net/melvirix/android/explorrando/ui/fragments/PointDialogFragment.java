/*
 * Shows one Point in a full-screen dialog with no title bar: its name, its description with links
 * made clickable, its icon, a close button and a confirm button. The Point travels in the fragment
 * arguments under the key "point" from newInstance to onCreate, and onCreateDialog reads it from
 * there, so the fragment must be built through newInstance. Confirming passes the Point on to
 * PointActivity, which is started from the hosting activity, and then dismisses the dialog.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.Point;
import net.melvirix.android.explorrando.ui.PointActivity;
import net.melvirix.android.explorrando.util.LogUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;

public class PointDialogFragment extends DialogFragment {

    public static final String TAG = LogUtils.makeLogTag(PointDialogFragment.class);

    private Activity activity;
    private ImageView ivIcon;
    private ImageView ivClose;
    private ImageView ivConfirm;
    private TextView tvName;
    private TextView tvDescription;
    private Handler mHandler;

    private Point mPoint = null;

    /**
     * Parcels the Point into the arguments bundle, which onCreate reads back under the same
     * "point" key.
     */
    public static PointDialogFragment newInstance(Point point) {
        PointDialogFragment f = new PointDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("point", point);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPoint = getArguments().getParcelable("point");
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mPoint != null) {
            outState.putParcelable("point", mPoint);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        mHandler = new Handler();

        /** Create a custom dialog */
        Dialog dialog = new Dialog(activity);
        dialog.setCancelable(true);
        // The no-title feature has to be requested before setContentView below, because Android
        // rejects window feature requests once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Passing the same flag as both value and mask turns on full-screen and leaves every other
        // window flag unchanged.
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        dialog.setContentView(R.layout.overlay_point);
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
        ivIcon = (ImageView)dialog.findViewById(android.R.id.icon);
        ivClose = (ImageView)dialog.findViewById(R.id.action_bar_close);
        ivConfirm = (ImageView)dialog.findViewById(R.id.confirm_button);
        tvName = (TextView)dialog.findViewById(android.R.id.title);
        tvDescription = (TextView)dialog.findViewById(android.R.id.text1);

        /** Setup content */
        TypefaceUtils.setTypeface(getActivity(), tvName, Typeface.BOLD);
        TypefaceUtils.setTypeface(getActivity(), tvDescription, Typeface.BOLD_ITALIC);
        tvName.setText(mPoint.name);
        tvDescription.setText(mPoint.description);
        // Scans the text that is already set and turns web addresses, email addresses and phone
        // numbers into links, so it must run after setText.
        Linkify.addLinks(tvDescription, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        if(mPoint.icon != null) {
            try {
                // The icon field holds a local file path, so it gets the file scheme before Ion
                // loads it. The same drawable serves as the placeholder during loading and as the
                // fallback when loading fails.
                Ion.with(ivIcon)
                        .placeholder(R.drawable.nightfury)
                        .error(R.drawable.nightfury)
                        .load(String.format("file://%s", mPoint.icon));

            }
            catch(Exception e) {
                LogUtils.LOGE(TAG, "error occurred loading point icon", e);
            }
        }
        else {
            ivIcon.setImageResource(R.drawable.nightfury);
        }

        /** Setup button events */
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For semi-automatic points the launched flag is set before the Point goes into
                // the Intent, so PointActivity receives it already marked. Other launch types pass
                // through unchanged.
                if(mPoint != null && mPoint.launchType.equals("semi-automatic")) {
                    mPoint.launched = true;
                }
                // Launch point activity
                Intent intent = new Intent(getActivity(), PointActivity.class);
                intent.putExtra("point", mPoint);
                // The activity is started from the hosting activity with request code 0, so the
                // result returns to that activity rather than to this dialog, which is dismissed
                // straight after.
                getActivity().startActivityForResult(intent, 0);
                dismiss();
            }
        });
        return dialog;
    }

}
