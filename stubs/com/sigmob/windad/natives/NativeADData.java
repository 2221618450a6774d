// Stand-in of the Sigmob ad SDK (an ad service): plain, no network; what fills is what the caller registered.
package com.sigmob.windad.natives;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sigmob.windad.WindAdError;

import java.util.List;

/**
 * One native ad: its texts, logo, images and video length, and the binding of the caller's views.
 * A bound ad counts as exposed; clicks on the click and creative views are the ad's clicks; the
 * close mark it adds opens the dislike dialog. A bound video plays for its length on the main
 * looper.
 */
public class NativeADData {

    public interface NativeADMediaListener {
        void onVideoLoad();

        void onVideoError(WindAdError error);

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();
    }

    public interface DislikeInteractionCallback {
        void onSelected(int position, String value, boolean enforce);

        void onCancel();

        void onShow();
    }

    private final String title;
    private final String desc;
    private final String iconUrl;
    private final String ctaText;
    /** 0 text only, 1 one small image, 2 one large image, 3 three images, 4 video */
    private final int adPatternType;
    private final Bitmap logo;
    /** the video's length; 0 when the ad has no video */
    private final long videoMs;
    private final Bitmap[] images;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeADMediaListener mediaListener;
    private Activity dislikeActivity;
    private DislikeInteractionCallback dislikeCallback;

    public NativeADData(String title, String desc, String iconUrl, String ctaText, int adPatternType) {
        this(title, desc, iconUrl, ctaText, adPatternType, null, 0);
    }

    public NativeADData(String title, String desc, String iconUrl, String ctaText, int adPatternType,
                        Bitmap logo, long videoMs, Bitmap... images) {
        this.title = title;
        this.desc = desc;
        this.iconUrl = iconUrl;
        this.ctaText = ctaText;
        this.adPatternType = adPatternType;
        this.logo = logo;
        this.videoMs = videoMs;
        this.images = images;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCTAText() {
        return ctaText;
    }

    public int getAdPatternType() {
        return adPatternType;
    }

    public Bitmap getAdLogo() {
        return logo;
    }

    public void bindViewForInteraction(Context context, ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                       FrameLayout.LayoutParams closeParams, final NativeADEventListener listener) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked();
            }
        };
        setOnClick(clickViews, click);
        setOnClick(creativeViews, click);
        TextView close = new TextView(context);
        close.setText("\u00d7");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDislike();
            }
        });
        container.addView(close, closeParams != null ? closeParams
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Exposure is reported as soon as the ad binds, while the real SDK waits until the ad's
        // views are on screen.
        listener.onADExposed();
    }

    private static void setOnClick(List<View> views, View.OnClickListener click) {
        if (views != null) {
            for (View view : views) {
                view.setOnClickListener(click);
            }
        }
    }

    public void bindMediaView(Context context, ViewGroup mediaView, NativeADMediaListener listener) {
        if (videoMs <= 0) {
            listener.onVideoError(new WindAdError(600, "the ad has no video"));
            return;
        }
        mediaListener = listener;
        listener.onVideoLoad();
        // Nothing plays in mediaView here: start is reported at once and completion after videoMs
        // on the main looper, with no video shown.
        listener.onVideoStart();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaListener != null) {
                    mediaListener.onVideoCompleted();
                }
            }
        }, videoMs);
    }

    /**
     * The default image resource is ignored here, and the views get the constructor's bitmaps,
     * with nothing loaded from the network.
     */
    public void bindImageViews(Context context, List<ImageView> imageViews, int defaultImageRes) {
        for (int i = 0; i < imageViews.size() && i < images.length; i++) {
            imageViews.get(i).setImageBitmap(images[i]);
        }
    }

    /**
     * This only tells the media listener, because there is no video to pause or resume.
     */
    public void pauseVideo() {
        if (mediaListener != null) {
            mediaListener.onVideoPause();
        }
    }

    public void resumeVideo() {
        if (mediaListener != null) {
            mediaListener.onVideoResume();
        }
    }

    public void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback callback) {
        dislikeActivity = activity;
        dislikeCallback = callback;
    }

    private void showDislike() {
        if (dislikeCallback == null) {
            return;
        }
        final DislikeInteractionCallback callback = dislikeCallback;
        // Only one fixed reason is offered here, while the real dialog lists the SDK's own
        // reasons.
        final String[] reasons = {"not interested"};
        AlertDialog dialog = new AlertDialog.Builder(dislikeActivity)
                .setItems(reasons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onSelected(which, reasons[which], false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        callback.onCancel();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                callback.onShow();
            }
        });
        dialog.show();
    }

    public void destroy() {
        mediaListener = null;
        dislikeCallback = null;
    }
}
