/*
 * Shows an ad's card, with title, description, icon and a download button, in a popup placed on a
 * parent view. The constructor sets the layout, looks up the child views, binds the ad and then
 * attaches the click handler; binding needs the looked-up views and the click setup reads the
 * bound ad's template, so this order matters. A click that passes the fast-click guard notifies
 * the reward listener on the main thread and starts the download. update() refreshes the download
 * button's state.
 */
package com.tencent.klevin.ads.widget;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.klevin.R;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.bean.AdICardInfo;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.config.AdConfig;
import com.tencent.klevin.base.image.CacheControl;
import com.tencent.klevin.base.image.ImageLoader;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.ClickUtils;
import com.tencent.klevin.utils.DeviceUtils;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.ThreadUtils;

/**
 * Pop-up window showing the ad card at the bottom of the screen.
 */
public class BottomAdView extends BasePopWindow implements View.OnClickListener {
    private static String TAG = "KLEVINSDK_adPopWindow";
    private RewardAd.RewardAdListener listener;
    private AdInfo adInfo;
    private DownloadProgressBar downloadButton;
    private TextView titleView;
    private TextView descView;
    private ImageView iconView;

    public BottomAdView(View parentView, AdInfo adInfo, RewardAd.RewardAdListener listener) {
        super(parentView, false, null);
        setContentLayout(R.layout.klevin_dialog_bottom_ad);
        this.listener = listener;
        findViews();
        bindAdInfo(adInfo);
        bindClickListener();
    }

    /**
     * Any exception while binding is logged and swallowed, which can leave the views partly
     * filled; an empty button label or icon URL keeps the layout's defaults.
     */
    public void bindAdInfo(AdInfo adInfo) {
        try {
            this.adInfo = adInfo;
            if (adInfo != null) {
                downloadButton.bindAd(adInfo);
                AdICardInfo cardInfo = adInfo.getICardInfo();
                if (cardInfo != null) {
                    titleView.setText(cardInfo.getTitle());
                    descView.setText(cardInfo.getDesc());

                    String label = cardInfo.getBtnLabel();
                    if (StringUtils.isNotEmpty(label))
                        downloadButton.setDefaultStatus(label);

                    // The icon is fetched with caching turned off and decoded as RGB_565, which
                    // drops alpha and uses two bytes per pixel.
                    String url = cardInfo.getIconUrl();
                    if (StringUtils.isNotEmpty(url))
                        ImageLoader.get().load(url).cachePolicy(CacheControl.NO_CACHE, CacheControl.NO_STORE)
                            .config(Bitmap.Config.RGB_565).into(iconView);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ARMLog.e(TAG, "adsPop init fail");
        }
    }

    @Override
    public void update() {
        if (downloadButton != null) {
            downloadButton.refreshStatus();
        }
    }


    /**
     * Template 102 gets a card as wide as the screen less 40dp and 90dp tall, and any other
     * template a fixed 335dp by 70dp; both pass 20dp for the last two arguments. E.g. a
     * 1080px-wide screen at density 3 gives 1080 - 120 = 960px by 270px.
     */
    public void layoutByTemplate(long templateId) {
        if (templateId == 102) {
            updateLayout(DeviceUtils.getScreenWidth(context) - DeviceUtils.dp2px(context, 40.0f)
                    , DeviceUtils.dp2px(context, 90.0f)
                    , DeviceUtils.dp2px(context, 20.0f)
                    , DeviceUtils.dp2px(context, 20.0f));
        } else {
            updateLayout(DeviceUtils.dp2px(context, 335.0f)
                    , DeviceUtils.dp2px(context, 70.0f)
                    , DeviceUtils.dp2px(context, 20.0f)
                    , DeviceUtils.dp2px(context, 20.0f));
        }
    }

    /**
     * adInfo must already be bound here, because its template selects the click type.
     */
    private void bindClickListener() {
        // click type 0: only the download button reacts, otherwise the whole view
        if (AdConfig.getInstance().getBottomCardClickType(adInfo.getTemplate()) == 0) {
            downloadButton.setOnClickListener(this);
        } else {
            contentView.setOnClickListener(this);
        }
    }

    private void findViews() {
        titleView = contentView.findViewById(R.id.klevin_tv_ad_title);
        descView = contentView.findViewById(R.id.klevin_tv_ad_description);
        downloadButton = contentView.findViewById(R.id.klevin_btn_download);
        iconView = contentView.findViewById(R.id.klevin_iv_ad_logo);
    }

    @Override
    public void onClick(View v) {
        // Clicks that ClickUtils judges too quick after the previous one are dropped before any
        // listener call or download.
        if (ClickUtils.isFastClick()) {
            return;
        }
        ARMLog.i(TAG, "ad click");
        // The listener call is posted to the main thread and wrapped so a throwing listener is
        // only logged; startDownload below is called whatever the listener does.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onAdClick();
                    }
                } catch (Exception e) {
                    ARMLog.e(TAG, "ad click listener:" + e.getMessage());
                }
            }
        });
        downloadButton.startDownload();
    }
}
