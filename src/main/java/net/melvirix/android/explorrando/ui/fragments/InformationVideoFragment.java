/*
 * Plays an information point's video file into a TextureView through a MediaPlayer, with a
 * play/pause button, a seek bar, an elapsed-time label and a timeline image whose width follows
 * progress. Playback is set up only once the texture's surface exists: the player is created,
 * prepared synchronously from the file and started when the point asks for autoplay. While
 * playback runs, a self-reposting Runnable refreshes the progress display every 200 ms; pausing,
 * completion and release stop it. When the surface is destroyed or the fragment is detached or
 * destroyed, the player is released and the field is set back to null.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.Information;
import net.melvirix.android.explorrando.util.LogUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;

public class InformationVideoFragment extends Fragment
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        TextureView.SurfaceTextureListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = LogUtils.makeLogTag(InformationVideoFragment.class);

    private Handler mHandler;

    private Information mInformation = null;

    private TextureView videoView;
    private ImageView videoThumbnail;
    /**
     * Null until the surface becomes available and again after release, so every user of this
     * field checks for null first.
     */
    private MediaPlayer mVideoPlayer;

    private ImageView btnPlay;
    private SeekBar mSeekBar;
    private TextView tvElapsedTime;
    private ImageView ivElapsedTimeline;

    /**
     * While true, the refresh task skips reading the player. It is set during prepare, after pause
     * and after release, and cleared once the player is prepared or started.
     */
    private boolean ignoreRefresh = true;

    public static InformationVideoFragment newInstance(Information information) {
        InformationVideoFragment f = new InformationVideoFragment();

        Bundle args = new Bundle();
        args.putParcelable("information", information);

        f.setArguments(args);

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information_video, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnPlay = (ImageView)getView().findViewById(R.id.iv_information_video_play);
        ivElapsedTimeline = (ImageView)getView().findViewById(R.id.iv_information_video_timeline);
        mSeekBar = (SeekBar)getView().findViewById(R.id.sb_information_video_progress);
        tvElapsedTime = (TextView)getView().findViewById(R.id.tv_information_video_progress);

        videoView = (TextureView)getView().findViewById(R.id.tv_information_video_view);
        videoThumbnail = (ImageView)getView().findViewById(R.id.iv_information_video_thumbnail);

        // Playback setup is deferred to onSurfaceTextureAvailable, because the player needs a
        // surface to draw into.
        videoView.setSurfaceTextureListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a player exists do nothing.
                if (mVideoPlayer != null) {
                    if (mVideoPlayer.isPlaying()) {
                        pausePlayer();
                    } else {
                        startPlayer();
                    }
                }
            }
        });

        TypefaceUtils.setTypeface(getActivity(), tvElapsedTime, Typeface.BOLD_ITALIC);

        // The point is restored here, before the surface becomes available, because
        // onSurfaceTextureAvailable reads mInformation.video.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("information")) {
                mInformation = savedInstanceState.getParcelable("information");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let's retrieve arguments
        mInformation = getArguments().getParcelable("information");

        mHandler = new Handler();

        // Makes the hardware volume keys adjust media volume while the activity is shown.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //We save all the data so that the fragment can be properly recreated
        if(mInformation != null) {
            outState.putParcelable("information", mInformation);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds to the start with the refresh loop stopped, so the display shows 0 and the next
        // tap plays from the beginning.
        pausePlayer();
        mHandler.removeCallbacks(mUpdateTimeTask);
        seekTo(0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        pausePlayer();
        // Returning false lets MediaPlayer also invoke the completion listener, which rewinds the
        // player once play() has attached it.
        return false;
    }

    private void initPlayer() {
        // Created lazily and reused; the error listener is attached only once, at creation.
        if (mVideoPlayer == null) {
            mVideoPlayer = new MediaPlayer();
            mVideoPlayer.setOnErrorListener(this);
        }
    }

    /**
     * reset returns the player to its idle state so a new data source can be set even on a reused
     * player. prepare blocks the calling thread until the file is ready. The stream is closed in
     * finally, including when setDataSource or prepare throws, and the exception then reaches the
     * caller.
     */
    private void play(String path, boolean autoplay) throws IOException {
        initPlayer();

        // Keeps the refresh task from querying the player while it is being reset and prepared.
        ignoreRefresh = true;

        mVideoPlayer.reset();
        FileInputStream stream = new FileInputStream(path);
        try {
            mVideoPlayer.setDataSource(stream.getFD());
            mVideoPlayer.prepare();
        } finally {
            stream.close();
        }

        ignoreRefresh = false;

        // grab a frame to be shown instead of a black screen
        mVideoPlayer.setVolume(0.0f, 0.0f);
        // The thumbnail is decoded from the file separately from the player. If it returns null,
        // the image view keeps whatever it showed before.
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if(thumbnail != null) {
            videoThumbnail.setImageBitmap(thumbnail);
        }
        if(autoplay) {
            startPlayer();
        }
        // Volume ends at full on both channels whether or not autoplay started playback.
        mVideoPlayer.setVolume(1.0f, 1.0f);
        // Shows the initial state right away; at position 0 the label reads "00:00" and the
        // progress is 0.
        updateProgress(mVideoPlayer.getDuration(), mVideoPlayer.getCurrentPosition());

        // Attached only after a successful prepare; releasePlayer detaches it again.
        mVideoPlayer.setOnCompletionListener(this);
    }

    private void pausePlayer() {
        if (mVideoPlayer != null) {
            mVideoPlayer.pause();
            // Stops the periodic refresh, and ignoreRefresh makes an already queued run skip its
            // update.
            mHandler.removeCallbacks(mUpdateTimeTask);
            ignoreRefresh = true;
            updatePlayButton();
        }
    }

    private void seekTo(int position) {
        if (mVideoPlayer != null) {
            mVideoPlayer.seekTo(position);
            // Refreshes the display directly, because the periodic task is not running while the
            // player is paused.
            updateProgress(mVideoPlayer.getDuration(), mVideoPlayer.getCurrentPosition());
        }
    }

    private void startPlayer() {
        if (mVideoPlayer != null) {
            mVideoPlayer.start();
            // Starts the refresh loop; after this first post the task reposts itself.
            mHandler.post(mUpdateTimeTask);
            ignoreRefresh = false;
            updatePlayButton();
        }
    }

    private void releasePlayer() {
        if (mVideoPlayer != null) {
            // This stops playback and releases the player. Callers drop the reference afterwards.
            mVideoPlayer.stop();
            // The completion listener is cleared before release so no further completion callback
            // reaches this fragment.
            mVideoPlayer.setOnCompletionListener(null);
            mVideoPlayer.release();
            mHandler.removeCallbacks(mUpdateTimeTask);
            ignoreRefresh = true;
        }
    }

    @Override
    public void onPause() {
        if(mVideoPlayer != null && mVideoPlayer.isPlaying()) {
        }
        // Pauses whenever the fragment pauses, which also stops the refresh loop.
        pausePlayer();

        super.onPause();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            Surface surface = new Surface(surfaceTexture);
            initPlayer();
            mVideoPlayer.setSurface(surface);
            // The player keeps its own reference to the surface.
            surface.release();

            // Any exception, including a missing or unreadable video file, is only logged, and the
            // view is left without playback.
            play(mInformation.video, mInformation.autoplay);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "error occurred initializing video player texture", e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mVideoPlayer != null) {
            // The field is nulled after release so later null checks skip the released player.
            releasePlayer();
            mVideoPlayer = null;
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for the setProgress call in updateProgress, so the timeline
        // image follows both. Progress uses the same 0 to 100 percentage scale as the other seek
        // methods.
        setTimelineProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(mVideoPlayer != null) {
            // Converts the percentage to milliseconds; for example, progress 25 on an 80000 ms
            // video gives 25 * 80000 / 100 = 20000 ms.
            int timer = (int)(seekBar.getProgress() * mVideoPlayer.getDuration() / 100f);
            seekTo(timer);
        }
    }

    private void updatePlayButton() {
        if(mVideoPlayer != null && mVideoPlayer.isPlaying()) {
            btnPlay.setImageResource(R.drawable.ic_icons_media_pause);
        } else {
            btnPlay.setImageResource(R.drawable.ic_icons_media_play);
        }
    }

    /**
     * For example, duration 80000 and position 20000 give the label "00:20" and progress (20000 /
     * 80000) * 100 = 25.
     */
    private void updateProgress(int duration, int position) {
        updatePlayButton();

        //update time
        tvElapsedTime.setText(formatElapsedTime(position / 1000));

        int progress = (int) ((position / (float)duration) * 100f);
        setTimelineProgress(progress);
        mSeekBar.setProgress(progress);
    }

    private void setTimelineProgress(float progress) {
        // 6dp is converted to pixels for the current display density. With a 500 px seek bar, 20
        // px padding on each side and a 12 px offset, progress 100 gives a width of 448 and
        // progress 50 gives 224. Math.max keeps the width at 0 or more, for example before layout
        // when the seek bar's width is 0.
        float dragOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) ivElapsedTimeline.getLayoutParams();
        lParams.width = (int)Math.max((progress / 100f) * (mSeekBar.getWidth() - (mSeekBar.getPaddingLeft() + mSeekBar.getPaddingRight()) - dragOffset), 0f);
        ivElapsedTimeline.setLayoutParams(lParams);
    }

    /**
     * For example, 3725 seconds gives 1 hour, leaving 125 seconds, then 2 minutes and 5 seconds,
     * so "01:02:05"; 125 seconds alone gives "02:05". The hours field appears only when it is
     * above zero.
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

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Reposts itself every 200 ms until removed from the handler; ignoreRefresh only skips the
     * display update, not the repost.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mVideoPlayer != null && !ignoreRefresh) {
                updateProgress(mVideoPlayer.getDuration(), mVideoPlayer.getCurrentPosition());
            }

            mHandler.postDelayed(mUpdateTimeTask, 200);
        }
    };

    @Override
    public void onDetach() {
        // onDetach and onDestroy both release the player and clear the handler; whichever runs
        // first does the work, and the null checks make the other a no-op.
        if(mVideoPlayer != null) {
            releasePlayer();
            mVideoPlayer = null;
        }

        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if(mVideoPlayer != null) {
            releasePlayer();
            mVideoPlayer = null;
        }

        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        super.onDestroy();
    }
}
