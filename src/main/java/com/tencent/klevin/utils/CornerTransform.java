/*
 * Copies a bitmap into a new one with its corners rounded by a fixed radius in pixels.
 */
package com.tencent.klevin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 图片圆角处理，圆角半径单位为像素。
 */
public class CornerTransform {

    private final float radiusPx;

    public CornerTransform(float radiusPx) {
        this.radiusPx = radiusPx;
    }

    /**
     * The corners become transparent, so the result is always ARGB_8888.
     */
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader fills the round rectangle with the source's own pixels. The rectangle matches
        // the bitmap size, so CLAMP only affects the edge pixels.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The source is neither changed nor recycled. For example, a radius of 16 on a 100x100
        // image cuts a 16 px arc at each corner.
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()),
                radiusPx, radiusPx, paint);
        return output;
    }
}
