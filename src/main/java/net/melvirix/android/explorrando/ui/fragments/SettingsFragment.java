/*
 * Shows four settings rows in a ListView. Two check rows are tied to preference keys for launch at
 * boot and for limited user actions. Two action rows erase the track data or download all data
 * again. The fragment listens for shared-preference changes from onViewCreated until it detaches;
 * each change refreshes the subtitle of the matching check row and starts or stops CheckService
 * when the limit setting changes. Row clicks are passed to each Preference through onItemClick,
 * and the action rows finish the hosting activity with result code 2 or 3.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.PreferenceArrayAdapter;
import net.melvirix.android.explorrando.service.CheckService;
import net.melvirix.android.explorrando.ui.widget.CheckPreference;
import net.melvirix.android.explorrando.ui.widget.Preference;
import net.melvirix.android.explorrando.util.DialogUtils;
import net.melvirix.android.explorrando.util.LogUtils;
import net.melvirix.android.explorrando.util.PrefUtils;

public class SettingsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener, ListView.OnItemClickListener {

    public static final String TAG = LogUtils.makeLogTag(SettingsFragment.class);

    private ListView mListView;
    private PreferenceArrayAdapter mAdapter;
    private ArrayList<Preference> mPreferences;
    private CheckPreference launchAtBoot;
    private CheckPreference limitUserActions;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, null);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView)getActivity().findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        getView().findViewById(R.id.action_bar_close).setOnClickListener(this);
        mPreferences = new ArrayList<>();
        final Activity activity = getActivity();
        // Registered here and unregistered in both onDetach and onDestroy. The listener uses
        // getActivity() and the two check rows.
        PrefUtils.registerOnSharedPreferenceChangeListener(activity, this);

        launchAtBoot = new CheckPreference(activity);
        launchAtBoot.setTitle(R.string.pref_launch_at_boot);
        // The subtitles show the stored values at the moment the rows are built. Later changes are
        // picked up by onSharedPreferenceChanged.
        launchAtBoot.setSubtitle(PrefUtils.isLaunchAtBootEnabled(activity) ? R.string.pref_launch_at_boot_yes : R.string.pref_launch_at_boot_no);
        // These keys must match the ones tested in onSharedPreferenceChanged; otherwise the
        // subtitle refresh and the CheckService start/stop no longer happen.
        launchAtBoot.setPreferenceKey("pref_launch_at_boot");

        limitUserActions = new CheckPreference(activity);
        limitUserActions.setTitle(R.string.pref_limit_user_actions);
        limitUserActions.setSubtitle(PrefUtils.areUserActionsLimited(activity) ? R.string.pref_limit_user_actions_yes : R.string.pref_limit_user_actions_no);
        limitUserActions.setPreferenceKey("pref_limit_user_actions");

        Preference eraseTrackData = new Preference(getActivity());
        eraseTrackData.setTitle(R.string.pref_erase_track_data);
        eraseTrackData.setSubtitle(R.string.pref_erase_track_data_description);
        eraseTrackData.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When user actions are limited, the help prompts are reset before the track is
                // cleared.
                if(PrefUtils.areUserActionsLimited(activity)) {
                    PrefUtils.resetHelps(activity);
                }
                DataUtils.setTrack(activity, null);
                Intent serviceIntent = new Intent(activity, CheckService.class);
                // Clearing the track, stopping CheckService and setting result code 2 all happen
                // before the hosting activity finishes.
                activity.stopService(serviceIntent);
                activity.setResult(2);
                activity.finish();
            }
        });

        Preference redownloadData = new Preference(getActivity());
        redownloadData.setTitle(R.string.pref_redownload_data);
        redownloadData.setSubtitle(R.string.pref_redownload_data_description);
        redownloadData.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The data reset runs only inside the dialog listener, so nothing changes until
                // the user answers the confirmation.
                DialogUtils.createConfirmationDialog(
                    getActivity(),
                    R.string.pref_redownload_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                            if(PrefUtils.areUserActionsLimited(activity)) {
                                PrefUtils.resetHelps(activity);
                            }
                            // Clears the data URL and resets the stored data, then finishes with
                            // result code 3. The caller can tell this re-download apart from an
                            // erase, which returns code 2.
                            DataUtils.setDataUrl(activity, null);
                            DataUtils.reset(activity);
                            activity.setResult(3);
                            activity.finish();
                        }
                    }
                ).show();

            }
        });

        mPreferences.add(launchAtBoot);
        mPreferences.add(limitUserActions);
        mPreferences.add(eraseTrackData);
        mPreferences.add(redownloadData);
        mAdapter = new PreferenceArrayAdapter(activity, mPreferences);
        mListView.setAdapter(mAdapter);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two check-row keys are handled. Any other key, or a null key, matches neither
        // branch and does nothing.
        if("pref_launch_at_boot".equals(key)) {
            launchAtBoot.setSubtitle(PrefUtils.isLaunchAtBootEnabled(getActivity()) ? R.string.pref_launch_at_boot_yes : R.string.pref_launch_at_boot_no);
        }
        else if("pref_limit_user_actions".equals(key)) {
            boolean actionsRestricted = PrefUtils.areUserActionsLimited(getActivity());
            limitUserActions.setSubtitle(actionsRestricted ? R.string.pref_limit_user_actions_yes : R.string.pref_limit_user_actions_no);

            Intent serviceIntent = new Intent(getActivity(), CheckService.class);
            // The service follows the setting: turning the limit on starts CheckService, and
            // turning it off stops it.
            if(actionsRestricted) {
                getActivity().startService(serviceIntent);
            }
            else {
                getActivity().stopService(serviceIntent);
            }

        }
    }


    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Each row handles its own click, so the action rows run the listeners attached in
        // onViewCreated.
        Preference pref = mAdapter.getItem(position);
        pref.handleClick(view);
    }


    @Override
    public void onClick(final View view) {
        if(view.getId() == R.id.action_bar_close) {
            // Sends a synthetic Back-key release to the activity instead of closing this fragment
            // directly.
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }


    @Override
    public void onDetach()
    {
        // Stops the preference callbacks once the fragment leaves its activity, because they call
        // getActivity() and update the rows.
        PrefUtils.unregisterOnSharedPreferenceChangeListener(getActivity(), this);
        super.onDetach();
    }


    @Override
    public void onDestroy()
    {
        PrefUtils.unregisterOnSharedPreferenceChangeListener(getActivity(), this);
        super.onDestroy();
    }
}
