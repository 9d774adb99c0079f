/*
 * Shows the tracks that DataUtils has stored, filtered to the device language, and keeps their
 * downloadable content in step with a remote JSON catalogue. reload and reloadTracks build the
 * list after checking storage permission and Google Play services. synchronize fetches the
 * catalogue asynchronously with Ion, then hands syncTracks and syncTrack to a single-thread
 * executor. That executor downloads each resource into a per-track folder under dataFolder and
 * replaces each URL with a local path. The background task and the UI callbacks share the progress
 * dialog, the file counters and the downloading task, and checkTask polls that task for
 * cancellation between steps.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapsInitializer;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.ConnectionClosedException;
import com.koushikdutta.async.http.ConnectionFailedException;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.Information;
import net.melvirix.android.explorrando.content.Photosphere;
import net.melvirix.android.explorrando.content.PhotosphereZone;
import net.melvirix.android.explorrando.content.Picture;
import net.melvirix.android.explorrando.content.Point;
import net.melvirix.android.explorrando.content.Track;
import net.melvirix.android.explorrando.content.TrackArrayAdapter;
import net.melvirix.android.explorrando.service.CheckService;
import net.melvirix.android.explorrando.ui.SettingsActivity;
import net.melvirix.android.explorrando.ui.fab.FloatingActionsMenu;
import net.melvirix.android.explorrando.util.DialogUtils;
import net.melvirix.android.explorrando.util.FileUtils;
import net.melvirix.android.explorrando.util.HelpUtils;
import net.melvirix.android.explorrando.util.PrefUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;
import net.melvirix.android.explorrando.util.ZipUtils;
import net.melvirix.android.showcaseview.OnShowcaseEventListener;
import net.melvirix.android.showcaseview.ShowcaseView;
import net.melvirix.android.showcaseview.targets.Target;
import net.melvirix.android.showcaseview.targets.ViewTarget;

import static net.melvirix.android.explorrando.util.LogUtils.LOGE;
import static net.melvirix.android.explorrando.util.LogUtils.LOGI;
import static net.melvirix.android.explorrando.util.LogUtils.makeLogTag;

/**
 * Listens to its own buttons by view id, to the floating menu's expand and collapse events, and to
 * the two-step help showcase, so all of these user events meet in one object.
 */
public class TracksFragment extends BaseListFragment implements
        View.OnClickListener,
        FloatingActionsMenu.OnFloatingActionsMenuUpdateListener,
        OnShowcaseEventListener {

    public static final String TAG = makeLogTag(TracksFragment.class);

    /**
     * Created on the main thread, so runnables posted to it, such as updateProgress, run on that
     * thread. Its pending callbacks are dropped on detach and on destroy.
     */
    private Handler mHandler = null;
    /**
     * Tracks shown in the list after filtering. Null means DataUtils returned no stored list,
     * which reloadTracks treats as a first run that needs either a sync or the QR code screen.
     */
    private ArrayList<Track> mTracks = null;
    private TrackArrayAdapter mAdapter = null;
    private TextView tvLocale;
    private ImageView ivLocale;
    private ShowcaseView showCase;
    private FloatingActionsMenu menu;
    private View menuBackground;
    /**
     * Root of all downloaded content. Each track gets a subfolder named after its id, and every
     * deletion of a single resource checks isWithin against this folder first.
     */
    private File dataFolder = null;
    /**
     * A single worker thread, so track syncs queue up and run one after another, never in
     * parallel.
     */
    private ExecutorService mExecutor = null;
    /**
     * Task running the current sync. checkTask treats null or cancelled as a request to stop, and
     * resetDownload sets it back to null.
     */
    private FutureTask downloading = null;
    /**
     * Ion future of the file being written right now, kept so that resetDownload can cancel a
     * transfer halfway through.
     */
    private Future<File> currentDownload = null;
    /**
     * Track last picked in the list. Dialog callbacks read it after the user answers, and
     * syncTracks clears it once a sync has completed.
     */
    private Track currentTrack = null;
    /**
     * Written by the executor thread and read by updateProgress on the UI thread to show how far
     * the current track has got, in files.
     */
    private int downloadedFiles = 0;
    private int totalFiles = 0;
    /**
     * Byte counts of the file in progress, as reported by Ion's progress callback. updateProgress
     * reads them.
     */
    private long currentDownloadProgress = 0;
    private long currentDownloadTotal = 0;
    /**
     * Only one progress dialog is kept at a time. Every code path that shows a new one dismisses
     * the previous one first.
     */
    private ProgressDialog mProgressDialog;

    public static TracksFragment newInstance() {
        return new TracksFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        // Prefers external storage and falls back to an app-internal data folder when
        // isSdCardAvailable reports no card. Every track folder is created under the folder chosen
        // here.
        dataFolder = new File(FileUtils.buildExternalDirectoryPath("data"));
        if (!FileUtils.isSdCardAvailable()) {
            dataFolder = new File(FileUtils.buildInternalDirectoryPath(getActivity(), "data"));
        }
    }

    /**
     * Wraps the list view built by BaseListFragment inside content_frame of fragment_track_list,
     * so the locale bar and the floating menu sit around it. The wrapper, not the bare list,
     * becomes the fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.fragment_track_list, null);
        ViewGroup cont = (ViewGroup) parent.findViewById(R.id.content_frame);
        cont.addView(v);
        return parent;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Items keep focus so their inner buttons, wired to mButtonListener, can receive clicks.
        // The default divider is removed and replaced by a blank gap of medium_margin height.
        final ListView lv = getListView();
        lv.setItemsCanFocus(true);
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        lv.setDivider(null);
        lv.setDividerHeight((int) getResources().getDimension(R.dimen.medium_margin));

        tvLocale = (TextView) getView().findViewById(R.id.tv_locale);
        ivLocale = (ImageView) getView().findViewById(R.id.iv_locale);
        menu = (FloatingActionsMenu) getView().findViewById(R.id.control_panel);
        menuBackground = getView().findViewById(R.id.menu_bg);

        TypefaceUtils.setTypeface(getActivity(), tvLocale, Typeface.BOLD);
        // The locale button is looked up inside the floating menu and the other buttons in the
        // whole view. All of them, plus the locale label and the overlay, are routed to onClick by
        // id.
        menu.findViewById(R.id.btn_locale).setOnClickListener(this);
        getView().findViewById(R.id.btn_help).setOnClickListener(this);
        getView().findViewById(R.id.btn_sync).setOnClickListener(this);
        getView().findViewById(R.id.btn_settings).setOnClickListener(this);
        getView().findViewById(R.id.btn_about).setOnClickListener(this);
        tvLocale.setOnClickListener(this);
        menuBackground.setOnClickListener(this);
        menu.setOnFloatingActionsMenuUpdateListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh handler and executor are created every time the activity is created; onDestroy
        // shuts the executor down.
        mHandler = new Handler();
        mExecutor = Executors.newSingleThreadExecutor();
        // Runs after onViewCreated, so tvLocale and ivLocale are already bound when reload writes
        // the language name and flag.
        reload();
    }

    @Override
    public void onDetach() {
        // Drops queued progress updates so that none of them reach for getActivity after the
        // fragment has left its activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        // shutdown stops new tasks from being accepted but does not interrupt a sync that is
        // already running or queued.
        mExecutor.shutdown();
        super.onDestroy();
    }

    private void setupTrackEmptyScreen() {
        setEmptyImageView(R.drawable.ic_marker);
        setEmptyScreenText(R.string.empty_track_screen);
    }

    @Override
    protected void initEmptyScreen() {
        super.initEmptyScreen();
        setupTrackEmptyScreen();
        TypefaceUtils.setTypeface(getActivity(), (TextView) getView().findViewById(R.id.tv_empty_screen), Typeface.BOLD_ITALIC);
    }

    /**
     * Removes every track folder at once, forgets the stored track list through DataUtils.reset
     * and, when PrefUtils reports limited user actions, re-arms the help screens so they show
     * again.
     */
    private void deleteData() {
        FileUtils.delete(dataFolder);

        // re-display the help screen if needed
        if (PrefUtils.areUserActionsLimited(getActivity())) {
            PrefUtils.resetHelps(getActivity());
        }

        DataUtils.reset(getActivity());
    }

    /**
     * Unloads the track if it is the one selected in DataUtils, then deletes its folder while an
     * indeterminate, non-cancellable dialog is up. The deletion runs on the calling thread, which
     * is the executor when called from syncTracks and the UI thread when called from the delete
     * prompt; the dialog is shown and dismissed through runOnUiThread.
     */
    private void deleteTrack(Track track) {
        // if current track is loaded, unload
        Track t = DataUtils.getTrack(getActivity());
        if (t != null && t.id == track.id) {
            DataUtils.setTrack(getActivity(), null);
        }

        // delete data
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                mProgressDialog = DialogUtils
                        .createHorizontalProgressDialog(getActivity(), R.string.delete_data_progress, null);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressNumberFormat(null);
                mProgressDialog.show();
            }
        });
        // The folder is dataFolder joined with the track id, the same layout downloadTrackResource
        // writes to; for example, track 12 lives in data/12.
        FileUtils.delete(new File(dataFolder, String.valueOf(track.id)));
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            }
        });
    }

    /**
     * Hides the list and installs an empty adapter, so no old data stays on screen while
     * deleteData wipes the folder and the stored list.
     */
    private void unload() {

        setListShown(false);
        mAdapter = new TrackArrayAdapter(getActivity(), R.layout.track_list_item, new ArrayList<Track>(), mItemListener, mButtonListener);
        setListAdapter(mAdapter);
    }

    private void reload() {

        Locale locale = Locale.getDefault();
        // Capitalises only the first letter of the display language; for example, a display name
        // of français becomes Français. The name is given in the device's own language.
        String currentLocale = locale.getDisplayLanguage().substring(0, 1).toUpperCase() + locale.getDisplayLanguage().substring(1);
        tvLocale.setText(currentLocale);

        // Only French gets its own flag. English and every other language fall back to the English
        // flag, the same fallback reloadTracks uses for filtering.
        int flagId = R.drawable.flag_en;
        if (locale.getLanguage().equals("fr")) {
            flagId = R.drawable.flag_fr;

        } else if (locale.getLanguage().equals("en")) {
            flagId = R.drawable.flag_en;

        }
        ivLocale.setImageResource(flagId);

        reloadTracks();

    }

    /**
     * Builds mTracks and decides what to show next. The checks run in this order: storage
     * permission, then Play services, then whether a track list exists at all. With a list, the
     * adapter is rebuilt, an automatic sync with confirmation starts when online and the last
     * attempt is at least a minute old, and the help tour is offered once.
     */
    private void reloadTracks() {
        Exception exception = null;
        try {
            setListShown(false);

            // Any language other than French is matched against English tracks; for example, a
            // German device lists the tracks whose locale is en.
            String locale = "en";
            if (Locale.getDefault().getLanguage().equals("fr")) {
                locale = "fr";
            }

            List<Track> tracks = DataUtils.getTracks(getActivity());
            mTracks = null;
            if (tracks != null) {
                mTracks = new ArrayList<>();
                for (Track t : tracks) {
                    // A track is listed only when it is enabled, published and in the chosen
                    // locale. A stored list with no match gives an empty but non-null mTracks,
                    // which leads to the empty screen rather than to a sync.
                    if (t.enabled && t.published && locale.equals(t.locale)) {
                        mTracks.add(t);
                    }
                }
            }
        } catch (Exception e) {
            // If getTracks throws, mTracks keeps its previous value, because the reset to null
            // comes after that call. The recorded exception is reported only when the list branch
            // below is reached.
            exception = e;
            LOGE(TAG, "error occurred getting tracks list", e);
        }

        // Without storage permission nothing more happens here. onRequestPermissionsResult calls
        // reload again once permission is granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();

        } else {
            final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext());
            if (code != ConnectionResult.SUCCESS) {
                // Play services must be usable before MapsInitializer runs. When they are not, the
                // platform error dialog is shown with request code 1 and the list stays hidden.
                Dialog dlg =
                        GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, 1);
                dlg.show();

            } else {
                MapsInitializer.initialize(getActivity());
                if (mTracks == null) {
                    // A data URL without a stored list means no sync has completed yet, so content
                    // is fetched at once without asking for confirmation.
                    if (DataUtils.getDataUrl(getActivity()) != null) {
                        synchronize(false);

                    } else {
                        // Posted with zero delay rather than committed inline, so the fragment
                        // replacement runs after the current lifecycle call has returned.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getFragmentManager().beginTransaction().replace(R.id.main_content, new QRCodeFragment()).commit();
                            }
                        }, 0);
                    }

                } else {
                    int count = 0;
                    if (mTracks != null) {
                        count = mTracks.size();
                    }

                    try {
                        setListShown(true);
                    } catch (Exception e) {
                        exception = e;
                        LOGE(TAG, "error occurred displaying list", e);
                    }

                    if (count <= 0) {
                        setEmptyScreenVisible(true);
                    } else {
                        setEmptyScreenVisible(false);
                    }

                    refreshList();

                    if (exception != null) {
                        // An error recorded earlier, while reading the tracks or while showing the
                        // list, is reported here with -1 as the message id, as displayUnknownError
                        // also does.
                        DialogUtils.createErrorDialog(getActivity(), -1, null).show();
                    }

                    long currentTime = System.currentTimeMillis();
                    long lastSyncTime = DataUtils.getLastSyncAttemptedTime(getActivity());

                    // Limits automatic syncs to roughly one attempt per minute, since synchronize
                    // stamps the attempt time before anything else. Example: a last attempt at
                    // 100000 ms with a current time of 150000 ms gives a threshold of 90000;
                    // 100000 is greater, so no sync starts.
                    if (isOnline() && lastSyncTime <= currentTime - 60000) {
                        synchronize(true);
                    }

                    // The tour needs at least one list item to point at. It is shown once only,
                    // because displayHelp sets this preference before anything else.
                    if (count > 0 && !PrefUtils.getBoolean(getActivity(), "pref_track_list_help_shown", false)) {
                        displayHelp();
                    }
                }
            }
        }
    }

    private void refreshList() {
        // The adapter wraps mTracks as it stands. Both listeners read the Track from the tag of
        // the clicked view.
        mAdapter = new TrackArrayAdapter(getActivity(), R.layout.track_list_item, mTracks, mItemListener, mButtonListener);
        setListAdapter(mAdapter);
    }

    /**
     * Starts the two-step tour. Step 1 is tagged 1, and onShowcaseViewDidHide then retargets the
     * same view at the locale button and tags it 2. The preference is written first, so the tour
     * is not repeated even if it is dismissed straight away.
     */
    private void displayHelp() {
        PrefUtils.setBoolean(getActivity(), "pref_track_list_help_shown", true);

        Activity activity = getActivity();
        showCase = new ShowcaseView.Builder(activity, true)
                .setContentTitle(R.string.check_list_help_title)
                .setContentText(R.string.check_list_help_text)
                .setStyle(R.style.ShowcaseTheme)
                .hideOnTouchOutside()
                .setShowcaseEventListener(this)
                .build();
        showCase.setScaleMultiplier(0.5f);
        showCase.hideButton();
        showCase.setTag(1);
        showCase.show();
    }

    @Override
    public void onClick(View v) {
        // The locale floating button also closes the help tour. Only when no tour is visible does
        // it open or close the menu.
        switch (v.getId()) {
            case R.id.btn_locale:
                if (showCase != null && showCase.isShown()) {
                    showCase.hide();

                } else {
                    if (menu != null) {
                        menu.toggle();
                    }
                }
                break;

            // menu_bg is the overlay shown while the menu is open, so a tap anywhere outside the
            // menu closes it.
            case R.id.menu_bg:
                if (menu != null) {
                    menu.collapse();
                }
                break;

            case R.id.btn_help:
                displayHelp();
                if (menu != null) {
                    menu.collapse();
                }
                break;

            case R.id.btn_sync:
                if (menu != null) {
                    menu.collapse();
                }
                // A manual sync always asks before downloading updates, because it passes true for
                // needConfirmation.
                synchronize(true);
                break;

            case R.id.btn_settings:
                if (menu != null) {
                    menu.collapse();
                }
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                // Results come back to onActivityResult with request code 1, where result codes 2
                // and 3 trigger exit or a full data wipe.
                startActivityForResult(i, 1);
                break;

            case R.id.btn_about:
                if (menu != null) {
                    menu.collapse();
                }
                HelpUtils.showAbout(getActivity());
                break;

            case R.id.tv_locale:
                // Opens the system language settings. Returning from them goes through
                // onActivityResult and reload, so a changed language filters the list again.
                Intent settings = new Intent(Settings.ACTION_LOCALE_SETTINGS);
                settings.addCategory(Intent.CATEGORY_DEFAULT);
                startActivityForResult(settings, 1);
                break;

            default:
                break;
        }
    }

    /**
     * Handles taps on a list item. A downloaded track opens its summary and adds that to the back
     * stack. A track not yet downloaded asks for confirmation, then syncs with the track flagged
     * as downloaded.
     */
    private View.OnClickListener mItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Track t = null;
            // A tap on a view with no Track tag only closes the tour, if it is showing.
            if (v.getTag() != null && v.getTag() instanceof Track) {
                t = (Track) v.getTag();
            }

            if (showCase != null && showCase.isShown()) {
                showCase.hide();
            }

            if (t != null) {
                currentTrack = t;
                if (currentTrack.downloaded) {
                    // display track synopsis
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in_back, R.animator.fade_out_back)
                            .replace(R.id.main_content, TrackSummaryFragment.newInstance(currentTrack, true))
                            .addToBackStack(null)
                            .commit();

                } else {
                    // get confirmation and download track content
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            mProgressDialog = null;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                    .setCancelable(true)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setNegativeButton(android.R.string.no, null)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The flag is set on a fresh copy of the stored list,
                                            // which synchronize then uses as storedTracks.
                                            // syncTracks downloads content only for tracks flagged
                                            // this way.
                                            List<Track> tracks = DataUtils.getTracks(getActivity());
                                            for (Track t : tracks) {
                                                if (t.id == currentTrack.id) {
                                                    t.downloaded = true;
                                                    break;
                                                }
                                            }
                                            synchronize(tracks, false);
                                        }
                                    })
                                    .setTitle(R.string.track_synchro_confirm_title);
                            builder.setMessage(getString(R.string.track_synchro_confirm_text, currentTrack.name));

                            Dialog dialog = builder.create();
                            DialogUtils.registerNewDialog(dialog);
                            dialog.show();
                        }
                    });
                }
            }
        }
    };

    /**
     * Handles the row's action button. It offers to delete the content of a downloaded track and
     * to download it otherwise; the download prompt matches the one for an item tap.
     */
    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Track t = null;
            if (v.getTag() != null && v.getTag() instanceof Track) {
                t = (Track) v.getTag();
            }

            if (t != null) {
                currentTrack = t;
                if (currentTrack.downloaded) {
                    // display prompt for track deleting and delete data if needed
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            mProgressDialog = null;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                    .setCancelable(true)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setNegativeButton(android.R.string.no, null)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The flag is cleared on both the tapped object and
                                            // the stored list, and the list is saved before the
                                            // files are removed, so the following sync does not
                                            // fetch the track's content again.
                                            currentTrack.downloaded = false;
                                            List<Track> tracks = DataUtils.getTracks(getActivity());
                                            for (Track t : tracks) {
                                                if (t.id == currentTrack.id) {
                                                    t.downloaded = false;
                                                    break;
                                                }
                                            }
                                            DataUtils.setTracks(getActivity(), tracks);
                                            deleteTrack(currentTrack);
                                            // The follow-up sync runs without confirmation. It
                                            // refreshes the catalogue and keeps every other
                                            // downloaded track up to date.
                                            synchronize(false);
                                        }
                                    })
                                    .setTitle(R.string.track_delete_confirm_title);
                            builder.setMessage(getString(R.string.track_delete_confirm_text, currentTrack.name));

                            Dialog dialog = builder.create();
                            DialogUtils.registerNewDialog(dialog);
                            dialog.show();
                        }
                    });

                } else {
                    // get confirmation and download track content
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            mProgressDialog = null;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                    .setCancelable(true)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setNegativeButton(android.R.string.no, null)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            List<Track> tracks = DataUtils.getTracks(getActivity());
                                            for (Track t : tracks) {
                                                if (t.id == currentTrack.id) {
                                                    t.downloaded = true;
                                                    break;
                                                }
                                            }
                                            synchronize(tracks, false);
                                        }
                                    })
                                    .setTitle(R.string.track_synchro_confirm_title);
                            builder.setMessage(getString(R.string.track_synchro_confirm_text, currentTrack.name));

                            Dialog dialog = builder.create();
                            DialogUtils.registerNewDialog(dialog);
                            dialog.show();
                        }
                    });
                }
            }
        }
    };

    /**
     * Called from executor tasks and from Ion callbacks, hence the switch to the UI thread.
     * Pressing the dialog button runs reload, which rebuilds the list and may start another sync.
     */
    private void displayConnectionIssueError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.createErrorDialog(getActivity(), 2131230779, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TracksFragment.this.reload();
                    }
                }).show();
            }
        });
    }

    /**
     * Same pattern as displayConnectionIssueError, for a download failure that was not classed as
     * a connection problem.
     */
    private void displayUpdateIssueError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.createErrorDialog(getActivity(), 2131230780, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TracksFragment.this.reload();
                    }
                }).show();
            }
        });
    }

    /**
     * Used when the catalogue cannot be parsed and for any failure that matches neither the
     * connection nor the download case.
     */
    private void displayUnknownError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.createErrorDialog(getActivity(), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TracksFragment.this.reload();
                    }
                }).show();
            }
        });
    }

    /**
     * Request code 0 is the one onRequestPermissionsResult matches. When the system says a
     * rationale is due, the request waits until the user presses the Snackbar action, which stays
     * up indefinitely.
     */
    private void requestStoragePermission() {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(getView(), R.string.storage_access_required,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            }).show();

        } else {
            // Storage permission has not been granted yet. Request it directly.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is the storage request. A denial asks again, through the rationale, only
        // while the user has not chosen never to be asked again.
        if (requestCode != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Check if the only required permission has been granted
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Storage permission has been granted
            LOGI(TAG, "WRITE EXTERNAL STORAGE permission has now been granted.");

            // Once permission is granted, reload runs reloadTracks again, which now gets past the
            // permission check.
            Snackbar.make(getView(), R.string.storage_access_granted,
                    Snackbar.LENGTH_SHORT).show();

            // eventually, refresh list
            reload();

        } else {
            LOGI(TAG, "WRITE EXTERNAL STORAGE permission was NOT granted.");

            Snackbar.make(getView(), R.string.storage_access_denied,
                    Snackbar.LENGTH_SHORT).show();

            // ask for the storage permission again
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestStoragePermission();
            }
        }
    }

    /**
     * True when there is an active network that is connected or connecting. No active network
     * gives false.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Clears the loaded track whatever the result. Result 2 stops CheckService and closes the
     * activity. Result 3 empties the list and deletes all data before reloading. Any other result,
     * including a return from the language settings, only reloads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DataUtils.setTrack(getActivity(), null);
        if (resultCode == 2) {
            // destroy service and exit
            Activity activity = getActivity();
            Intent i = new Intent(activity, CheckService.class);
            activity.stopService(i);
            activity.finish();

        } else {
            if (resultCode == 3) {
                unload();
                deleteData();
            }
            reload();
        }
    }

    @Override
    public void onMenuExpanded() {
        // Closes the tour first so it does not stay above the opened menu, then shows the overlay
        // that catches taps outside the menu.
        if (showCase != null && showCase.isShown()) {
            showCase.hide();
        }
        menuBackground.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMenuCollapsed() {
        menuBackground.setVisibility(View.GONE);
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        // Only the end of step 1 leads to step 2. Hiding step 2, tagged 2, ends the tour.
        if (showCase.getTag().equals(1)) {
            Target target = new ViewTarget(menu.findViewById(R.id.btn_locale));
            showCase.setTarget(target);
            showCase.setContentTitle(getString(R.string.check_locale_help_title));
            showCase.setContentText(getString(R.string.check_locale_help_text));
            showCase.setTag(2);
            showCase.show();
        }
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }

    /**
     * Syncs against the tracks currently stored by DataUtils.
     */
    public void synchronize(boolean needConfirmation) {
        synchronize(null, needConfirmation);
    }

    /**
     * Fetches the catalogue from the stored data URL and reconciles it with currentTracks, or with
     * the stored list when that is null. With needConfirmation it counts the changes and asks
     * before downloading; without it, it queues the download at once. The attempt time is stamped
     * first, which throttles the automatic sync in reloadTracks.
     */
    public void synchronize(final List<Track> currentTracks, final boolean needConfirmation) {
        DataUtils.markSyncAttemptedNow(getActivity());

        // displaying progress dialog
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // clean-up progress dialog if needed
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // display new progress dialog
                mProgressDialog = DialogUtils.createSpinnerProgressDialog(getActivity(), R.string.synchronization, new DialogInterface.OnCancelListener() {
                    // Cancelling the spinner cancels any running sync task and file transfer, then
                    // rebuilds the list.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            resetDownload();
                            reload();

                        } catch (Exception e) {
                            LOGE(TAG, "error occurred canceling download", e);
                        }
                    }
                });
                mProgressDialog.show();
            }
        });

        List<Track> list = currentTracks;
        if (list == null) {
            // No list passed and none stored, so an empty list is used: everything in the
            // catalogue then counts as new.
            list = DataUtils.getTracks(getActivity());
        }
        if (list == null) {
            list = new ArrayList<>();
        }

        // A shallow copy, so later changes to the source list's membership do not alter what the
        // sync compares against.
        final List<Track> storedTracks = new ArrayList<>(list);

        final String url = DataUtils.getDataUrl(getActivity());
        Ion.with(getActivity())
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(final Exception e, final String json) {
                        if (e != null) {
                            // A failed fetch also cancels any earlier sync task and removes the
                            // spinner before the error dialog appears.
                            resetDownload();

                            LOGE(TAG, "error occurred syncing data", e);
                            // UnknownHostException and SocketException are both IOExceptions, so
                            // any I/O failure of the fetch shows the connection error dialog.
                            if (e instanceof TimeoutException
                                    || e instanceof UnknownHostException
                                    || e instanceof SocketException
                                    || e instanceof ConnectionClosedException
                                    || e instanceof ConnectionFailedException
                                    || e instanceof IOException) {

                                // display connection error and reload
                                displayConnectionIssueError();

                            } else {

                                // display error and reload
                                displayUnknownError();
                            }

                        } else {
                            if (needConfirmation) {
                                List<Track> downloadedTracks = null;
                                try {
                                    // A parse failure shows the error dialog and then also reaches
                                    // the null branch below, which dismisses the dialog and
                                    // reloads.
                                    downloadedTracks = DataUtils.parseTracks(json);
                                } catch (Exception parseError) {
                                    resetDownload();
                                    displayUnknownError();
                                }

                                if (downloadedTracks == null) {
                                    // track list is not valid here
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mProgressDialog != null) {
                                                mProgressDialog.dismiss();
                                            }
                                            mProgressDialog = null;
                                        }
                                    });

                                    reload();

                                } else {
                                    final List<Track> tracks = downloadedTracks;

                                    // create index
                                    HashMap<Long, Track> downloaded = new HashMap<>();
                                    // Catalogue tracks indexed by id. Matched entries are removed
                                    // while the stored tracks are checked, so the entries left
                                    // afterwards are the tracks that are new to the device.
                                    for (int i = 0; i < tracks.size(); i++) {
                                        Track t = tracks.get(i);
                                        downloaded.put(t.id, t);
                                    }
                                    // check updates
                                    List<Track> downloads = new ArrayList<>();
                                    for (Track t : storedTracks) {
                                        Track d = downloaded.get(t.id);
                                        downloaded.remove(t.id);

                                        // Each stored track missing from the catalogue counts as
                                        // one change, and so does each whose updatedAt differs.
                                        // Example: stored ids 1 and 2 against catalogue ids 2,
                                        // with a new updatedAt, and 3 give 1 removed, 2 changed
                                        // and 3 added, so three updates.
                                        if (d == null) {
                                            downloads.add(t);
                                        } else if (t.updatedAt != d.updatedAt) {
                                            downloads.add(d);
                                        }
                                    }

                                    // add new tracks to synchronized tracks
                                    downloads.addAll(downloaded.values());
                                    // The count only sets the confirmation message. The sync that
                                    // follows works from the full parsed catalogue, not from this
                                    // list.
                                    final int updates = downloads.size();

                                    // With no changes, the spinner is closed and the list
                                    // refreshed without asking the user anything.
                                    if (updates == 0) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mProgressDialog != null) {
                                                    mProgressDialog.dismiss();
                                                }
                                                mProgressDialog = null;
                                            }
                                        });

                                        reload();
                                    } else {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mProgressDialog != null) {
                                                    mProgressDialog.dismiss();
                                                }
                                                mProgressDialog = null;

                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                                        .setCancelable(true)
                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                        .setNegativeButton(android.R.string.no, null)
                                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // On confirmation, the parsed catalogue is synced on
                                                                // the executor. The task is stored in downloading so
                                                                // that checkTask and resetDownload can see it.
                                                                downloading = new FutureTask<>(new Callable() {
                                                                    @Override
                                                                    public Object call() throws Exception {
                                                                        try {
                                                                            syncTracks(storedTracks, tracks);

                                                                        } catch (InterruptedException e) {
                                                                            // InterruptedException comes from checkTask after a
                                                                            // cancel, which has already reset the download, so
                                                                            // it is only logged.
                                                                            LOGE(TAG, "error: interruption", e);

                                                                        } catch (DownloadConnectionException e) {
                                                                            // DownloadConnectionException is caught before
                                                                            // DownloadException because it is a subclass of it;
                                                                            // in the other order the compiler would reject the
                                                                            // second catch as unreachable.
                                                                            resetDownload();
                                                                            displayConnectionIssueError();

                                                                        } catch (DownloadException e) {
                                                                            resetDownload();
                                                                            displayUpdateIssueError();

                                                                        } catch (Exception e) {
                                                                            resetDownload();
                                                                            displayUnknownError();
                                                                        }
                                                                        return null;
                                                                    }
                                                                });
                                                                mExecutor.execute(downloading);
                                                            }
                                                        })
                                                        .setTitle(R.string.synchronization);
                                                builder.setMessage(getString(R.string.download_updates, updates));

                                                Dialog dialog = builder.create();
                                                DialogUtils.registerNewDialog(dialog);
                                                dialog.show();
                                            }
                                        });
                                    }
                                }

                            } else {
                                // schedule sync tracks task from json
                                downloading = new FutureTask<>(new Callable() {
                                    @Override
                                    public Object call() throws Exception {
                                        try {
                                            // Here the catalogue is parsed on the executor, so a
                                            // malformed catalogue lands in the generic catch and
                                            // shows the unknown error dialog.
                                            syncTracks(storedTracks, DataUtils.parseTracks(json));

                                        } catch (InterruptedException e) {
                                            LOGE(TAG, "error: interruption", e);

                                        } catch (DownloadConnectionException e) {
                                            resetDownload();
                                            displayConnectionIssueError();

                                        } catch (DownloadException e) {
                                            resetDownload();
                                            displayUpdateIssueError();

                                        } catch (Exception e) {
                                            resetDownload();
                                            displayUnknownError();
                                        }
                                        return null;
                                    }
                                });
                                mExecutor.execute(downloading);
                            }
                        }
                    }
                });
    }

    /**
     * delete all removed track data and download new tracks data if needed
     *
     * @param storedTracks
     * @param updatedTracks
     * @throws Exception
     */
    private void syncTracks(final List<Track> storedTracks, List<Track> updatedTracks) throws Exception {
        // creating progress dialog
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // clean-up progress dialog if needed
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // display new progress dialog
                mProgressDialog = DialogUtils.createHorizontalProgressDialog(getActivity(), R.string.downloading_content, new DialogInterface.OnCancelListener() {
                    // Cancelling this dialog stops the sync at the next checkTask call and cancels
                    // the transfer in progress.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            resetDownload();
                            reload();

                        } catch (Exception e) {
                            LOGE(TAG, "error occurred canceling download", e);
                        }
                    }
                });
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressNumberFormat(null);
                mProgressDialog.show();
            }
        });

        // The catalogue is indexed by id, so each downloaded stored track finds its new version
        // without scanning the list.
        HashMap<Long, Track> index = new HashMap<>();
        for (int i = 0; i < updatedTracks.size(); i++) {
            Track t = updatedTracks.get(i);
            index.put(t.id, t);
        }

        // sync all track content
        List<Track> toBeUpdated = new ArrayList<>();
        // getting already downloaded data
        if (storedTracks != null) {
            // Only tracks the user has downloaded are synced. A null stored list leaves nothing to
            // sync, and only the catalogue is saved.
            for (Track t : storedTracks) {
                if (t.downloaded) {
                    toBeUpdated.add(t);
                }
            }
        }

        for (Track t : toBeUpdated) {
            Track updatedTrack = index.get(t.id);
            // A track that has left the catalogue or has been disabled loses its files. Otherwise
            // the new version is flagged as downloaded and its content is fetched over the old.
            if (updatedTrack != null && updatedTrack.enabled) {
                updatedTrack.downloaded = true;
                syncTrack(t, updatedTrack);

            } else {
                deleteTrack(t);
                t.downloaded = false;
            }
        }
        // The catalogue list, now holding local paths written in by syncTrack, replaces the stored
        // list, so tracks absent from the catalogue disappear. Nothing is saved if any track sync
        // throws, because the exception leaves this method before this line.
        DataUtils.setTracks(getActivity(), updatedTracks);
        currentTrack = null;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;

                // reload runs on the UI thread here because it touches views.
                reload();
            }
        });
    }

    /**
     * replace previous stored track data with new tracks files
     *
     * @param stored  : original track
     * @param updated : new track data
     * @throws Exception
     */
    private void syncTrack(Track stored, Track updated) throws Exception {

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // clean-up progress dialog if needed
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // display new progress dialog
                    mProgressDialog = DialogUtils.createHorizontalProgressDialog(getActivity(), R.string.downloading_content, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            try {
                                resetDownload();
                                reload();

                            } catch (Exception e) {
                                LOGE(TAG, "error occurred canceling download", e);
                            }
                        }
                    });
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setProgressNumberFormat(null);
                    mProgressDialog.show();
                }
            });

            // downloadedFiles restarts at zero for each track, so the progress message counts
            // files within the track being synced.
            downloadedFiles = 0;
            // Counted before the URLs are replaced with paths.
            totalFiles = listTrackResources(updated).size();
            // checkTask runs before each step so that a cancel takes effect at the next resource
            // rather than after the whole track.
            checkTask();
            if (!Strings.isNullOrEmpty(updated.picture)) {
                // The counter goes up before the transfer starts, so it names the file in
                // progress: it is 1 while the first file loads.
                downloadedFiles++;
                mHandler.postDelayed(updateProgress, 0);
                // Each field's URL is replaced by the local absolute path. A file that already
                // exists on disk is reused without a new transfer.
                updated.picture = downloadTrackResource(updated, updated.picture);
            }
            checkTask();
            if (updated.layer != null && !Strings.isNullOrEmpty(updated.layer.archive)) {
                downloadedFiles++;
                mHandler.postDelayed(updateProgress, 0);
                updated.layer.archive = downloadTrackResource(updated, updated.layer.archive);

                // unzip tiles
                File tilesFolder = new File(updated.layer.archive.replace(".zip", ""));
                // The archive is unpacked next to itself into a folder named without .zip, for
                // example data/12/tiles.zip into data/12/tiles, and only when that folder is
                // missing. The layer then points at the folder, not the zip.
                if (!tilesFolder.exists()) {
                    ZipUtils.unzip(new File(updated.layer.archive), tilesFolder);
                }
                updated.layer.archive = tilesFolder.getAbsolutePath();
            }
            // When the new layer folder differs from the stored one, the old folder and its zip
            // are deleted, each only if it lies inside dataFolder.
            if (stored.layer != null && stored.layer.archive != null
                    && (updated.layer == null || !stored.layer.archive.equals(updated.layer.archive))) {
                if (isWithin(dataFolder, new File(stored.layer.archive))) {
                    FileUtils.delete(stored.layer.archive);
                }
                if (isWithin(dataFolder, new File(stored.layer.archive.concat(".zip")))) {
                    FileUtils.delete(stored.layer.archive.concat(".zip"));
                }
            }
            checkTask();
            // Disabled points are skipped entirely, as in listTrackResources, so their files are
            // neither fetched nor counted.
            if (updated.points != null) {
                for (Point point : updated.points) {
                    if (point.enabled) {
                        checkTask();
                        if (point.marker != null && !Strings.isNullOrEmpty(point.marker.image)) {
                            downloadedFiles++;
                            mHandler.postDelayed(updateProgress, 0);

                            point.marker.image = downloadTrackResource(updated, point.marker.image);
                        }
                        checkTask();
                        if (!Strings.isNullOrEmpty(point.icon)) {
                            downloadedFiles++;
                            mHandler.postDelayed(updateProgress, 0);
                            point.icon = downloadTrackResource(updated, point.icon);
                        }
                        checkTask();

                        Information info = point.information;
                        if (info != null) {
                            if (!Strings.isNullOrEmpty(info.sound)) {
                                downloadedFiles++;
                                mHandler.postDelayed(updateProgress, 0);
                                info.sound = downloadTrackResource(updated, info.sound);
                            }
                            checkTask();
                            if (!Strings.isNullOrEmpty(info.video)) {
                                downloadedFiles++;
                                mHandler.postDelayed(updateProgress, 0);
                                info.video = downloadTrackResource(updated, info.video);
                            }
                            checkTask();
                            // A point with no information pictures still goes on to its
                            // photosphere. listTrackResources mirrors this, so the two lists stay
                            // consistent.
                            if (info.pictures != null) {
                                for (Picture p : info.pictures) {
                                    checkTask();
                                    if (!Strings.isNullOrEmpty(p.file)) {
                                        downloadedFiles++;
                                        mHandler.postDelayed(updateProgress, 0);
                                        p.file = downloadTrackResource(updated, p.file);
                                    }
                                }
                            }
                        }
                        checkTask();
                        Photosphere photo = point.photosphere;
                        if (photo != null) {
                            checkTask();
                            if (!Strings.isNullOrEmpty(photo.picture)) {
                                downloadedFiles++;
                                mHandler.postDelayed(updateProgress, 0);
                                photo.picture = downloadTrackResource(updated, photo.picture);
                            }
                            checkTask();
                            if (!Strings.isNullOrEmpty(photo.sound)) {
                                downloadedFiles++;
                                mHandler.postDelayed(updateProgress, 0);
                                photo.sound = downloadTrackResource(updated, photo.sound);
                            }
                            checkTask();
                            // Zone media follow the same rules as the point's own information:
                            // sound, video, then each picture.
                            if (photo.zones != null) {
                                for (PhotosphereZone z : photo.zones) {
                                    checkTask();
                                    if (z.information != null) {
                                        if (!Strings.isNullOrEmpty(z.information.sound)) {
                                            downloadedFiles++;
                                            mHandler.postDelayed(updateProgress, 0);
                                            z.information.sound = downloadTrackResource(updated, z.information.sound);
                                        }
                                        checkTask();
                                        if (!Strings.isNullOrEmpty(z.information.video)) {
                                            downloadedFiles++;
                                            mHandler.postDelayed(updateProgress, 0);
                                            z.information.video = downloadTrackResource(updated, z.information.video);
                                        }
                                        checkTask();
                                        if (z.information.pictures != null) {
                                            for (Picture p : z.information.pictures) {
                                                checkTask();
                                                if (!Strings.isNullOrEmpty(p.file)) {
                                                    downloadedFiles++;
                                                    mHandler.postDelayed(updateProgress, 0);
                                                    p.file = downloadTrackResource(updated, p.file);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // updating progress dialog
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // clean-up progress dialog if needed
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        // display new progress dialog
                        mProgressDialog = DialogUtils
                                .createSpinnerProgressDialog(getActivity(), R.string.refreshing, null);
                        // All downloads are done; a non-cancellable spinner covers the cleanup of
                        // the old files.
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();

                    } catch (Exception e) {
                        LOGE(TAG, "error occurred updating dialog");
                    }
                }
            });
            // The updated list now holds local paths. Any old entry it no longer contains is
            // deleted if it is a file under dataFolder; an entry that is still a remote URL fails
            // isWithin and is left alone. Example: an image renamed on the server leaves its old
            // local file behind, and that file is deleted here.
            List<String> oldResources = listTrackResources(stored);
            List<String> newResources = listTrackResources(updated);
            for (String res : oldResources) {
                checkTask();
                if (!newResources.contains(res) && isWithin(dataFolder, new File(res))) {
                    FileUtils.delete(res);
                }
            }

            checkTask();
            // Clears Ion's cache once the track's files are on disk.
            Ion.getDefault(getActivity()).getCache().clear();
        } catch (InterruptedException e) {
            LOGE(TAG, "error: download cancelled");
            throw e;
        } catch (TimeoutException
                | ExecutionException
                | UnknownHostException
                | SocketException
                | ConnectionClosedException
                | ConnectionFailedException e) {
            // Connection-type failures, including an ExecutionException from the download future,
            // become DownloadConnectionException, and other I/O failures become DownloadException.
            // Exceptions already of those types are not IOExceptions, so they pass through the
            // generic catch unchanged.
            LOGE(TAG, "error occurred downloading resource", e);
            throw new DownloadConnectionException(e);
        } catch (IOException e) {
            LOGE(TAG, "error occurred downloading resource", e);
            throw new DownloadException(e);
        } catch (Exception e) {
            LOGE(TAG, "error occurred syncing track data", e);
            throw e;
        }
    }

    /**
     * Collects every non-empty resource reference of a track, in the same order and under the same
     * conditions as syncTrack. It gives the file total for progress and, after downloads, the set
     * of local paths to keep or delete. A null track gives an empty list.
     */
    private List<String> listTrackResources(Track track) {
        List<String> resources = new ArrayList<>();
        if (track != null) {
            if (!Strings.isNullOrEmpty(track.picture)) {
                resources.add(track.picture);
            }
            if (track.layer != null && !Strings.isNullOrEmpty(track.layer.archive)) {
                resources.add(track.layer.archive);
            }
            if (track.points != null) {
                for (Point point : track.points) {
                    if (point.enabled) {
                        if (point.marker != null && !Strings.isNullOrEmpty(point.marker.image)) {
                            resources.add(point.marker.image);
                        }
                        if (!Strings.isNullOrEmpty(point.icon)) {
                            resources.add(point.icon);
                        }
                        Information info = point.information;
                        if (info != null) {
                            if (!Strings.isNullOrEmpty(info.sound)) {
                                resources.add(info.sound);
                            }
                            if (!Strings.isNullOrEmpty(info.video)) {
                                resources.add(info.video);
                            }
                            if (info.pictures != null) {
                                for (Picture p : info.pictures) {
                                    if (!Strings.isNullOrEmpty(p.file)) {
                                        resources.add(p.file);
                                    }
                                }
                            }
                        }
                        Photosphere photo = point.photosphere;
                        if (photo != null) {
                            if (!Strings.isNullOrEmpty(photo.picture)) {
                                resources.add(photo.picture);
                            }
                            if (!Strings.isNullOrEmpty(photo.sound)) {
                                resources.add(photo.sound);
                            }
                            if (photo.zones != null) {
                                for (PhotosphereZone z : photo.zones) {
                                    if (z.information != null) {
                                        if (!Strings.isNullOrEmpty(z.information.sound)) {
                                            resources.add(z.information.sound);
                                        }
                                        if (!Strings.isNullOrEmpty(z.information.video)) {
                                            resources.add(z.information.video);
                                        }
                                        if (z.information.pictures != null) {
                                            for (Picture p : z.information.pictures) {
                                                if (!Strings.isNullOrEmpty(p.file)) {
                                                    resources.add(p.file);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return resources;
    }

    /**
     * Throws InterruptedException once resetDownload has cleared or cancelled downloading. Callers
     * let it propagate so the whole task stops.
     */
    private void checkTask() throws Exception {
        if (downloading == null || downloading.isCancelled()) {
            throw new InterruptedException();
        }
    }

    /**
     * Downloads url into dataFolder/<track id>/<last path segment> and returns the absolute path.
     * An empty url returns null, and a file that already exists is reused as it is. Each transfer
     * is tried at most twice, and after the second failure the last wrapped error is thrown.
     */
    private String downloadTrackResource(Track track, String url) throws Exception {
        String path = null;
        if (!Strings.isNullOrEmpty(url)) {
            if (!Strings.isNullOrEmpty(url)) {
                File folder = new File(dataFolder, String.valueOf(track.id));
                FileUtils.ensureDirectoryExists(folder);

                Uri uri = Uri.parse(url);
                // The file name is the URL's last path segment; for example, a URL ending in
                // media/intro.mp3 gives intro.mp3. Two URLs with the same last segment share one
                // file in the track folder.
                String filename = uri.getLastPathSegment();

                File file = new File(folder, filename);
                // Rejects any name that resolves outside the track folder before a file is
                // created.
                if (!isWithin(folder, file)) {
                    throw new DownloadException(new IOException("invalid resource name: " + filename));
                }
                if (!file.exists()) {
                    int tries = 0;
                    Exception exception;
                    do {
                        tries++;
                        try {
                            currentDownload = Ion.with(getActivity()).load(url).progressHandler(new ProgressCallback() {
                                @Override
                                public void onProgress(long downloaded, long total) {
                                    currentDownloadProgress = downloaded;
                                    currentDownloadTotal = total;
                                    mHandler.postDelayed(updateProgress, 0);
                                }
                            }).write(file);
                            // get blocks the executor thread until Ion has finished writing the
                            // file.
                            currentDownload.get();

                            // Checked again after get, so an error recorded on the future is still
                            // raised, wrapped and retried.
                            Exception downloadError = currentDownload.tryGetException();
                            if (downloadError != null) {
                                throw downloadError;
                            }

                            return file.getAbsolutePath();
                        } catch (InterruptedException ie) {
                            LOGI(TAG, "error: download was cancelled");
                            // A cancel is not retried; it propagates straight out of the loop.
                            throw ie;
                        } catch (TimeoutException
                                | ExecutionException
                                | UnknownHostException
                                | SocketException
                                | ConnectionClosedException
                                | ConnectionFailedException connectionError) {
                            LOGE(TAG, "error occurred downloading resource", connectionError);
                            exception = new DownloadConnectionException(connectionError);
                        } catch (IOException e) {
                            LOGE(TAG, "error occurred downloading resource", e);
                            exception = new DownloadException(e);
                        } catch (Exception e) {
                            LOGE(TAG, "error occurred downloading resource", e);
                            // Any other failure is treated as a connection problem and is retried
                            // once.
                            exception = new DownloadConnectionException(e);
                        }
                    } while (tries < 2);

                    // Reached only when both attempts failed, and exception holds the wrapped
                    // error from the second attempt.
                    LOGE(TAG, "resource download reached max tries");
                    throw exception;
                }
                path = file.getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * Compares canonical paths, which resolve dot segments and symbolic links. The separator is
     * appended so that a sibling with a longer name is not taken for a child: base data/1 does not
     * contain data/10/x.png. The base itself does not count as within itself.
     */
    private boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Cancels the sync task with interruption and the file transfer in progress, then clears
     * downloading so every later checkTask call fails, and drops the dialog. Errors while
     * cancelling are logged so the rest of the cleanup still runs.
     */
    private void resetDownload() {
        try {
            if (downloading != null) {
                downloading.cancel(true);
            }
            if (currentDownload != null) {
                currentDownload.cancel(true);
            }
        } catch (Exception ex) {
            LOGE(TAG, "error occurred canceling download", ex);
        }

        downloading = null;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /**
     * A download failure that is not a connection problem; the sync tasks answer it with the
     * update error dialog.
     */
    public class DownloadException extends Exception {
        public DownloadException(Throwable t) {
            super(t);
        }
    }

    /**
     * A subclass of DownloadException, so catch blocks must name it first to show the connection
     * error rather than the update error.
     */
    public class DownloadConnectionException extends DownloadException {
        public DownloadConnectionException(Throwable t) {
            super(t);
        }
    }

    /**
     * Posted to mHandler from the executor and from Ion's progress callback. It hops to the UI
     * thread and redraws the dialog from the shared counters.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // update progress dialog if needed
                    if (mProgressDialog != null) {
                        try {
                            mProgressDialog.setIndeterminate(false);
                            mProgressDialog.setProgressNumberFormat(null);
                            // The long is cast to int before the division, so sizes show in
                            // thousands of bytes: a total of 2500000 gives a maximum of 2500.
                            mProgressDialog.setMax((int) currentDownloadTotal / 1000);
                            mProgressDialog.setProgress((int) currentDownloadProgress / 1000);
                            // Shows downloadedFiles and totalFiles, for example 3 and 12 while the
                            // third of twelve resources is loading.
                            mProgressDialog.setMessage(getString(R.string.downloading_progress, downloadedFiles, totalFiles));
                        } catch (Exception e) {
                            LOGE(TAG, "error occurred updating progress dialog");
                        }
                    }
                }
            });
        }
    };
}
