/*
 * Holds an ad video's URL, duration, size and cover image, parsed from JSON or restored from a
 * Parcel. When parcelled, the cover is flattened to its URL, and on the way back it is wrapped
 * again in a CoverInfo, so getCoverInfo never returns null.
 */
package com.tencent.klevin.ads.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The creative's "video": {"url", "duration" (ms), "width", "height", "cover": {"url"}}.
 */
public class AdVideoInfo implements Parcelable {
    private final String url;
    private final long duration;
    private final int width;
    private final int height;
    private final CoverInfo coverInfo;

    public AdVideoInfo(JSONObject json) throws JSONException {
        url = json.getString("url");
        duration = json.optLong("duration");
        width = json.optInt("width");
        height = json.optInt("height");
        // The cover object is optional, but when it is present its url is required and getString
        // throws if it is missing.
        JSONObject cover = json.optJSONObject("cover");
        coverInfo = new CoverInfo(cover != null ? cover.getString("url") : null);
    }

    protected AdVideoInfo(Parcel in) {
        url = in.readString();
        duration = in.readLong();
        width = in.readInt();
        height = in.readInt();
        // readString gives back null when the writer wrote a null cover URL, so the no-cover case
        // survives the Parcel.
        coverInfo = new CoverInfo(in.readString());
    }

    public String getUrl() {
        return url;
    }

    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Its URL is null when the video has no cover image.
     */
    public CoverInfo getCoverInfo() {
        return coverInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeLong(duration);
        dest.writeInt(width);
        dest.writeInt(height);
        // Written last, after the size fields, to match the read order in the Parcel constructor;
        // the URL may be null.
        dest.writeString(coverInfo.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdVideoInfo> CREATOR = new Creator<AdVideoInfo>() {
        @Override
        public AdVideoInfo createFromParcel(Parcel in) {
            return new AdVideoInfo(in);
        }

        @Override
        public AdVideoInfo[] newArray(int size) {
            return new AdVideoInfo[size];
        }
    };

    /**
     * Not Parcelable itself; only its URL travels in the Parcel.
     */
    public static class CoverInfo {
        private final String url;

        CoverInfo(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
