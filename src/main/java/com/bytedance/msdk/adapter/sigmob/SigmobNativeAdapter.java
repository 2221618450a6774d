/*
 * Adapts the Sigmob native ad SDK to the mediation layer's native ad interface. loadAd stores the
 * context and checks the slot and the origin type. loadNativeAd then sends one WindNativeUnifiedAd
 * request. On success it wraps each returned NativeADData in a SigmobNativeAd and passes the list
 * to notifyAdLoaded. Each SigmobNativeAd copies text fields and an image mode derived from the ad
 * pattern when it is built, and later binds the caller's views to the SDK data as a media view, a
 * single image or an image group according to that mode. SDK exposure, click, video and dislike
 * events go to the listeners held by the base ad, and every bind call uses the context saved in
 * loadAd.
 */
package com.bytedance.msdk.adapter.sigmob;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bytedance.msdk.adapter.ad.GMNativeBaseAdapter;
import com.bytedance.msdk.adapter.util.Logger;
import com.bytedance.msdk.adapter.util.UIUtils;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdErrorUtil;
import com.bytedance.msdk.api.format.TTMediaView;
import com.bytedance.msdk.api.format.TTNativeAdView;
import com.bytedance.msdk.api.v2.GMDislikeCallback;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMViewBinder;
import com.bytedance.msdk.base.TTBaseAd;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.natives.NativeADData;
import com.sigmob.windad.natives.NativeADEventListener;
import com.sigmob.windad.natives.WindNativeAdRequest;
import com.sigmob.windad.natives.WindNativeUnifiedAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SigmobNativeAdapter extends GMNativeBaseAdapter {

    public static final String TAG = "SigmobNativeAdapter";
    /**
     * Set at the start of loadAd and read later by loadNativeAd and by each SigmobNativeAd when it
     * binds views or builds the logo ImageView. It holds whatever Context the last loadAd
     * received.
     */
    private Context context;

    /**
     * Kept as a field because the load listener reads the result list back from it and destroy
     * releases it. Each loadNativeAd call replaces it.
     */
    private WindNativeUnifiedAd nativeUnifiedAd;


    /**
     * Wraps one NativeADData and, as an inner class, reads the outer context and TAG. A null
     * nativeAdData marks the ad as destroyed, and every SDK call below checks for it first.
     */
    class SigmobNativeAd extends TTBaseAd {
        NativeADData nativeAdData;

        public SigmobNativeAd(NativeADData nativeAdData) {
            this.nativeAdData = nativeAdData;
            setAdDescription(nativeAdData.getDesc());
            setIconUrl(nativeAdData.getIconUrl());
            setTitle(nativeAdData.getTitle());
            setActionText(nativeAdData.getCTAText());
            setSource(nativeAdData.getTitle());
            // Pattern types 0 to 4 map to image modes -1, 2, 3, 4 and 5. Any other pattern type
            // leaves the image mode as the base class set it. registerViewForInteraction binds by
            // these modes, so pattern 4 (mode 5) is the one that gets a media view.
            switch (nativeAdData.getAdPatternType()) {
                case 0:
                    setImageMode(-1);
                    break;
                case 1:
                    setImageMode(2);
                    break;
                case 2:
                    setImageMode(3);
                    break;
                case 3:
                    setImageMode(4);
                    break;
                case 4:
                    setImageMode(5);
                    break;
            }
            // Three keyword tests pick the interaction type. Text containing the first keyword
            // gives 4. Otherwise, text containing the second keyword or lacking the third gives 3.
            // Only text with the third keyword and neither of the others gives 5. For example, a
            // CTA with none of the three keywords gives 3.
            String ctaText = nativeAdData.getCTAText();
            if (ctaText.contains("下载")) {
                setInteractionType(4);
            } else if (ctaText.contains("详情") || !ctaText.contains("拨打")) {
                setInteractionType(3);
            } else {
                setInteractionType(5);
            }
        }

        @Override
        public boolean hasDestroyed() {
            return nativeAdData == null;
        }

        @Override
        public void onDestroy() {
            if (nativeAdData != null) {
                nativeAdData.destroy();
                nativeAdData = null;
            }
            super.onDestroy();
        }

        @Override
        public void onPause() {
            // The base pause runs first; the SDK video is paused only while the data is still
            // held.
            super.onPause();
            if (nativeAdData != null) {
                nativeAdData.pauseVideo();
            }
        }

        @Override
        public void onResume() {
            // Mirrors onPause: after onDestroy only the base resume runs.
            super.onResume();
            if (nativeAdData != null) {
                nativeAdData.resumeVideo();
            }
        }

        @Override
        public void registerViewForInteraction(@NonNull ViewGroup adContainer, List<View> clickViewList, List<View> creativeViewList, GMViewBinder gmViewBinder) {
            super.registerViewForInteraction(adContainer, clickViewList, creativeViewList, gmViewBinder);
            if (adContainer instanceof TTNativeAdView) {


                // 注册点击事件
                if (nativeAdData != null) {
                    // SDK exposure and click are forwarded to the base ad's native listener when
                    // one is set; errors and status changes are only logged.
                    nativeAdData.bindViewForInteraction( context,adContainer, clickViewList, creativeViewList, null, new NativeADEventListener() {
                        @Override
                        public void onADError(WindAdError error) {
                            Logger.d(TAG, "onADError error code :" + error.toString());
                        }

                        @Override
                        public void onADStatusChanged(String message) {
                            Logger.d(TAG, "onADStatusChanged: " + message);
                        }

                        @Override
                        public void onADExposed() {
                            if (mTTNativeAdListener != null) {
                                mTTNativeAdListener.onAdShow();
                            }
                            Logger.d(TAG, "onADExposed: ");
                        }

                        @Override
                        public void onADClicked() {
                            if (mTTNativeAdListener != null) {
                                mTTNativeAdListener.onAdClick();
                            }
                            Logger.d(TAG, "onADClicked: ");
                        }
                    });
                }


                // A ViewGroup logo slot is emptied, sized to a 38dp square and filled with a new
                // ImageView that matches its parent. A plain ImageView slot
                // just receives the bitmap. A slot of any other type is made visible but stays
                // empty.
                if (nativeAdData != null && nativeAdData.getAdLogo() != null) {
                    // 获取广告logo容器
                    View ttLogo = adContainer.findViewById(gmViewBinder.logoLayoutId);
                    if (ttLogo != null) {
                        ttLogo.setVisibility(View.VISIBLE);
                        if (ttLogo instanceof ViewGroup) {
                            ViewGroup logoLay = (ViewGroup) ttLogo;
                            logoLay.removeAllViews();
                            ImageView logo = new ImageView(context);
                            logo.setImageBitmap(nativeAdData.getAdLogo());
                            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);//居中显示
                            ViewGroup.LayoutParams layoutParams = ttLogo.getLayoutParams();
                            // dp2px converts 38dp for the context's screen density; at density 2
                            // that is 76 pixels for each side.
                            layoutParams.width = UIUtils.dp2px(context, 38);
                            layoutParams.height = UIUtils.dp2px(context, 38);
                            ttLogo.setLayoutParams(layoutParams);
                            logoLay.addView(logo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        } else if (ttLogo instanceof ImageView) {
                            ImageView logo = (ImageView) ttLogo;
                            logo.setImageBitmap(nativeAdData.getAdLogo());
                        }
                    }
                }
                // Mode 5 binds the view found by mediaViewId. If that id finds no TTMediaView,
                // nothing is bound and no video events are forwarded.
                if (getImageMode() == 5) {

                    TTMediaView mediaView = adContainer.findViewById(gmViewBinder.mediaViewId);

                    if (mediaView != null && nativeAdData != null) {
                        // Each media callback except load forwards to the base ad's video listener
                        // when one is set; load is only logged.
                        nativeAdData.bindMediaView(context,mediaView, new NativeADData.NativeADMediaListener() {
                            @Override
                            public void onVideoLoad() {
                                Logger.d(TAG, "onVideoLoad: ");
                            }

                            @Override
                            public void onVideoError(WindAdError error) {
                                if (mTTVideoListener != null) {
                                    // The SDK error's code and text are wrapped in an AdError for
                                    // the video listener.
                                    mTTVideoListener.onVideoError(new AdError(error.getErrorCode(), error.toString()));
                                }
                                Logger.d(TAG, "onVideoError: " + error.toString());
                            }

                            @Override
                            public void onVideoStart() {
                                if (mTTVideoListener != null) {
                                    mTTVideoListener.onVideoStart();
                                }
                                Logger.d(TAG, "onVideoStart: ");
                            }

                            @Override
                            public void onVideoPause() {
                                if (mTTVideoListener != null) {
                                    mTTVideoListener.onVideoPause();
                                }
                                Logger.d(TAG, "onVideoPause: ");
                            }

                            @Override
                            public void onVideoResume() {
                                if (mTTVideoListener != null) {
                                    mTTVideoListener.onVideoResume();
                                }
                                Logger.d(TAG, "onVideoResume: ");
                            }

                            @Override
                            public void onVideoCompleted() {
                                if (mTTVideoListener != null) {
                                    mTTVideoListener.onVideoCompleted();
                                }
                                Logger.d(TAG, "onVideoCompleted: ");
                            }

                        });
                    }

                } else if (getImageMode() == 2 || getImageMode() == 3) {
                    // Modes 2 and 3 share one path: only the view at mainImageId is bound, and
                    // only if it is an ImageView.
                    if (nativeAdData != null) {
                        //单图
                        View view = adContainer.findViewById(gmViewBinder.mainImageId);
                        if (view instanceof ImageView) {
                            List<ImageView> imageViews = new ArrayList<>();
                            imageViews.add((ImageView) view);
                            nativeAdData.bindImageViews(context,imageViews, 0);
                        }
                    }
                } else if (getImageMode() == 4) {
                    // Mode 4 collects the three group slots in order and skips any that are
                    // missing or are not ImageViews. The list can therefore hold zero to three
                    // views, and it is passed to the SDK even when empty.
                    if (nativeAdData != null) {
                        //组图
                        View groupImage1 = adContainer.findViewById(gmViewBinder.groupImage1Id);
                        View groupImage2 = adContainer.findViewById(gmViewBinder.groupImage2Id);
                        View groupImage3 = adContainer.findViewById(gmViewBinder.groupImage3Id);
                        List<ImageView> imageViews = new ArrayList<>();
                        if (groupImage1 instanceof ImageView) {
                            imageViews.add((ImageView) groupImage1);
                        }
                        if (groupImage2 instanceof ImageView) {
                            imageViews.add((ImageView) groupImage2);
                        }
                        if (groupImage3 instanceof ImageView) {
                            imageViews.add((ImageView) groupImage3);
                        }
                        nativeAdData.bindImageViews(context,imageViews, 0);
                    }
                }

            }
        }


        @Override
        public void setDislikeCallback(Activity activity, GMDislikeCallback dislikeCallback) {
            super.setDislikeCallback(activity, dislikeCallback);
            if (nativeAdData != null) {
                nativeAdData.setDislikeInteractionCallback(activity, new NativeADData.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        dislikeCallback.onSelected(position, value);
                    }

                    @Override
                    public void onCancel() {
                        if (dislikeCallback != null) {
                            dislikeCallback.onCancel();
                        }
                    }

                    @Override
                    public void onShow() {
                        dislikeCallback.onShow();
                    }
                });
            }
        }
    }


    private void loadNativeAd() {

        // The request carries the slot id, the slot's user id and the requested ad count; the last
        // argument is passed as null.
        WindNativeAdRequest request = new WindNativeAdRequest(
                getAdSlotId(),
                mGMAdSlotNative.getUserID(),
                getAdLoadCount(),
                null
        );
        nativeUnifiedAd = new WindNativeUnifiedAd(context, request);

        nativeUnifiedAd.loadAd(new WindNativeUnifiedAd.NativeAdLoadListener() {
            @Override
            public void onFeedAdLoad(String placementId) {
                // The success callback supplies only the placement id, so the ads are read back
                // from the loader field. A null or empty list fails with 20001.
                List<NativeADData> adDatas = nativeUnifiedAd.getNativeADDataList();
                if (adDatas == null || adDatas.isEmpty()) {
                    notifyAdFailed(new AdError(20001, AdError.getMessage(20001)));
                } else {
                    List<TTBaseAd> ads = new ArrayList<>();
                    // Null entries are skipped, so a list holding only nulls reaches
                    // notifyAdLoaded as an empty list.
                    for (NativeADData adData : adDatas) {
                        if (adData != null) {
                            ads.add(new SigmobNativeAd(adData));
                        }
                    }
                    notifyAdLoaded(ads);

                }
            }

            @Override
            public void onError(WindAdError error, String placementId) {
                // A non-null SDK error is mapped through getSigmobError. When the mapping returns
                // an AdError, its message is replaced by the SDK's own text. A null error is
                // reported as 20001 with a no-fill message.
                AdError adError;
                if (error != null) {
                    Log.e("TTMediationSDK", "sigmob_native_onError  err_code:" + error.getErrorCode() + "  err_msg:" + error.getMessage());
                    adError = AdErrorUtil.getSigmobError(error.getErrorCode(), error.getMessage());
                    if (adError != null) {
                        adError.message = error.getMessage();
                    }
                } else {
                    adError = AdErrorUtil.obtainAdError(20001, "load success, but no ad fill !");
                }
                notifyAdFailed(adError);

            }
        });
    }

    @Override
    public void destroy() {
        if (nativeUnifiedAd != null) {
            nativeUnifiedAd.destroy();
        }
    }

    @Override
    public String getAdNetWorkName() {
        return "sigmob";
    }

    @Override
    public String getSdkVersion() {
        return  WindAds.getVersion();
    }

    @Override
    public void loadAd(Context context, Map<String, Object> mediationConfigurationMap) {
        super.loadAd(context, mediationConfigurationMap);
        this.context = context;
        if (mGMAdSlotNative == null) {
            notifyLoadFailBecauseGMAdSlotIsNull();
            return;
        }
        // Any other combination fails with 41000, including a missing or non-Integer origin type
        // and a null map.
        Object originType = mediationConfigurationMap != null ? mediationConfigurationMap.get("tt_ad_origin_type") : null;
        // Loading starts for origin type 2, or for origin type 0 when the slot's ad style type is
        // also 2. For example, origin 0 with style 1 reaches the inner else branch and fails.
        if (originType instanceof Integer) {
            int type = (int) originType;
            if (type == 2) {
                loadNativeAd();
            } else if (type == 0) {
                if (mGMAdSlotNative.getAdStyleType() == 2) {
                    loadNativeAd();
                } else {
                    notifyAdFailed(AdErrorUtil.obtainAdError(41000, AdError.getMessage(41000)));
                }
            } else {
                notifyAdFailed(AdErrorUtil.obtainAdError(41000, AdError.getMessage(41000)));
            }
        } else {
            notifyAdFailed(AdErrorUtil.obtainAdError(41000, AdError.getMessage(41000)));
        }
    }


}
