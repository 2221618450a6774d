/*
 * ImageView that, when both ratio fields are positive, replaces the measure specs with exact ones
 * keeping that aspect ratio inside the offered size; otherwise it measures as a plain ImageView.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NativeImageView extends ImageView {

    private int ratioWidth;
    private int ratioHeight;

    public NativeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratioWidth > 0 && ratioHeight > 0) {
            int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Offered size too tall for the ratio, or height 0: width is kept. E.g. 360x300 at
            // 16:9 gives 3240 < 4800, so the view becomes 360x202 (integer division truncates).
            if (viewWidth * ratioHeight < ratioWidth * viewHeight || viewHeight == 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth * ratioHeight / ratioWidth, MeasureSpec.EXACTLY);
            } else if (ratioHeight * viewWidth > ratioWidth * viewHeight || viewWidth == 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(ratioWidth * viewHeight / ratioHeight, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
            } else {
                // Exact ratio match: the offered size is kept, but forced to EXACTLY whatever the
                // original mode was.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
