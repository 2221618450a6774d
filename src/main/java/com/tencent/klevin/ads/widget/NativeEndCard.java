/*
 * Fills an end card whose views already sit in the activity's own layout, found by ID, from the
 * ad's card info. bindAdInfo looks up and fills the views, then reports onLoaded synchronously,
 * only to a listener set before that moment. setListener reads the bound ad's template to pick
 * whether the whole card or only the download button is clickable, and attaches the handler to a
 * view found by bindAdInfo, so it needs bindAdInfo to have run. show and hide toggle the root's
 * visibility; destroy does nothing.
 */
package com.tencent.klevin.ads.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.klevin.R;
import com.tencent.klevin.ads.bean.AdICardInfo;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.config.AdConfig;
import com.tencent.klevin.base.image.CacheControl;
import com.tencent.klevin.base.image.ImageLoader;
import com.tencent.klevin.utils.StringUtils;

public class NativeEndCard implements EndCard {

    private final Activity activity;
    private RelativeLayout rootLayout;
    private ImageView iconView;
    private TextView nameView;
    private TextView descView;
    private Button downloadButton;
    private AdInfo adInfo;
    private EndCardListener listener;

    public NativeEndCard(Activity activity) {
        this.activity = activity;
    }

    /**
     * onLoaded is sent even when views or card data are missing, since fillViews swallows its own
     * errors.
     */
    public void bindAdInfo(AdInfo info) {
        adInfo = info;
        findViews();
        fillViews();

        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    /**
     * The activity must already hold a content view with these IDs; any ID not found leaves its
     * field null.
     */
    private void findViews() {
        rootLayout = activity.findViewById(R.id.klevin_reward_endcard_root);
        iconView = activity.findViewById(R.id.klevin_reward_endcard_appicon);
        nameView = activity.findViewById(R.id.klevin_reward_endcard_appname);
        descView = activity.findViewById(R.id.klevin_reward_endcard_appdesc);
        downloadButton = activity.findViewById(R.id.klevin_reward_endcard_download_btn);
    }

    /**
     * A missing card leaves the views untouched, an empty label keeps the button's layout text,
     * and the icon loads uncached as RGB_565.
     */
    private void fillViews() {
        if (adInfo == null) return;
        try {
            AdICardInfo info = adInfo.getICardInfo();
            if (info != null) {
                nameView.setText(info.getTitle());
                descView.setText(info.getDesc());

                String label = info.getBtnLabel();
                if (StringUtils.isNotEmpty(label)) {
                    downloadButton.setText(label);
                }

                String url = info.getIconUrl();
                if (StringUtils.isNotEmpty(url)) {
                    ImageLoader.get().load(url).cachePolicy(CacheControl.NO_CACHE, CacheControl.NO_STORE)
                            .config(Bitmap.Config.RGB_565).into(iconView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setListener(final EndCardListener listener) {
        // Handlers read this.listener at click time, so a later call swaps the target; a null
        // listener makes clicks do nothing.
        this.listener = listener;
        // click type 1: the whole card is clickable, otherwise only the download button
        if (AdConfig.getInstance().getEndcardClickType(adInfo.getTemplate()) == 1) {
            if (rootLayout != null) {
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NativeEndCard.this.listener != null) {
                            NativeEndCard.this.listener.onCardClick();
                        }
                    }
                });
            }
        } else {
            if (downloadButton != null) {
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NativeEndCard.this.listener != null) {
                            NativeEndCard.this.listener.onDownloadClick();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void show() {
        // bringToFront raises the root above its siblings in drawing order so the card is not
        // hidden behind them.
        if (rootLayout != null) {
            rootLayout.setVisibility(View.VISIBLE);
            rootLayout.bringToFront();
        }
    }

    @Override
    public boolean isShowing() {
        return rootLayout != null && rootLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hide() {
        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroy() {
    }
}
