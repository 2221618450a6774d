/*
 * Carries an ad's render timings across a Parcel by flattening its RenderStat into four longs and
 * rebuilding them on the other side.
 */
package com.tencent.klevin.ads.stat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The statistics an ad collects while shown; it travels with AdInfo to the ad screens.
 */
public class AdStat implements Parcelable {
    /**
     * Created with the AdStat and never replaced, so callers mark timings on the instance that
     * getRenderStat returns.
     */
    private final RenderStat renderStat = new RenderStat();

    public AdStat() {
    }

    protected AdStat(Parcel in) {
        renderStat.startTime = in.readLong();
        renderStat.webViewCreatedTime = in.readLong();
        renderStat.pageLoadedTime = in.readLong();
        renderStat.renderSuccessTime = in.readLong();
    }

    public RenderStat getRenderStat() {
        return renderStat;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order start, created, loaded, rendered; the Parcel constructor reads in
        // the same order, and a mismatch would shift every timing.
        dest.writeLong(renderStat.startTime);
        dest.writeLong(renderStat.webViewCreatedTime);
        dest.writeLong(renderStat.pageLoadedTime);
        dest.writeLong(renderStat.renderSuccessTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdStat> CREATOR = new Creator<AdStat>() {
        @Override
        public AdStat createFromParcel(Parcel in) {
            return new AdStat(in);
        }

        @Override
        public AdStat[] newArray(int size) {
            return new AdStat[size];
        }
    };
}
