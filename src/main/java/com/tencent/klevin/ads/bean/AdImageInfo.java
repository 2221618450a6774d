/*
 * Holds an ad image's URL and pixel size, read from JSON or a Parcel, and tells whether the image
 * is square.
 */
package com.tencent.klevin.ads.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The creative's "image": {"url", "width", "height"}.
 */
public class AdImageInfo implements Parcelable {
    private final String url;
    private final int width;
    private final int height;

    /**
     * Only url is required; a missing width or height becomes 0 through optInt.
     */
    public AdImageInfo(JSONObject json) throws JSONException {
        url = json.getString("url");
        width = json.optInt("width");
        height = json.optInt("height");
    }

    protected AdImageInfo(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public String getUrl() {
        return url;
    }

    /**
     * Unknown sizes count as not square: 640 x 640 gives true, 0 x 0 gives false because width
     * must be positive, and 640 x 360 gives false.
     */
    public boolean isSquare() {
        return width > 0 && width == height;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdImageInfo> CREATOR = new Creator<AdImageInfo>() {
        @Override
        public AdImageInfo createFromParcel(Parcel in) {
            return new AdImageInfo(in);
        }

        @Override
        public AdImageInfo[] newArray(int size) {
            return new AdImageInfo[size];
        }
    };
}
