/*
 * Shows safety warnings before a track starts and styles the title, two subtitles and three
 * warning texts. The track arrives through the arguments built by newInstance and is read in
 * onCreate. Start prepares a new outing: it resets help hints when user actions are limited,
 * deletes the external pictures directory, stores the track through DataUtils and sends an
 * analytics event, then clears the whole back stack and launches MapActivity for a result. Back
 * simulates the back key.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.Track;
import net.melvirix.android.explorrando.ui.MapActivity;
import net.melvirix.android.explorrando.util.AnalyticsManager;
import net.melvirix.android.explorrando.util.FileUtils;
import net.melvirix.android.explorrando.util.LogUtils;
import net.melvirix.android.explorrando.util.PrefUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;

public class WarningFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = LogUtils.makeLogTag(WarningFragment.class);

    /**
     * Read from the arguments in onCreate; start does nothing while it is null.
     */
    private Track mTrack = null;

    public static WarningFragment newInstance(Track track) {
        WarningFragment f = new WarningFragment();

        Bundle args = new Bundle();
        args.putParcelable("track", track);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_walk_warning, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();

        getView().findViewById(R.id.back).setOnClickListener(this);
        getView().findViewById(R.id.start).setOnClickListener(this);

        TypefaceUtils.setTypeface(activity, (TextView)getView().findViewById(android.R.id.title), Typeface.BOLD);

        TypefaceUtils.setTypeface(activity, (TextView)getView().findViewById(R.id.tv_subtitle1), Typeface.BOLD);
        TypefaceUtils.setTypeface(activity, (TextView)getView().findViewById(R.id.tv_subtitle2), Typeface.BOLD);

        TypefaceUtils.setTypeface(activity, (TextView)getView().findViewById(R.id.warning1), Typeface.BOLD_ITALIC);
        TypefaceUtils.setTypeface(activity, (TextView)getView().findViewById(R.id.warning2), Typeface.BOLD_ITALIC);
        TypefaceUtils.setTypeface(activity, (TextView)getView().findViewById(R.id.warning3), Typeface.BOLD_ITALIC);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTrack = getArguments().getParcelable("track");
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.back:
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            break;
            // Order matters: the track is stored before MapActivity starts, and a failure deleting
            // pictures is only logged so the track still starts.
            case R.id.start:
                if (mTrack != null) {
                    Activity activity = getActivity();
                    if (PrefUtils.areUserActionsLimited(activity)) {
                        PrefUtils.resetHelps(activity);
                    }
                    try {
                        FileUtils.delete(FileUtils.buildExternalDirectoryPath("pictures"));
                    }
                    catch (Exception e) {
                        LogUtils.LOGE(TAG, "error occurred deleting pictures", e);
                    }
                    DataUtils.setTrack(activity, mTrack);

                    AnalyticsManager.sendEvent(TAG, "TrackStart", String.valueOf(mTrack.id));
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry,
                    // removing this fragment and the summary; popping immediately makes the
                    // container hold the fragment underneath before it is looked up below.
                    getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    // Request code 1; the result is delivered to the onActivityResult of the
                    // fragment left in the container, TracksFragment.
                    activity.getFragmentManager().findFragmentById(R.id.main_content)
                        .startActivityForResult(new Intent(activity, MapActivity.class), 1);
                }
            break;
        }
    }
}
