/*
 * Holds the URL and hex MD5 of a playable ad's zipped page, read from JSON or rebuilt from a
 * Parcel so it can pass between screens.
 */
package com.tencent.klevin.ads.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The creative's "compression", a zipped playable page: {"url", "md5"} (md5 of the zip, hex).
 */
public class AdCompressionInfo implements Parcelable {
    private final String url;
    private final String md5;

    /**
     * Both keys are required: getString throws JSONException when either is missing, so a creative
     * without them fails to parse.
     */
    public AdCompressionInfo(JSONObject json) throws JSONException {
        url = json.getString("url");
        md5 = json.getString("md5");
    }

    protected AdCompressionInfo(Parcel in) {
        url = in.readString();
        md5 = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written url then md5, which is the order the Parcel constructor reads them back.
        dest.writeString(url);
        dest.writeString(md5);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdCompressionInfo> CREATOR = new Creator<AdCompressionInfo>() {
        @Override
        public AdCompressionInfo createFromParcel(Parcel in) {
            return new AdCompressionInfo(in);
        }

        @Override
        public AdCompressionInfo[] newArray(int size) {
            return new AdCompressionInfo[size];
        }
    };
}
