/*
 * Shows one track's summary: picture, capitalized name, distance, category icons, linkified
 * description, and a banner chosen by device language. The track and a flag that controls the back
 * button come in through the argument bundle built by newInstance, are read back in onCreate, and
 * must be present before onViewCreated fills the views. One onClick routes every click: back
 * simulates the back key, start pushes WarningFragment onto the back stack, and the drive button
 * passes the track's start point to a navigation app. onActivityResult turns result codes into
 * closing the activity, or wiping stored data, before showing TracksFragment.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.koushikdutta.ion.Ion;

import java.util.Locale;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.Track;
import net.melvirix.android.explorrando.service.CheckService;
import net.melvirix.android.explorrando.ui.fab.FloatingActionButton;
import net.melvirix.android.explorrando.util.FileUtils;
import net.melvirix.android.explorrando.util.LogUtils;
import net.melvirix.android.explorrando.util.PrefUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;

public class TrackSummaryFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = LogUtils.makeLogTag(TrackSummaryFragment.class);

    private TextView tvTitle;
    private ImageView ivIcon;
    private FloatingActionButton btnDrive;
    /**
     * Set from the arguments in onCreate; onViewCreated reads its fields directly, so the
     * arguments must carry a track.
     */
    private Track mTrack = null;
    /**
     * Defaults to true, both here and when the argument is absent; false hides the back control.
     */
    private boolean mCanReturn = true;

    /**
     * Arguments go in a bundle so the framework can restore them when it recreates the fragment;
     * onCreate reads the same "track" and "can_return" keys.
     */
    public static TrackSummaryFragment newInstance(Track track, boolean canReturn) {
        TrackSummaryFragment f = new TrackSummaryFragment();

        Bundle args = new Bundle();
        args.putParcelable("track", track);
        args.putBoolean("can_return", canReturn);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_walk_summary, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();

        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        ivIcon = (ImageView) view.findViewById(android.R.id.icon);
        btnDrive = (FloatingActionButton) view.findViewById(R.id.btn_drive);
        ImageView ivPicture = (ImageView) view.findViewById(android.R.id.icon1);
        TextView tvName = (TextView) view.findViewById(android.R.id.title);
        TextView tvDistance = (TextView) view.findViewById(R.id.tv_distance);
        TextView tvDescription = (TextView) view.findViewById(R.id.tv_description);
        LinearLayout llCategories = (LinearLayout) view.findViewById(R.id.categories);

        btnDrive.setOnClickListener(this);
        getView().findViewById(R.id.back).setOnClickListener(this);
        getView().findViewById(R.id.start).setOnClickListener(this);

        TypefaceUtils.setTypeface(activity, tvTitle, Typeface.BOLD);
        TypefaceUtils.setTypeface(activity, tvName, Typeface.BOLD);
        TypefaceUtils.setTypeface(activity, tvDistance, Typeface.ITALIC);
        TypefaceUtils.setTypeface(activity, tvDescription, Typeface.BOLD_ITALIC);

        Locale locale = Locale.getDefault();
        // Capitalizes only the first letter of the device language's display name, e.g. "français"
        // becomes "Français"; the rest is kept unchanged.
        tvTitle.setText(
            locale.getDisplayLanguage().substring(0,1).toUpperCase() +
            locale.getDisplayLanguage().substring(1)
        );
        // Only French has its own banner; English and every other language use the English banner.
        if (locale.getLanguage().equals("fr")) {
            ivIcon.setImageResource(R.drawable.app_banner_fr);
        }
        else if (locale.getLanguage().equals("en")) {
            ivIcon.setImageResource(R.drawable.app_banner_en);
        }
        else {
            ivIcon.setImageResource(R.drawable.app_banner_en);
        }

        if (mTrack.picture != null) {
            try {
                Ion.with(ivPicture)
                    .placeholder(R.drawable.placeholder_96dp)
                    .error(R.drawable.placeholder_96dp)
                    .load(String.format("file://%s", mTrack.picture));
            }
            catch(Exception e) {
                LogUtils.LOGE(TAG, "error occurred loading track picture", e);
            }
        }
        else {
            ivPicture.setImageResource(R.drawable.placeholder_96dp);
        }

        // A null or empty name falls back to the default string; otherwise only the first letter
        // is uppercased, e.g. "col du lac" becomes "Col du lac".
        tvName.setText(
            Strings.isNullOrEmpty(mTrack.name) ? getString(R.string.track_name_default) : mTrack.name.substring(0, 1).toUpperCase() + mTrack.name.substring(1)
        );
        // The distance row is made visible only for a positive distance; for zero or less its
        // visibility is left as the layout sets it.
        if (mTrack.distance > 0.0F) {
            tvDistance.setText(getString(R.string.track_distance, mTrack.distance));
            tvDistance.setVisibility(View.VISIBLE);
        }
        // Icons are added in a fixed order (pedestrian, bicycle, horse, car) whatever the list
        // order; other category strings add no icon, yet the row is still shown whenever the list
        // is non-empty.
        if (mTrack.categories != null && mTrack.categories.size() > 0) {
            if (mTrack.categories.contains("pedestrian")) {
                addCategoryPicture(llCategories, R.drawable.pedestrian);
            }
            if (mTrack.categories.contains("cyclist")) {
                addCategoryPicture(llCategories, R.drawable.bicycle);
            }
            if (mTrack.categories.contains("equestrian")) {
                addCategoryPicture(llCategories, R.drawable.horse);
            }
            if (mTrack.categories.contains("car")) {
                addCategoryPicture(llCategories, R.drawable.car);
            }
            llCategories.setVisibility(View.VISIBLE);
        }
        tvDescription.setText(mTrack.description);
        // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
        // description clickable.
        Linkify.addLinks(tvDescription, Linkify.ALL);

        // The drive button appears only when there is a start point, the same condition onClick
        // checks before launching navigation.
        if (mTrack.start != null) {
            btnDrive.setVisibility(View.VISIBLE);
        }

        if (!mCanReturn) {
            getView().findViewById(R.id.back).setVisibility(View.GONE);
        }
    }

    /**
     * Inflates item_icon with the container as layout parent but without attaching, so it gets
     * LinearLayout params, then appends it; each call adds one icon at the end.
     */
    private void addCategoryPicture(ViewGroup vg, int picture) {
        LayoutInflater inf = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageView iv = (ImageView)inf.inflate(R.layout.item_icon, vg, false);
        iv.setImageResource(picture);
        vg.addView(iv);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView and onViewCreated, so both fields are set before any
        // view is filled.
        mTrack = getArguments().getParcelable("track");
        mCanReturn = getArguments().getBoolean("can_return", true);
    }

    private void deleteData() {
        deleteData(null);
    }

    /**
     * Deletes the external tmp directory, then either one locale's data subdirectory or, for a
     * null or empty locale, the whole data directory; afterwards it resets help hints when user
     * actions are limited and resets DataUtils state.
     */
    private void deleteData(String locale) {
        FileUtils.delete(FileUtils.buildExternalDirectoryPath("tmp"));
        if (!Strings.isNullOrEmpty(locale)) {
            FileUtils.delete(FileUtils.buildExternalDirectoryPath("data", locale));
        }
        else {
            FileUtils.delete(FileUtils.buildExternalDirectoryPath("data"));
        }
        if (PrefUtils.areUserActionsLimited(getActivity())) {
            PrefUtils.resetHelps(getActivity());
        }
        DataUtils.reset(getActivity());
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Result 2 resets data, stops CheckService and finishes the hosting activity, returning
        // before the fragment swap below. Result 3 resets and also wipes all stored data, since
        // deleteData() passes no locale.
        if (result == 2) {
            DataUtils.reset(getActivity());
            Activity activity = getActivity();
            Intent intent = new Intent(activity, CheckService.class);
            activity.stopService(intent);
            activity.finish();
            return;
        }
        if (result == 3) {
            DataUtils.reset(getActivity());
            deleteData();
        }
        // Every result other than 2, including 3, replaces this fragment with a new TracksFragment
        // without adding a back-stack entry.
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.main_content, new TracksFragment())
            .commit();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.back:
                // Sends a back key ACTION_UP event to the activity, so the back control acts like
                // releasing the hardware back key.
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            break;
            case R.id.start:
                if (mTrack != null) {
                    // Pushes WarningFragment with slide-up enter and slide-down pop animations;
                    // addToBackStack lets back return to this summary.
                    getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fragment_slide_up, R.anim.fragment_slide_up_out, R.anim.fragment_slide_down, R.anim.fragment_slide_down_out)
                        .replace(R.id.main_content, WarningFragment.newInstance(mTrack))
                        .addToBackStack(null)
                        .commit();
                }
            break;
            case R.id.btn_drive:
                if (mTrack.start != null) {
                    // Locale.US keeps a dot as decimal separator, e.g. start 45.5, 6.25 and name
                    // Lac give "geo:0,0?q=45.500000,6.250000(Lac)". The generic geo intent is
                    // tested first; if some app handles it, Google Maps navigation is used when
                    // installed, otherwise the geo intent is launched.
                    Uri navigationUri = Uri.parse(String.format(Locale.US, "geo:0,0?q=%f,%f(%s)", mTrack.start.latitude, mTrack.start.longitude, mTrack.name));
                    Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
                    if (navigationIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        Uri gmmIntentUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", mTrack.start.latitude, mTrack.start.longitude));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(mapIntent);
                        }
                        else {
                            startActivity(navigationIntent);
                        }
                    } else {
                        // No app resolves the geo intent, so a short toast is shown instead.
                        Toast.makeText(getActivity(), R.string.no_navigation, Toast.LENGTH_SHORT).show();
                    }
                }
            break;
        }
    }
}
