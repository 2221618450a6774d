package com.tencent.klevin.ads.nativ.view;

import android.view.View;

/**
 * NativeMediaView 接受的点击监听
 */
public interface ClickListener extends View.OnClickListener {
}
