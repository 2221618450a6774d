/*
 * FrameLayout that hosts an ad's media, such as the moved video player, and sizes itself to the
 * video's aspect ratio once setVideoSize gets positive values. All clicks pass through one
 * internal listener that calls a primary and an extra listener in turn. Attach, detach, window
 * focus, window visibility and every dispatched touch are forwarded to a ViewStatusListener. The
 * last attach state is recorded so a listener set late still hears it.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 原生广告媒体容器
 */
public class NativeMediaView extends FrameLayout {

    /**
     * Set only through setOnClickListener with a ClickListener instance.
     */
    private ClickListener clickListener;
    private ClickListener extraClickListener;
    private ViewStatusListener viewStatusListener;

    // 1 初始, 2 已attach, 3 已detach
    private int attachState = 1;
    private int videoWidth;
    private int videoHeight;

    /**
     * Calls the primary listener first, then the extra one; either may be null.
     */
    private final ClickListener internalClickListener = new ClickListener() {

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            if (extraClickListener != null) {
                extraClickListener.onClick(v);
            }
        }
    };

    public NativeMediaView(Context context) {
        super(context);
    }

    public NativeMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // A listener that is not a ClickListener, null included, is ignored, so neither the
        // primary listener nor the registered listener changes.
        if (l instanceof ClickListener) {
            clickListener = (ClickListener) l;
            super.setOnClickListener(internalClickListener);
        }
    }

    /**
     * Always registers the internal listener, even for null, which then only calls the primary
     * listener.
     */
    public void setExtraOnClickListener(ClickListener l) {
        this.extraClickListener = l;
        super.setOnClickListener(internalClickListener);
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    public void setViewStatusListener(ViewStatusListener listener) {
        this.viewStatusListener = listener;
        if (viewStatusListener == null) {
            return;
        }
        // Replays the recorded state: attached calls onAttach at once, detached calls onDetach,
        // and the initial state calls nothing.
        switch (attachState) {
            case 2:
                viewStatusListener.onAttach();
                break;
            case 3:
                viewStatusListener.onDetach();
                break;
            default:
                break;
        }
    }

    public void dispatchClick(View v) {
        // Lets code fire the same pair of listeners without a touch.
        internalClickListener.onClick(v);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) {
            int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Offered size too tall for the video, or height 0: keep the width. E.g. 1280x720
            // video in 1080x1920 gives 777600 < 2457600, so the height is 1080*720/1280 = 607,
            // plus 1 = 608.
            if (viewWidth * videoHeight < videoWidth * viewHeight || viewHeight == 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth * videoHeight / videoWidth + 1, MeasureSpec.EXACTLY);
            } else if (videoHeight * viewWidth > videoWidth * viewHeight || viewWidth == 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(videoWidth * viewHeight / videoHeight + 1, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
            } else {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (viewStatusListener != null) {
            // The listener sees every touch before the children, and the return value is not
            // affected.
            viewStatusListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recorded before notifying so a listener set later can be replayed the same state.
        attachState = 2;
        if (viewStatusListener != null) {
            viewStatusListener.onAttach();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachState = 3;
        if (viewStatusListener != null) {
            viewStatusListener.onDetach();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (viewStatusListener != null) {
            viewStatusListener.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (viewStatusListener != null) {
            viewStatusListener.onVisibilityChanged(visibility);
        }
    }
}
