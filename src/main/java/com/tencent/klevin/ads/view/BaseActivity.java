/*
 * Base for ad screens. onCreate reads an AdInfo parcelable from the "adInfo" extra and finishes
 * the screen if it is missing. Otherwise it fills a Position with an ad count of 1 and the ad's
 * position id, and creates an AdTimerHelper exposure tracker. Subclasses share adInfo, position,
 * exposureTracker and a main-looper handler. Back presses are ignored unless allowBack is true,
 * and setImmersiveMode hides the system bars based on the API level.
 */
package com.tencent.klevin.ads.view;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.utils.AdTimerHelper;

public class BaseActivity extends Activity {
    /**
     * Stays null when the extra is missing, and exposureTracker then stays null too.
     */
    protected AdInfo adInfo;
    protected Sspservice.Position position = new Sspservice.Position();
    protected AdTimerHelper exposureTracker;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Public, so code outside the activity can turn back navigation on.
     */
    public boolean allowBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadAdInfo();
    }

    private void loadAdInfo() {
        adInfo = getIntent().getParcelableExtra("adInfo");
        if(adInfo == null){
            // finish() only schedules closing, so subclass onCreate code after super.onCreate
            // still runs with adInfo null.
            finish();
        }else {
            position.adCount = 1;
            position.posId = adInfo.getPosId();
            exposureTracker = new AdTimerHelper(adInfo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The exposure tick ends with its screen.
        if (exposureTracker != null) {
            // The null check covers a screen that finished early without an ad.
            exposureTracker.stop();
        }
    }

    @Override
    public void onBackPressed() {
        if(allowBack){
            super.onBackPressed();
        }
    }

    /**
     * Hides the system bars using flags chosen by the running API level.
     */
    protected void setImmersiveMode() {
// Immersive
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Applies only to API levels 12 through 18, where the raw visibility value is set.
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // With sticky immersive mode, bars shown by a swipe hide again on their own.
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
