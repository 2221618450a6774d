/*
 * Shows an interstitial image ad. onCreate fixes portrait except on Android O, inflates the
 * layout, starts loading the local creative image and then binds the clicks. The close button and
 * logo start invisible and appear once loading ends, whether it succeeds or fails, and a failure
 * is also reported. The close button's placement depends on orientation and image shape. onAdShow
 * is called right after the load starts, not when it succeeds.
 */
package com.tencent.klevin.ads.view;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.klevin.R;
import com.tencent.klevin.ads.core.AdErrorCode;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.image.ImageLoadListener;
import com.tencent.klevin.base.image.CacheControl;
import com.tencent.klevin.base.image.ImageLoader;
import com.tencent.klevin.utils.AdDownloadHelper;
import com.tencent.klevin.utils.ClickUtils;
import com.tencent.klevin.utils.CornerTransform;
import com.tencent.klevin.utils.DeviceUtils;

import java.io.File;

/**
 * 插屏广告的展示页面
 */
public class InterstitialAdActivity extends BaseInterstitialAdActivity {

    private ImageView adImageView;

    /**
     * 展示图片上面的 关闭按钮
     */
    private ImageView closeButton;

    // 广告logo
    private ImageView adLogoView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.klevin_activity_ad_interstitial);
        // initViews must run first, because loadAdImage and bindClickListeners use the views it
        // finds.
        initViews();
        loadAdImage();
        bindClickListeners();
    }

    @Override
    protected String getListenerKey() {
        return "interstitialAdActivity";
    }

    private void bindClickListeners() {
        // 绑定图片点击
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeat taps are ignored, so one tap reports one click and starts one
                // download.
                if (ClickUtils.isFastClick()) {
                    return;
                }

                onAdClick();
                AdDownloadHelper.download(InterstitialAdActivity.this, adInfo.getDownloadUrl(), adInfo);
            }
        });
        // 绑定关闭按钮
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close is reported before finishing, and a fade replaces the default exit
                // animation.
                onAdClosed();
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    private void initViews() {
        adImageView = findViewById(R.id.klevin_iv_interstitial);
        closeButton = findViewById(R.id.klevin_iv_close);
        adLogoView = findViewById(R.id.klevin_iv_ad_logo);
        // INVISIBLE rather than GONE keeps the views' space, so the close button's position rules
        // still apply while it is hidden.
        setViewVisible(closeButton, false);
        setViewVisible(adLogoView, false);
    }

    private void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 加载广告内容
     */
    private void loadAdImage() {
        // These params are changed in place below. Rules added to them move the close button on
        // the next layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();

        // Without a local file nothing loads; the close button shows at once and the logo stays
        // invisible.
        if (!TextUtils.isEmpty(adInfo.getCreativeLocalFile())){
            // Loads straight from the file with no cache read or write, rounds the corners, and
            // decodes as RGB_565, which has no alpha channel.
            ImageLoader.get()
                    .load(new File(adInfo.getCreativeLocalFile()))
                    .transform(new CornerTransform(40.0F))
                    .cachePolicy(CacheControl.NO_CACHE, CacheControl.NO_STORE)
                    .config(Bitmap.Config.RGB_565)
                    .into(adImageView, new ImageLoadListener() {
                        @Override
                        public void onSuccess() {
                            setViewVisible(closeButton, true);
                            setViewVisible(adLogoView, true);
                        }

                        @Override
                        public void onError(Exception e) {
                            // Even on failure the close button and logo are shown, so the user can
                            // still leave.
                            setViewVisible(closeButton, true);
                            setViewVisible(adLogoView, true);
                            // 图片展示失败上报
                            EventReporter.report("InterstitialAD",
                                    adInfo.getRequestId(),
                                    "show_pic_error",
                                    AdErrorCode.AD_IMG_SHOW_ERROR.code,
                                    e.getMessage(),
                                    "",
                                    0,
                                    "",
                                    "error",
                                    position,
                                    0
                            );
                        }
                    });
        } else {
            setViewVisible(closeButton, true);
        }

        // Landscape or a square image puts the close button above the image, and otherwise it
        // aligns with the image's top. Both portrait cases stretch the image to full width with
        // zero side margins.
        if (DeviceUtils.isLandscape(this)) {
            params.addRule(RelativeLayout.ABOVE, R.id.klevin_iv_interstitial);
        } else if (adInfo != null && adInfo.getImageInfo() != null
                && adInfo.getImageInfo().isSquare()) {
            // 展示图片是方的
            RelativeLayout.LayoutParams interParams =
                    (RelativeLayout.LayoutParams) adImageView.getLayoutParams();
            interParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            interParams.leftMargin = 0;
            interParams.rightMargin = 0;
            params.addRule(RelativeLayout.ABOVE, R.id.klevin_iv_interstitial);
        } else {
            RelativeLayout.LayoutParams interParams =
                    (RelativeLayout.LayoutParams) adImageView.getLayoutParams();
            interParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            interParams.leftMargin = 0;
            interParams.rightMargin = 0;
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.klevin_iv_interstitial);
        }
        // Called right after the load starts, whatever the result of the load.
        onAdShow();
    }
}
