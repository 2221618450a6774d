/*
 * Holds the text and icon URL of an ad's app card, built from JSON or restored from a Parcel in
 * the same field order.
 */
package com.tencent.klevin.ads.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The creative's "icard", the app card: {"title", "desc", "btn_label", "icon_url"}.
 */
public class AdICardInfo implements Parcelable {
    private final String title;
    private final String desc;
    private final String btnLabel;
    private final String iconUrl;

    /**
     * Nothing here is required: optString gives an empty string for a missing key, so this
     * constructor never throws, unlike the other creative beans.
     */
    public AdICardInfo(JSONObject json) {
        title = json.optString("title");
        desc = json.optString("desc");
        btnLabel = json.optString("btn_label");
        iconUrl = json.optString("icon_url");
    }

    protected AdICardInfo(Parcel in) {
        title = in.readString();
        desc = in.readString();
        btnLabel = in.readString();
        iconUrl = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getBtnLabel() {
        return btnLabel;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order title, desc, btnLabel, iconUrl must match the Parcel constructor, which reads
        // by position; swapping two writes would swap the fields on the receiving side.
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(btnLabel);
        dest.writeString(iconUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdICardInfo> CREATOR = new Creator<AdICardInfo>() {
        @Override
        public AdICardInfo createFromParcel(Parcel in) {
            return new AdICardInfo(in);
        }

        @Override
        public AdICardInfo[] newArray(int size) {
            return new AdICardInfo[size];
        }
    };
}
