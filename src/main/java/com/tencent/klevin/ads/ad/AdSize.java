/*
 * An immutable width and height pair; values are stored as given, and nothing here checks them or
 * treats -1 specially.
 */
package com.tencent.klevin.ads.ad;

/**
 * An ad view's size in dp; -1 fills its container.
 */
public class AdSize {
    private final float width;
    private final float height;

    public AdSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
