package com.tencent.klevin.ads.nativ.view;

import android.view.ViewGroup;

import com.tencent.klevin.utils.ThreadUtils;

import java.lang.ref.WeakReference;

/**
 * NativeVideoHolder keeps the video player, its controller and their state while the player
 * is moved from one container to another.
 * <p>
 * A view has to be removed from its old parent before it can be added to another ViewGroup,
 * so attaching is retried after a short delay when the views still had a parent.
 */
public class NativeVideoHolder {

    /**
     * All state is static, so the holder serves one video at a time; clearState resets it to the
     * field defaults.
     */
    private static WeakReference<ViewGroup> containerRef;
    private static CustomVideoView videoView;
    private static VideoControllerView controllerView;
    private static VideoControllerView.ControllerListener controllerListener;
    private static int videoWidth;
    private static int videoHeight;
    /**
     * When true, prepareDetach mutes the player; otherwise it unmutes it.
     */
    private static boolean autoPlay = true;
    /**
     * Read by NativeAdDetailActivity to decide whether playback continues after it closes.
     */
    private static int playPolicy = 1;

    public interface AttachCallback {
        void onAttached();
    }

    /**
     * @return the container the video player goes back to, or null
     */
    public static ViewGroup getContainer() {
        // Null if no container was set, the state was cleared, or the container was collected.
        return containerRef != null ? containerRef.get() : null;
    }

    /**
     * @param container the container the video player goes back to; held weakly
     */
    public static void setContainer(ViewGroup container) {
        // Held weakly so the holder alone does not keep the container alive.
        containerRef = new WeakReference<>(container);
    }

    public static CustomVideoView getVideoView() {
        return videoView;
    }

    public static void setVideoView(CustomVideoView videoView) {
        NativeVideoHolder.videoView = videoView;
    }

    public static VideoControllerView getControllerView() {
        return controllerView;
    }

    public static void setControllerView(VideoControllerView controllerView) {
        NativeVideoHolder.controllerView = controllerView;
    }

    /**
     * @return the listener set on the controller when it is detached again, may be null
     */
    public static VideoControllerView.ControllerListener getControllerListener() {
        return controllerListener;
    }

    public static void setControllerListener(VideoControllerView.ControllerListener controllerListener) {
        NativeVideoHolder.controllerListener = controllerListener;
    }

    public static int getVideoWidth() {
        return videoWidth;
    }

    public static void setVideoWidth(int videoWidth) {
        NativeVideoHolder.videoWidth = videoWidth;
    }

    public static int getVideoHeight() {
        return videoHeight;
    }

    public static void setVideoHeight(int videoHeight) {
        NativeVideoHolder.videoHeight = videoHeight;
    }

    /**
     * @return true - the video player is muted when it is detached again
     */
    public static boolean isAutoPlay() {
        return autoPlay;
    }

    public static void setAutoPlay(boolean autoPlay) {
        NativeVideoHolder.autoPlay = autoPlay;
    }

    /**
     * @return current policy for video's auto-play: 1 always, 0 only on wifi
     */
    public static int getPlayPolicy() {
        return playPolicy;
    }

    public static void setPlayPolicy(int playPolicy) {
        NativeVideoHolder.playPolicy = playPolicy;
    }

    public static boolean isCurrentVideo(CustomVideoView videoView) {
        // Compares by reference, not equality.
        return videoView == NativeVideoHolder.videoView;
    }

    /**
     * Attach videoView and controllerView to container like NativeMediaView
     *
     * @param container      the new parent
     * @param videoView      the video player
     * @param controllerView the controller of the video player
     * @param callback       called once both views are added, may be null
     */
    public static void attachToContainer(final ViewGroup container, final CustomVideoView videoView,
                                         final VideoControllerView controllerView, final AttachCallback callback) {
        // If any argument is null nothing happens and the callback is never called;
        // reattachToContainer then keeps its state.
        if (container == null || videoView == null || controllerView == null) {
            return;
        }

        boolean needDelay = false;
        if (videoView.getParent() instanceof ViewGroup) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
            // A removed view is added again only on a later pass, which finds both views without a
            // parent.
            needDelay = true;
        }
        if (controllerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) controllerView.getParent()).removeView(controllerView);
            needDelay = true;
        }
        if (needDelay) {
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry runs the full check again, so the callback fires once, on the pass
                    // that adds the views.
                    attachToContainer(container, videoView, controllerView, callback);
                }
            }, 50);
        } else {
            // The video is added first so the controller is drawn on top of it.
            container.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(controllerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (callback != null) {
                callback.onAttached();
            }
        }
    }

    /**
     * Attach the video player and its controller back to the saved container, then clear the state.
     */
    public static void reattachToContainer() {
        final ViewGroup container = getContainer();
        if (container == null) {
            // With no container to return to, the state is dropped right away.
            clearState();
            return;
        }
        attachToContainer(container, getVideoView(), getControllerView(), new AttachCallback() {
            @Override
            public void onAttached() {
                // The state is cleared only after both views are back in the container.
                NativeVideoHolder.clearState();
            }
        });
    }

    public static void prepareDetach() {
        final CustomVideoView videoView = NativeVideoHolder.videoView;
        if (videoView != null) {
            videoView.setDisableChangeControllerVisibility(true);
            if (isAutoPlay()) {
                videoView.mute();
            } else {
                videoView.unmute();
            }
        }

        VideoControllerView controllerView = NativeVideoHolder.controllerView;
        if (controllerView != null) {
            // Mode 0 hides the mute button and stops auto-hiding.
            controllerView.setControlMode(0);
            // Restores the listener saved for the original container, so its taps go back to the
            // list item.
            controllerView.setControllerListener(getControllerListener());
        }
    }

    public static void clearState() {
        containerRef = null;
        videoView = null;
        controllerView = null;
        controllerListener = null;
        videoWidth = 0;
        videoHeight = 0;
        autoPlay = true;
        playPolicy = 1;
    }
}
