/*
 * Plays one video file through a MediaPlayer onto this TextureView's surface, keeps its own
 * PlayerState and reports each transition to a PlayerCallback and an optional VideoController.
 * Playback starts only once three conditions hold: a data source is set, asynchronous preparation
 * has finished and the surface is attached. play() records the request in startRequested, and
 * onPrepared or attachSurface repeats the call when the last condition arrives; seekTo likewise
 * parks a position until the player is playable. Detaching from the window parks the view in a
 * shared PlaybackRegistry; once five views are parked, parking another releases the oldest one's
 * player, and reattaching rebuilds it through restore() at the saved position. onMeasure sizes the
 * view from the video's size, or from a preset ratio, according to ScaleType.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;

public class CustomVideoView extends TextureView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener, VideoPlayer {
    private int videoWidth;
    private int videoHeight;
    private int ratioWidth;
    private int ratioHeight;
    private SurfaceTexture surfaceTexture = null;
    private volatile MediaPlayer mediaPlayer = null;
    private Surface surface = null;
    /**
     * Set by onPrepared and cleared by every resetPlayer, so play() can tell a pending
     * prepareAsync from a ready player.
     */
    private boolean prepared;
    /**
     * True from attachSurface until onSurfaceTextureDestroyed; play() returns early without it.
     */
    private boolean surfaceReady;
    private String videoPath;
    private boolean muted;
    private ScaleType scaleType = ScaleType.DEFAULT;
    private VideoController videoController;
    private long lastTouchTime = 0L;
    /**
     * Set only when the registry takes the player away; onAttachedToWindow checks it to rebuild
     * the player through restore().
     */
    private boolean released = false;
    /**
     * Set by pause() only if the player was really playing, so the next play() resumes and reports
     * onResume rather than onStart.
     */
    private boolean resumeFromPause = false;
    /**
     * Captured on each detach and replayed by restore(); 0 means start from the beginning.
     */
    private int savedPosition = 0;
    private boolean dataSourceSet;
    /**
     * Remembers a play() call that arrived before preparation or the surface; resetPlayer and
     * surface destruction clear it.
     */
    private boolean startRequested;
    private AudioManager audioManager;

    private PlayerState state;
    /**
     * Together with pendingSeekPosition, holds a seekTo made while not playable until onPrepared
     * applies it.
     */
    private boolean seekPending;
    private int pendingSeekPosition;

    private boolean disableControllerVisibility;

    private VideoPlayer.PlayerCallback listener;

    public enum ScaleType {
        DEFAULT, CROP, CENTER_CROP
    }

    public enum PlayerState {
        ERROR,           /* after an error */
        UNINITIALIZED,   /* after reset or release */
        PREPARED,        /* after prepare done */
        PLAY,            /* after start, no pause */
        STOP,            /* after stopPlayback */
        PAUSE,           /* after pause */
        END              /* after completion */
    }

    public CustomVideoView(Context context) {
        super(context);
        initialize();
    }

    public void setMediaPlayerListener(VideoPlayer.PlayerCallback listener) {
        this.listener = listener;
    }

    /**
     * Used by onMeasure only while the video's own size is unknown (0), for example before
     * preparation finishes.
     */
    public void setVideoRatio(int width, int height) {
        this.ratioWidth = width;
        this.ratioHeight = height;
    }

    /**
     * resetPlayer must run first because it creates the MediaPlayer that the listener
     * registrations below need; restore() calls this again after the registry has released the
     * player, which yields a fresh instance.
     */
    private void initialize() {
        resetPlayer();
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        setSurfaceTextureListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    // post: mediaPlayer != null (may be uninitialized state)
    private void resetPlayer() {
        // reset() keeps the listeners registered in initialize(); a newly created instance has
        // none until initialize() registers them.
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
        else mediaPlayer.reset();
        videoWidth = 0;
        videoHeight = 0;
        prepared = false;
        startRequested = false;
        seekPending = false;
        pendingSeekPosition = 0;
        state = PlayerState.UNINITIALIZED;
    }

    /**
     * Hides the controller first, then bindController hands it this view as its player.
     */
    public void setVideoController(VideoController controller) {
        videoController = controller;
        hideController();
        bindController();
    }

    private void bindController() {
        if (mediaPlayer != null && videoController != null) videoController.setMediaPlayer(this);
    }

    private void hideController() {
        if (videoController != null) videoController.hide();
    }

    private void showController() {
        if (videoController != null) videoController.show();
    }

    /**
     * True in PREPARED, PLAY, PAUSE, STOP and END; seekTo, getDuration, getCurrentPosition and
     * isPlaying fall back to parked or zero values otherwise.
     */
    private boolean isPlayable() {
        return mediaPlayer != null && state != PlayerState.ERROR && state != PlayerState.UNINITIALIZED;
    }

    /**
     * resetPlayer clears any pending start or seek. Only IOException is caught; it moves the view
     * to ERROR and reports onError(0, 0), while other exceptions from MediaPlayer.setDataSource
     * reach the caller.
     */
    public void setDataSource(String path) {
        // reset player before setting the new source
        resetPlayer();
        try {
            mediaPlayer.setDataSource(path);
            dataSourceSet = true;
            videoPath = path;
            // Preparation is asynchronous; its result arrives in onPrepared.
            prepare();
        } catch (IOException ignored) {
            state = PlayerState.ERROR;
            if (listener != null) {
                listener.onError(0, 0);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The guard reports completion once; leaving END needs play(), which reloads the source.
        if (state != PlayerState.END) {
            state = PlayerState.END;
            abandonAudioFocus();
            if (listener != null) {
                listener.onCompletion();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        state = PlayerState.PREPARED;
        prepared = true;
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        if (listener != null) {
            listener.onPrepared();
        }
        // start pending job
        if (seekPending) {
            // The seek runs before play so playback starts from the parked position; state is
            // PREPARED here, so seekTo reaches the player instead of parking again.
            seekTo(pendingSeekPosition);
        }
        // Without a surface the start waits; attachSurface calls play() once the surface is set.
        if (startRequested && surfaceReady) {
            play();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The guard keeps repeated errors from re-notifying the listener or abandoning focus
        // again.
        if (state != PlayerState.ERROR) {
            state = PlayerState.ERROR;
            abandonAudioFocus();
            if (listener != null) {
                listener.onError(what, extra);
            }
        }
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        // onMeasure uses video sizing only when both dimensions are positive, so layout is
        // requested only then.
        if (videoWidth != 0 && videoHeight != 0) {
            requestLayout();
        }
    }

    private void prepare() {
        try {
            // Exceptions are swallowed, leaving state UNINITIALIZED and prepared false, so play()
            // keeps waiting.
            if (mediaPlayer != null) mediaPlayer.prepareAsync();
        } catch (final IllegalArgumentException | SecurityException | IllegalStateException ignored) {
        }
    }

    @Override
    public void play() {
        if (!dataSourceSet) {
            return;
        }
        // Recorded before the readiness checks below, so onPrepared or attachSurface can carry out
        // this call later.
        startRequested = true;
        // on preparing state
        if (!prepared) {
            return;
        }
        // on surface not ready
        if (!surfaceReady) {
            return;
        }
        // on already play state, or a failed player that only a new source restarts
        if (state == PlayerState.PLAY || state == PlayerState.ERROR) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
        if (resumeFromPause || state == PlayerState.PAUSE) {
            // resume from pause state
            state = PlayerState.PLAY;
            resumeFromPause = false;
            mediaPlayer.start();
            requestAudioFocus();
            if (listener != null) {
                listener.onResume();
            }
        } else if (state == PlayerState.END || state == PlayerState.STOP) {
            // play again
            setDataSource(videoPath);
            // setDataSource ran resetPlayer, which cleared startRequested; setting it again lets
            // the new run start. Trace: END, play(), setDataSource, prepareAsync, then onPrepared
            // sees startRequested and surfaceReady and calls play(), which takes the start branch
            // from PREPARED.
            startRequested = true;
        } else {
            // start play
            state = PlayerState.PLAY;
            requestAudioFocus();
            mediaPlayer.start();
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    @Override
    public void pause() {
        // on not valid state; a failed player keeps its ERROR
        if (state == PlayerState.UNINITIALIZED || state == PlayerState.PREPARED || state == PlayerState.ERROR) {
            return;
        }
        // on already pause state
        if (state == PlayerState.PAUSE) {
            return;
        }
        // on stopped state
        if (state == PlayerState.STOP) {
            return;
        }
        // on completed state
        if (state == PlayerState.END) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
        // Only PLAY reaches here. State becomes PAUSE even if the player had already stopped, and
        // play() resumes from PAUSE either way.
        state = PlayerState.PAUSE;
        if (mediaPlayer.isPlaying()) {
            resumeFromPause = true;
            mediaPlayer.pause();
        }
        abandonAudioFocus();
        if (listener != null) {
            listener.onPause();
        }
    }

    public void stop() {
        stopPlayback(false, false);
    }

    /**
     * Acts only from PLAY or PAUSE. With abort, or while still playing, it seeks to 0 when toStart
     * is set, else to the duration, then pauses and hides the controller; a non-aborted stop from
     * pause leaves the position alone. The next play() from STOP reloads the source.
     */
    public void stopPlayback(boolean abort, boolean toStart) {
        // on not valid state
        if (state == PlayerState.UNINITIALIZED || state == PlayerState.PREPARED) {
            return;
        }
        // on already stop state
        if (state == PlayerState.STOP) {
            return;
        }
        // on completed state
        if (state == PlayerState.END) {
            return;
        }
        // on error state
        if (state == PlayerState.ERROR) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
        state = PlayerState.STOP;
        abandonAudioFocus();
        if (listener != null) {
            listener.onStop();
        }
        if (abort || mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(toStart ? 0 : getDuration());
            mediaPlayer.pause();
            hideController();
        }
        if (abort) {
            resumeFromPause = false;
        }
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    /**
     * Example: restore() calls seekTo(12000) while UNINITIALIZED, so it is parked; onPrepared
     * calls seekTo(12000) again in PREPARED, which reaches the player and clears the parked value.
     */
    public void seekTo(int milliseconds) {
        if (isPlayable()) {
            mediaPlayer.seekTo(milliseconds);
            seekPending = false;
            pendingSeekPosition = 0;
        } else {
            seekPending = true;
            pendingSeekPosition = milliseconds;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }

    public int getDuration() {
        if (isPlayable()) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    /**
     * Ignored without a player or in ERROR. The muted flag is also what restore() uses to set
     * volume on a rebuilt player; silent playback gives up audio focus.
     */
    @Override
    public void mute() {
        if (mediaPlayer == null || state == PlayerState.ERROR) return;
        if (!muted) {
            mediaPlayer.setVolume(0, 0);
            muted = true;
            if (videoController != null) videoController.updateMuteIcon();
            abandonAudioFocus();
        }
    }

    @Override
    public void unmute() {
        // Focus is requested again only if the state is PLAY.
        if (mediaPlayer == null || state == PlayerState.ERROR) return;
        if (muted) {
            mediaPlayer.setVolume(1, 1);
            muted = false;
            if (videoController != null) videoController.updateMuteIcon();
            requestAudioFocus();
        }
    }

    public int getCurrentPosition() {
        // In END the position is reported as the full duration.
        if (isPlayable())
            return state == PlayerState.END ? getDuration() : mediaPlayer.getCurrentPosition();
        return 0;
    }

    public PlayerState getVideoState() {
        return state;
    }

    public String getVideoPath() {
        return videoPath;
    }

    @Override
    public boolean isPlaying() {
        return isPlayable() && mediaPlayer.isPlaying();
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // set surface texture
        if (this.surfaceTexture == null) {
            this.surfaceTexture = surfaceTexture;
        } else {
            // From API 16 the kept texture is put back into the view, so the existing Surface the
            // player renders into stays valid; earlier versions cannot, so the old texture is
            // released and a new Surface is built on the new one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.setSurfaceTexture(this.surfaceTexture);
            } else {
                this.surfaceTexture.release();
                this.surfaceTexture = surfaceTexture;
                // create new surface
                if (this.surface != null) this.surface.release();
                this.surface = new Surface(this.surfaceTexture);
            }
        }
        // attach to player
        attachSurface();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        startRequested = false;
        surfaceReady = false;
        // Returning false while a texture is stored tells TextureView not to release it, so
        // onSurfaceTextureAvailable can reattach it. Clearing startRequested means playback does
        // not restart by itself when the surface returns.
        return this.surfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Keeps the latest texture.
        this.surfaceTexture = surfaceTexture;
    }

    /**
     * The Surface is created once and reused across reattachments; after setSurface the view
     * counts as ready, and a play() that was waiting only on the surface runs now.
     */
    private void attachSurface() {
        if (surfaceTexture == null) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
        // create new surface
        if (surface == null) {
            surface = new Surface(surfaceTexture);
        }
        mediaPlayer.setSurface(surface);
        surfaceReady = true;

        if(dataSourceSet && startRequested && prepared) {
            play();
        }
    }

    /**
     * Removed from the registry first so a later eviction cannot touch this view. released stays
     * unchanged, so reattaching does not rebuild the player.
     */
    public void release() {
        PlaybackRegistry.getInstance().remove(this);
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            state = PlayerState.UNINITIALIZED;
            surfaceTexture = null;
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
    }

    /**
     * Called only by the registry on eviction. videoPath, savedPosition and muted survive so
     * restore() can rebuild; released marks the view for onAttachedToWindow.
     */
    private void releaseMediaPlayer() {
        if(mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            state = PlayerState.UNINITIALIZED;
            released = true;
            dataSourceSet = false;
        }
    }

    public void setDisableChangeControllerVisibility(boolean disable) {
        this.disableControllerVisibility = disable;
    }

    // restore after the player was released by the registry
    private void restore() {
        // mediaPlayer is null here, so initialize creates a fresh player with listeners. The seek
        // below is parked because the state is UNINITIALIZED.
        initialize();
        if(savedPosition > 0) {
            seekTo(savedPosition);
        }
        float volume = muted ? 0 : 1;
        mediaPlayer.setVolume(volume, volume);
        if(videoPath != null) {
            try {
                // MediaPlayer.setDataSource is called directly, because this class's setDataSource
                // would run resetPlayer and drop the seek parked above.
                mediaPlayer.setDataSource(videoPath);
                dataSourceSet = true;
                prepare();
            } catch (Exception e) {
                // reported as setDataSource reports a source that cannot be opened
                state = PlayerState.ERROR;
                if (listener != null) {
                    listener.onError(0, 0);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing the entry on attach keeps an on-screen view from being evicted.
        PlaybackRegistry.getInstance().remove(this);
        if(released) {
            restore();
            released = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Returns 0 when not playable, so restore() then starts from the beginning.
        savedPosition = getCurrentPosition();
        // Only a view that still owns a player is parked.
        if(mediaPlayer != null) {
            PlaybackRegistry.getInstance().add(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // one toggle a tap, however long the finger stays down
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            toggleControllerVisibility();
        }
        return super.dispatchTouchEvent(event);
    }

    public void toggleControllerVisibility() {
        // if touch too frequently then ignore
        if(System.currentTimeMillis() - lastTouchTime < 100) {
            return;
        }
        lastTouchTime = System.currentTimeMillis();
        if(this.videoController != null && !disableControllerVisibility) {
            if(this.videoController.isShown()) {
                hideController();
            } else {
                showController();
            }
        }
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {

            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            // CROP fills the spec width and derives height from the video's aspect. Example: spec
            // 1080x600 and video 1920x1080 give 1080*1080 = 1166400 >= 1920*600 = 1152000, so h =
            // 1080*1080/1920 = 607. When the height side wins, the width is derived from the spec
            // height instead.
            if(scaleType == ScaleType.CROP && (widthSpecSize != 0 || heightSpecSize != 0)) {
                int w = widthSpecSize;
                int h = heightSpecSize;
                if (widthSpecSize * videoHeight >= videoWidth * heightSpecSize && widthSpecSize != 0) {
                    if (videoHeight * widthSpecSize > videoWidth * heightSpecSize || heightSpecSize == 0) {
                        h = videoHeight * widthSpecSize / videoWidth;
                    }
                } else {
                    w = videoWidth * heightSpecSize / videoHeight;
                }
                // The result is capped at the screen's pixel size.
                DisplayMetrics displayMetrics = getContext().getApplicationContext().getResources().getDisplayMetrics();
                int maxWidth = displayMetrics.widthPixels;
                int maxHeight = displayMetrics.heightPixels;

                width = w > maxWidth ? maxWidth : w;
                height = h > maxHeight ? maxHeight : h;
            } else if(scaleType == ScaleType.CENTER_CROP) {
                // The measured size stays the default; TextureView stretches the frame to the
                // view, and the transform scales it back to its aspect about the centre. Example:
                // view 1000x1000 and video 1920x1080 give scales 0.521 and 0.926, so sx = 1.778
                // and sy = 1, cropping the sides.
                float widthScale = width * 1.0f / videoWidth;
                float heightScale = height * 1.0f / videoHeight;

                final float scale = Math.max(widthScale, heightScale);
                final int x = width / 2;
                final int y = height / 2;

                float sx = scale / widthScale;
                float sy = scale / heightScale;
                final Matrix tm = getMatrix();
                tm.setScale(sx, sy, x, y);
                setTransform(tm);
            } else if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                // Fits inside both exact sizes, keeping aspect. Example: spec 1080x1080 and video
                // 1920x1080 give 1920*1080 > 1080*1080, so height = 1080*1080/1920 = 607 and width
                // = 1080.
                if (videoWidth * heightSpecSize < widthSpecSize * videoHeight) {
                    width = videoWidth * heightSpecSize / videoHeight;
                    height = heightSpecSize;
                } else if (videoWidth * heightSpecSize > widthSpecSize * videoHeight) {
                    height = videoHeight * widthSpecSize / videoWidth;
                    width = widthSpecSize;
                } else {
                    width = widthSpecSize;
                    height = heightSpecSize;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                // The width is exact and the height follows the aspect; if that exceeds an AT_MOST
                // limit, both take the spec sizes.
                height = videoHeight * widthSpecSize / videoWidth;
                if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                    width = widthSpecSize;
                    height = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                width = videoWidth * heightSpecSize / videoHeight;
                if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                    height = heightSpecSize;
                }
            } else {
                // Natural size, shrunk to the AT_MOST limits keeping aspect. Example: video
                // 1920x1080 under AT_MOST 1080x2000: the height fits, the width does not, so
                // height = 1080*1080/1920 = 607 and width = 1080.
                width = videoWidth;
                height = videoHeight;
                if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                    width = width * heightSpecSize / height;
                    height = heightSpecSize;
                }
                if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                    height = videoHeight * widthSpecSize / videoWidth;
                    width = widthSpecSize;
                }
            }

        } else {
            // Before the video size is known, a preset ratio shapes the spec sizes. Example: ratio
            // 16:9 and spec 1080x1080 give 1080*9 < 16*1080, so height = 9*1080/16 = 607.
            if (ratioWidth > 0 && ratioHeight > 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
                height = MeasureSpec.getSize(heightMeasureSpec);
                if (width * ratioHeight >= ratioWidth * height && height != 0) {
                    if (ratioHeight * width > ratioWidth * height || width == 0) {
                        width = ratioWidth * height / ratioHeight;
                    }
                } else {
                    height = ratioHeight * width / ratioWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    private void requestAudioFocus() {
        // Transient focus on the music stream is requested with no focus listener, only while
        // unmuted and in PLAY.
        if(!muted && state == PlayerState.PLAY) {
            if (audioManager != null) {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
    }

    private void abandonAudioFocus() {
        if(audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Process-wide list of parked detached views, held weakly. The queue holds 16, but getMaxSize
     * caps use at five.
     */
    private static class PlaybackRegistry {
        private volatile static PlaybackRegistry instance;

        private ArrayBlockingQueue<WeakReference<CustomVideoView>> registry = null;
        private int maxSize = -1;

        // private constructor
        private PlaybackRegistry() {
            registry = new ArrayBlockingQueue<>(16);
        }

        public static PlaybackRegistry getInstance() {
            if (instance == null) {
                synchronized (PlaybackRegistry.class) {
                    if (instance == null) {
                        instance = new PlaybackRegistry();
                    }
                }
            }
            return instance;
        }

        public boolean add(CustomVideoView item) {
            if (item == null) {
                return false;
            }
            if(getMaxSize() == 0) {
                return false;
            }

            // When full, the oldest entry is polled and its player released before the new entry
            // goes in. Example: a sixth parked view evicts the first; a cleared reference is
            // simply dropped.
            if(registry.size() == getMaxSize()) {
                WeakReference<CustomVideoView> oldest = registry.poll();
                if (oldest != null) {
                    CustomVideoView view = oldest.get();
                    if (view != null) {
                        view.releaseMediaPlayer();
                    }
                }
            }

            return registry.offer(new WeakReference<CustomVideoView>(item));
        }

        public boolean remove(CustomVideoView item) {
            if (item == null) {
                return false;
            }

            WeakReference<CustomVideoView> weakItem = null;
            for (WeakReference<CustomVideoView> wr : registry) {
                // Matches by identity against each referent.
                if (item == wr.get()) {
                    weakItem = wr;
                    break;
                }
            }

            if (weakItem != null) {
                return registry.remove(weakItem);
            }

            return false;
        }

        /**
         * Fixed lazily at five; a value of 0 would make add refuse every view.
         */
        private int getMaxSize() {
            if(maxSize >= 0) {
                return maxSize;
            }
            maxSize = 5;
            return maxSize;
        }
    }
}
