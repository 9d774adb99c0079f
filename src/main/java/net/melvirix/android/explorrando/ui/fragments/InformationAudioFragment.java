/*
 * Plays one Information item's audio file with a MediaPlayer and shows its pictures beside the
 * controls. The Information comes from the arguments in onCreate or from saved state, and
 * onViewCreated copies and sorts its pictures. In synced mode the swipeable flow is hidden and a
 * single picture view follows the playback position. Otherwise the single frame is hidden and an
 * adapter feeds the flow and its title indicator, with previous/next buttons. A Handler reposts
 * mUpdateTimeTask every 200 ms while playing to refresh the time label, seek bar, elapsed bar and
 * synced picture, and ignoreRefresh gates that task during preparation and pauses.
 */
package net.melvirix.android.explorrando.ui.fragments;

import static net.melvirix.android.explorrando.util.LogUtils.LOGE;

import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.ion.Ion;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.Information;
import net.melvirix.android.explorrando.content.Picture;
import net.melvirix.android.explorrando.content.PicturesAdapter;
import net.melvirix.android.explorrando.ui.fab.FloatingActionButton;
import net.melvirix.android.explorrando.ui.flow.TitleFlowIndicator;
import net.melvirix.android.explorrando.ui.flow.ViewFlow;
import net.melvirix.android.explorrando.ui.photoview.PhotoView;
import net.melvirix.android.explorrando.util.LogUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;

public class InformationAudioFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener {
    public static final String TAG = LogUtils.makeLogTag(InformationAudioFragment.class);

    private MediaPlayer mAudioPlayer;
    private TextView tvElapsedTime;
    private SeekBar mSeekBar;
    private ImageView ivElapsedTimeline;
    private ImageView btnPlay;
    private FloatingActionButton btnNext;
    private FloatingActionButton btnPrevious;
    private ViewFlow viewFlow;
    private Information mInformation = null;
    private RelativeLayout mDotFrame;
    private PhotoView photoView;
    private TextView tvCaption;
    private TextView tvCredits;
    private TitleFlowIndicator flowIndicator;
    private ArrayList<Picture> mPictures;
    /**
     * Index into mPictures of the picture shown in synced mode; -1 makes the first handlePicture
     * call load one.
     */
    private int mCurrentPicture = -1;
    private Handler mHandler;
    /**
     * Set the first time updateProgress sees a measured seek bar, so dots are placed only once;
     * never cleared.
     */
    private boolean dotsCreated = false;
    /**
     * Starts true so the update task does nothing until play() has prepared the player;
     * pausePlayer and releasePlayer set it again.
     */
    private boolean ignoreRefresh = true;

    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (mAudioPlayer != null && !ignoreRefresh) {
                updateProgress(mAudioPlayer.getDuration(), mAudioPlayer.getCurrentPosition());
                handlePicture();
            }
            // Reposts itself whether or not it refreshed, so the loop ends only through
            // removeCallbacks in pausePlayer, onCompletion, releasePlayer or the handler teardown.
            mHandler.postDelayed(mUpdateTimeTask, 200);
        }
    };

    public static InformationAudioFragment newInstance(Information information) {
        InformationAudioFragment f = new InformationAudioFragment();
        Bundle args = new Bundle();
        // Same key as onSaveInstanceState, so onViewCreated can read the item from either source.
        args.putParcelable("information", information);
        f.setArguments(args);
        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information_audio, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setOnErrorListener(this);

        btnPrevious = (FloatingActionButton) getView().findViewById(R.id.btn_previous);
        btnNext = (FloatingActionButton) getView().findViewById(R.id.btn_next);
        btnPlay = (ImageView) getView().findViewById(R.id.btn_play);
        ivElapsedTimeline = (ImageView) getView().findViewById(R.id.iv_elapsed_timeline);
        mSeekBar = (SeekBar) getView().findViewById(R.id.sb_progress);
        mDotFrame = (RelativeLayout) getView().findViewById(R.id.dot_frame);
        tvElapsedTime = (TextView) getView().findViewById(R.id.tv_elapsed_time);
        flowIndicator = (TitleFlowIndicator) getView().findViewById(R.id.pictures_indicator);

        viewFlow = (ViewFlow) getView().findViewById(R.id.pictures_flow);

        tvCaption = (TextView) getView().findViewById(R.id.tv_caption);
        photoView = (PhotoView) getView().findViewById(R.id.iv_picture);
        tvCredits = (TextView) getView().findViewById(R.id.tv_credits);

        mSeekBar.setOnSeekBarChangeListener(this);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioPlayer != null) {
                    if (mAudioPlayer.isPlaying())
                        pausePlayer();
                    else
                        startPlayer();
                }
            }
        });

        TypefaceUtils.setTypeface(getActivity(), tvElapsedTime, Typeface.BOLD_ITALIC);
        TypefaceUtils.setTypeface(getActivity(), tvCaption, Typeface.BOLD_ITALIC);
        TypefaceUtils.setTypeface(getActivity(), tvCredits, Typeface.BOLD_ITALIC);

        // A saved copy replaces the one read from the arguments in onCreate.
        if (savedInstanceState != null && savedInstanceState.containsKey("information")) {
            mInformation = savedInstanceState.getParcelable("information");
        }

        // Sorting works on a shallow copy of the list, so the Information's own picture order is
        // left as it was.
        mPictures = (ArrayList<Picture>) mInformation.pictures.clone();
        mCurrentPicture = -1;

        if (mInformation.synced) {
            // Ascending by time, so handlePicture scans pictures in playback order.
            Collections.sort(mPictures, new Comparator<Picture>() {
                @Override
                public int compare(Picture p1, Picture p2) {
                    return (int) (p1.time - p2.time);
                }
            });
            // Synced mode keeps only the single picture frame, which handlePicture drives from the
            // playback position.
            getView().findViewById(R.id.pictures_flow_frame).setVisibility(View.GONE);
        } else {
            Collections.sort(mPictures, new Comparator<Picture>() {
                @Override
                public int compare(Picture p1, Picture p2) {
                    return p1.order - p2.order;
                }
            });
            // Unsynced mode hides the single frame; one adapter supplies both the flow's pages and
            // the indicator's titles.
            getView().findViewById(R.id.pictures_frame).setVisibility(View.GONE);

            PicturesAdapter adapter = new PicturesAdapter(getActivity(), R.layout.list_item_picture, mPictures);
            viewFlow.setAdapter(adapter);
            flowIndicator.setTitleProvider(adapter);
            viewFlow.setFlowIndicator(flowIndicator);
        }

        // The buttons stay hidden in synced mode and when there are fewer than two pictures to
        // move between.
        if (!mInformation.synced && mPictures != null && mPictures.size() > 1) {
            btnPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewFlow.scrollPrevious();
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewFlow.scrollNext();
                }
            });

            btnPrevious.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
        }

        // In synced mode this shows a picture for position 0 before audio starts.
        handlePicture();

        // A sound file that cannot be opened or prepared is only logged; ignoreRefresh then stays
        // true, so the update task never refreshes.
        try {
            play(mInformation.sound, mInformation.autoplay);
        } catch (Exception e) {
            LOGE(TAG, "error occurred initializing audio player", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInformation = getArguments().getParcelable("information");
        mHandler = new Handler();
        // Hardware volume keys then adjust the music stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mInformation != null) {
            outState.putParcelable("information", mInformation);
        }
    }

    private void handlePicture() {
        if (mInformation.synced && mAudioPlayer != null && mAudioPlayer.getCurrentPosition() >= 0) {
            // Milliseconds become whole seconds, the unit picture times are compared in.
            int position = mAudioPlayer.getCurrentPosition() / 1000;

            Picture picture = null;
            int index = -1;
            for (int i = 0; i < mPictures.size(); i++) {
                Picture p = mPictures.get(i);
                // Keeps the latest picture whose time has been reached, or the first one when none
                // has. Example: times 0, 10, 25 at second 12: index 0 is taken first, 10
                // qualifies, 25 does not, so index 1 is chosen.
                if (picture == null || (position >= p.time && p.time >= picture.time)) {
                    picture = p;
                    index = i;
                }
            }
            // Only a change of index reloads anything, so the ticks between picture times do no
            // work.
            if (picture != null && index != mCurrentPicture) {
                mCurrentPicture = index;

                resetZoom();

                tvCaption.setVisibility(View.GONE);
                if (!Strings.isNullOrEmpty(picture.caption)) {
                    tvCaption.setText(picture.caption);
                    tvCaption.setVisibility(View.VISIBLE);
                }

                tvCredits.setVisibility(View.GONE);
                if (!Strings.isNullOrEmpty(picture.credits)) {
                    tvCredits.setText(picture.credits);
                    tvCredits.setVisibility(View.VISIBLE);
                }

                try {
                    // mCurrentPicture is already updated, so an exception here is logged and the
                    // load is not retried until the index changes.
                    Ion.with(photoView).load(String.format("file://%s", picture.file));
                } catch (Exception e) {
                    LOGE(TAG, "error occurred loading information picture", e);
                }
            }
        }
    }

    private void resetZoom() {
        photoView.setScale(1, 50, 50, true);
    }

    /**
     * At the end of the track the loop stops and the position rewinds to 0, so the next tap on
     * play starts over.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        pausePlayer();
        mHandler.removeCallbacks(mUpdateTimeTask);
        seekTo(0);
    }

    /**
     * Returning false reports the error as unhandled, which makes MediaPlayer call onCompletion as
     * well.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        pausePlayer();
        return false;
    }

    private void play(String path, boolean autoplay) throws IOException {
        // Keeps the update task from querying the player while it is reset and not yet prepared.
        ignoreRefresh = true;

        // reset returns the player to idle so a new data source can be set; prepare runs
        // synchronously, which lets the stream be closed right after.
        mAudioPlayer.reset();
        FileInputStream stream = new FileInputStream(path);
        try {
            mAudioPlayer.setDataSource(stream.getFD());
            mAudioPlayer.prepare();
        } finally {
            stream.close();
        }

        ignoreRefresh = false;

        if (autoplay) {
            startPlayer();
        }

        // Shows the starting time and progress even when autoplay is off.
        updateProgress(mAudioPlayer.getDuration(), mAudioPlayer.getCurrentPosition());
        mAudioPlayer.setOnCompletionListener(this);
    }

    private void pausePlayer() {
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
            // Removing the callback ends the 200 ms loop until startPlayer posts it again.
            mHandler.removeCallbacks(mUpdateTimeTask);
            ignoreRefresh = true;
            updatePlayButton();
        }
    }

    private void seekTo(int position) {
        if (mAudioPlayer != null) {
            mAudioPlayer.seekTo(position);
            updateProgress(mAudioPlayer.getDuration(), mAudioPlayer.getCurrentPosition());
        }
    }

    private void startPlayer() {
        if (mAudioPlayer != null) {
            mAudioPlayer.start();
            // Posts the task at once; it then reposts itself every 200 ms.
            mHandler.post(mUpdateTimeTask);
            ignoreRefresh = false;
            updatePlayButton();
        }
    }

    /**
     * onDetach and onDestroy both call this and then null mAudioPlayer, so whichever runs second
     * finds it null and skips the release.
     */
    private void releasePlayer() {
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
            mAudioPlayer.setOnCompletionListener(null);
            mAudioPlayer.release();
            mHandler.removeCallbacks(mUpdateTimeTask);
            ignoreRefresh = true;
        }
    }

    /**
     * Playback is paused but the player stays prepared, so play resumes from the same position.
     */
    public void onPause() {
        if (mAudioPlayer != null && mAudioPlayer.isPlaying())
            pausePlayer();
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setTimelineProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is a percentage of the duration: 25 on a 200000 ms track seeks to 50000 ms. The
        // picture is updated at once instead of on the next tick.
        int timer = (int) (seekBar.getProgress() * mAudioPlayer.getDuration() / 100f);
        seekTo(timer);
        handlePicture();
    }

    private void updatePlayButton() {
        if (mAudioPlayer.isPlaying()) {
            btnPlay.setImageResource(R.drawable.ic_sound_pause);
        } else {
            btnPlay.setImageResource(R.drawable.ic_sound_play);
        }
    }

    /**
     * Old dots are removed first, then one dot is added per picture at its time along the seek
     * bar.
     */
    private void createDots() {
        mDotFrame.removeAllViews();
        if (mPictures != null && mPictures.size() > 0) {
            for (Picture p : mPictures) {
                View v = createDot(p.time);
                mDotFrame.addView(v);
            }
        }
    }

    private ImageView createDot(float position) {
        ImageView dotView = new ImageView(getActivity().getApplicationContext());

        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) dotView.getLayoutParams();
        if (lParams == null) {
            lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        dotView.setImageResource(R.drawable.sound_timeline_dot);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The dot's left margin is the seek bar's left padding minus 8 dp, plus the share
        // time*1000/duration of the padded track width. Example: 16 px padding each side, width
        // 432 px, time 30 s on a 120000 ms track gives 16 - 8 + 400*0.25 = 108 px at density 1.
        float left = mSeekBar.getPaddingLeft() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        float leftOffset = left
                + (mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight()) * position * 1000f
                / mAudioPlayer.getDuration();

        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        dotView.setPadding(0, mSeekBar.getPaddingTop(), 0, 0);
        lParams.leftMargin = (int) leftOffset;
        dotView.setLayoutParams(lParams);

        return dotView;
    }

    private void updateProgress(int duration, int position) {
        updatePlayButton();

        // Dots need the seek bar's measured width, so creation waits for an update after layout;
        // the flag is also set in unsynced mode so this check stops running.
        if (!dotsCreated && mSeekBar != null && mSeekBar.getWidth() > 0) {
            if (mInformation.synced) {
                createDots();
            }
            dotsCreated = true;
        }

        // formatElapsedTime takes whole seconds, so the milliseconds are divided down first.
        tvElapsedTime.setText(formatElapsedTime(position / 1000));

        // Example: 45000 of 180000 ms gives 25. With a duration of 0 and position 0 the division
        // is NaN, which the cast turns into 0.
        int progress = (int) (position / (float) duration * 100f);
        setTimelineProgress(progress);
        mSeekBar.setProgress(progress);
    }

    private void setTimelineProgress(float progress) {
        float x = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) ivElapsedTimeline.getLayoutParams();
        // The bar spans progress percent of the padded track less 6 dp; an unmeasured seek bar
        // makes the product negative, so it is clamped to 0. Example: 50 on a 400 px track at
        // density 1 gives 0.5*394 = 197 px.
        lParams.width = (int) Math.max(progress / 100f
                * (mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight() - x), 0f);

        ivElapsedTimeline.setLayoutParams(lParams);
    }

    /**
     * Splits seconds into fields, adding the hour field only from one hour on: 75 gives 01:15, and
     * 3725 gives 01:02:05.
     */
    private String formatElapsedTime(long elapsedSeconds) {
        long hours = 0;
        long minutes = 0;
        long seconds = 0;

        if (elapsedSeconds >= 3600) {
            hours = elapsedSeconds / 3600;
            elapsedSeconds -= hours * 3600;
        }
        if (elapsedSeconds >= 60) {
            minutes = elapsedSeconds / 60;
            elapsedSeconds -= minutes * 60;
        }
        seconds = elapsedSeconds;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    @Override
    public void onDetach() {
        releasePlayer();
        mAudioPlayer = null;
        if (mHandler != null) {
            // Clears every pending message, not just the update task; nulling mHandler makes the
            // later lifecycle callback skip this block.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        mAudioPlayer = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroy();
    }
}
