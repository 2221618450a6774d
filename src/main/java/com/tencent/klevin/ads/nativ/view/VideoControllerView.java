/*
 * Video overlay built in code from a bottom progress bar, cover image, loading spinner, mute
 * button and play button. Each show* method sets playState and which of these are visible. show
 * and hide toggle the play button, and in control mode 1 also the mute button, with a 2-second
 * auto-hide. A play tap is passed to a ControllerListener when one is set; otherwise it pauses or
 * plays the VideoPlayer given to setMediaPlayer. Without a player, mute and play taps do nothing
 * and the icons show unmuted and resume.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tencent.klevin.R;
import com.tencent.klevin.base.image.CacheControl;
import com.tencent.klevin.base.image.ImageLoadListener;
import com.tencent.klevin.base.image.ImageLoader;
import com.tencent.klevin.utils.DeviceUtils;
import com.tencent.klevin.utils.StringUtils;

public class VideoControllerView extends FrameLayout implements VideoController {
    private VideoPlayer mediaPlayer;
    private LinearProgressBar progressBar;
    private ImageView coverImage;
    private ProgressBar loadingBar;
    private ImageView muteButton;
    private ImageView playButton;
    /**
     * Last play button side set from the width; layout params are only reset when it changes.
     */
    private int lastButtonSize;
    /**
     * isShown is overridden to return this flag, so callers get the controller's own state, not
     * View visibility.
     */
    private boolean controllerShown;
    // 1 加载中, 2 封面, 3 播放中, 4 暂停, 5 停止, 6 播放完成
    private int playState;
    private int controlMode;
    private String coverUrl;
    /**
     * Set by the cover load callbacks; showStopped shows the cover only when this is true.
     */
    private boolean coverLoaded;
    private ControllerListener controllerListener;

    /**
     * Posted 100 ms after a play tap, so the icon is refreshed after the player's state changes.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updatePlayButton();
        }
    };

    /**
     * Posted 2000 ms ahead by scheduleHide.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public VideoControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public VideoControllerView(Context context) {
        this(context, null);
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setMediaPlayer(VideoPlayer player) {
        mediaPlayer = player;
    }

    @Override
    public void show() {
        if (isShown()) {
            return;
        }
        // Refused while loading (1) or paused (4).
        if (playState == 1 || playState == 4) {
            return;
        }
        controllerShown = true;
        playButton.setVisibility(VISIBLE);
        updatePlayButton();
        if (isControlEnabled()) {
            muteButton.setVisibility(VISIBLE);
            updateMuteIcon();
            // Auto-hide only in mode 1; in mode 0 the controller stays until hide is called.
            scheduleHide(false);
        }
    }

    @Override
    public void hide() {
        if (!isShown()) {
            return;
        }
        controllerShown = false;
        playButton.setVisibility(GONE);
        if (isControlEnabled()) {
            muteButton.setVisibility(GONE);
            // true only cancels any pending hide, nothing new is posted.
            scheduleHide(true);
        }
    }

    @Override
    public boolean isShown() {
        return controllerShown;
    }

    @Override
    public void updateMuteIcon() {
        boolean isMute = mediaPlayer != null && mediaPlayer.isMuted();
        muteButton.setImageResource(isMute ? R.mipmap.klevin_mute_on : R.mipmap.klevin_mute_off);
    }

    public void updatePlayButton() {
        // Side is 68/360 of the width, e.g. 1080 px gives 204 px; before layout the width is 0,
        // which equals the initial lastButtonSize, so the 68 dp default stays.
        int actualWidth = getWidth() * 68 / 360;
        if (actualWidth != lastButtonSize) {
            lastButtonSize = actualWidth;
            ViewGroup.LayoutParams lp = playButton.getLayoutParams();
            lp.height = actualWidth;
            lp.width = actualWidth;
            playButton.setLayoutParams(lp);
        }

        boolean isPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
        playButton.setImageResource(isPlaying ? R.mipmap.klevin_video_pause : R.mipmap.klevin_video_resume);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void loadCover(String videoCoverUrl) {
        // An empty URL is ignored, keeping the previous cover and coverLoaded.
        if (StringUtils.isEmpty(videoCoverUrl)) {
            return;
        }
        coverUrl = videoCoverUrl;
        ImageLoader.get().load(coverUrl)
                .cachePolicy(CacheControl.NO_CACHE, CacheControl.NO_STORE)
                .config(Bitmap.Config.RGB_565)
                .into(coverImage, new ImageLoadListener() {
                    @Override
                    public void onSuccess() {
                        coverLoaded = true;
                    }

                    @Override
                    public void onError(Exception e) {
                        coverLoaded = false;
                    }
                });

    }

    public void showReplay() {
        // State 6 is allowed by show, so the replay button appears.
        playState = 6;
        loadingBar.setVisibility(GONE);
        coverImage.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        show();
    }

    public void showLoading() {
        // Loading hides the controller, and show refuses to bring it back until the state changes.
        playState = 1;
        loadingBar.setVisibility(VISIBLE);
        coverImage.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        hide();
    }

    public void showCover() {
        // Changes no shown state and no buttons.
        playState = 2;
        loadingBar.setVisibility(GONE);
        coverImage.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    public void showPlaying() {
        playState = 3;
        loadingBar.setVisibility(GONE);
        coverImage.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        updatePlayButton();
    }

    public void showPaused() {
        playState = 4;
        loadingBar.setVisibility(GONE);
        coverImage.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        updatePlayButton();
    }

    public void showStopped() {
        playState = 5;
        loadingBar.setVisibility(GONE);
        // The cover appears only when it actually loaded; otherwise it is hidden.
        coverImage.setVisibility(coverLoaded ? VISIBLE : GONE);
        progressBar.setVisibility(GONE);
        updatePlayButton();
    }

    public void setControllerListener(ControllerListener listener) {
        controllerListener = listener;
    }

    /**
     * 设置控制器模式
     *
     * @param mode 0 或 1，其他值按 0 处理；1 时显示静音按钮并自动隐藏控制器
     */
    public void setControlMode(int mode) {
        // Any other value falls back to 0, e.g. 5 becomes 0.
        if (mode < 0 || mode > 1) {
            mode = 0;
        }
        controlMode = mode;

        // The mute button is visible only while the controller is shown and the mode is 1.
        if (isShown()) {
            muteButton.setVisibility(isControlEnabled() ? VISIBLE : GONE);
        } else {
            muteButton.setVisibility(GONE);
        }
        updateMuteIcon();
    }

    private void initViews(Context context) {
        // Fully transparent background, so the video underneath shows through.
        setBackgroundColor(Color.parseColor("#00000000"));

        progressBar = new LinearProgressBar(context);
        progressBar.setColors(
                getResources().getColor(R.color.klevin_native_video_progress_background_color),
                getResources().getColor(R.color.klevin_native_video_progress_foreground_color));
        // Children added later draw on top: progress bar, cover, spinner, mute button, play
        // button.
        LayoutParams progressLp = new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dp2px(context, 4));
        progressLp.gravity = Gravity.BOTTOM;
        addView(progressBar, progressLp);

        coverImage = new ImageView(context);
        LayoutParams coverLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        coverLp.gravity = Gravity.CENTER;
        addView(coverImage, coverLp);

        loadingBar = new ProgressBar(context);
        LayoutParams loadingLp = new LayoutParams(DeviceUtils.dp2px(context, 40), DeviceUtils.dp2px(context, 40));
        loadingLp.gravity = Gravity.CENTER;
        addView(loadingBar, loadingLp);

        muteButton = new ImageView(context);
        int muteSize = DeviceUtils.dp2px(context, 24);
        LayoutParams muteLp = new LayoutParams(muteSize, muteSize);
        muteLp.gravity = Gravity.TOP | Gravity.RIGHT;
        muteLp.topMargin = muteLp.rightMargin = DeviceUtils.dp2px(context, 8);
        addView(muteButton, muteLp);
        muteButton.setVisibility(GONE);
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap restarts the 2-second hide timer in mode 1.
                toggleMute();
                if (isControlEnabled()) {
                    scheduleHide(false);
                }
            }
        });

        playButton = new ImageView(context);
        int playSize = DeviceUtils.dp2px(context, 68);
        LayoutParams playLp = new LayoutParams(playSize, playSize);
        playLp.gravity = Gravity.CENTER;
        addView(playButton, playLp);
        playButton.setVisibility(GONE);
        playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePlay();
                if (isControlEnabled()) {
                    scheduleHide(false);
                }
            }
        });
    }

    private boolean isControlEnabled() {
        return controlMode == 1;
    }

    private void scheduleHide(boolean hideImmediately) {
        // Removing first keeps at most one pending hide.
        removeCallbacks(hideRunnable);
        if (!hideImmediately) {
            postDelayed(hideRunnable, 2000);
        }
    }

    private void toggleMute() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isMuted()) {
            mediaPlayer.unmute();
        } else {
            mediaPlayer.mute();
        }
        updateMuteIcon();
    }

    private void togglePlay() {
        // Taps are ignored while loading or paused.
        if (playState == 1 || playState == 4) {
            return;
        }
        // With a listener the player is not touched: state 6 calls onReplay, any other state calls
        // onPlayClick.
        if (controllerListener != null) {
            if (playState == 6) {
                controllerListener.onReplay();
            } else {
                controllerListener.onPlayClick();
            }
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
        // From stopped, switch to the playing layout and reset the progress to 0 before playing.
        if (playState == 5) {
            showPlaying();
            progressBar.setProgress(0);
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.play();
        }
        // Any earlier pending refresh is replaced, so only one icon update runs.
        removeCallbacks(updateRunnable);
        postDelayed(updateRunnable, 100);
    }

    /**
     * 播放控制回调
     */
    public interface ControllerListener {

        /**
         * 开始播放回调
         */
        void onPlayClick();

        /**
         * 重新播放回调
         */
        void onReplay();
    }
}
