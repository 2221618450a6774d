/*
 * Told once per into() call with a listener: onSuccess after the bitmap is set, or onError.
 */
package com.tencent.klevin.base.image;

/**
 * 图片加载结果回调，在主线程调用。
 */
public interface ImageLoadListener {

    void onSuccess();

    void onError(Exception e);
}
