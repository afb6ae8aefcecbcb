/*
 * A reply with open mode and url that can travel in a Parcel, for example inside an Intent; the
 * parent's result and description travel with it.
 */
package com.elrotro.mgarden.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PrizeBean extends BResponceBean implements Parcelable {
    private int openMode;
    private String url;

    public PrizeBean() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them: result, description,
     * openMode, url. Changing one order without the other shifts every value.
     */
    protected PrizeBean(Parcel in) {
        setResult(in.readInt());
        setDescription(in.readString());
        openMode = in.readInt();
        url = in.readString();
    }

    public int getOpenMode() {
        return openMode;
    }

    public void setOpenMode(int openMode) {
        this.openMode = openMode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getResult());
        dest.writeString(getDescription());
        dest.writeInt(openMode);
        dest.writeString(url);
    }

    /**
     * Parcel readers look up this static CREATOR to rebuild single instances and arrays.
     */
    public static final Creator<PrizeBean> CREATOR = new Creator<PrizeBean>() {
        @Override
        public PrizeBean createFromParcel(Parcel in) {
            return new PrizeBean(in);
        }

        @Override
        public PrizeBean[] newArray(int size) {
            return new PrizeBean[size];
        }
    };
}
