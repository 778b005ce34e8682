/*
 * A Parcelable holder for nine int ids that describe a web page's title bar. Callers build it with
 * the nested Builder, and it crosses process or Activity boundaries through a Parcel.
 * writeToParcel writes the fields and the Parcel constructor reads them back in one fixed order,
 * which both must share. Any id that is never set stays 0.
 */
package com.tencent.falco.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The web page's title bar: its layout and the ids of its parts.
 */
public class WebTitleConfig implements Parcelable {
    /**
     * Each id field is written only by a Builder setter or by the Parcel constructor.
     */
    public int backgroundColorId;
    public int mainTitleId;
    public int subTitleId;
    public int titleLayoutId;
    public int leftAreaId;
    public int leftImageId;
    public int leftTextId;
    public int rightImageId;
    public int rightTextId;

    /**
     * Private, so new instances come only from Builder, or from CREATOR when read from a Parcel.
     */
    private WebTitleConfig() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering or adding a
     * field on only one side shifts every value after it.
     */
    protected WebTitleConfig(Parcel in) {
        backgroundColorId = in.readInt();
        mainTitleId = in.readInt();
        subTitleId = in.readInt();
        titleLayoutId = in.readInt();
        leftAreaId = in.readInt();
        leftImageId = in.readInt();
        leftTextId = in.readInt();
        rightImageId = in.readInt();
        rightTextId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor.
        dest.writeInt(backgroundColorId);
        dest.writeInt(mainTitleId);
        dest.writeInt(subTitleId);
        dest.writeInt(titleLayoutId);
        dest.writeInt(leftAreaId);
        dest.writeInt(leftImageId);
        dest.writeInt(leftTextId);
        dest.writeInt(rightImageId);
        dest.writeInt(rightTextId);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only ints and no file descriptors.
        return 0;
    }

    /**
     * Android looks up this public static field, named CREATOR, to rebuild instances from a
     * Parcel.
     */
    public static final Creator<WebTitleConfig> CREATOR = new Creator<WebTitleConfig>() {
        @Override
        public WebTitleConfig createFromParcel(Parcel in) {
            return new WebTitleConfig(in);
        }

        @Override
        public WebTitleConfig[] newArray(int size) {
            return new WebTitleConfig[size];
        }
    };

    /**
     * Each setter stores one id and returns the builder, so calls can be chained in any order.
     */
    public static class Builder {
        private final WebTitleConfig c = new WebTitleConfig();

        public Builder setBackgroundColorId(int v) {
            c.backgroundColorId = v;
            return this;
        }

        public Builder setMainTitleId(int v) {
            c.mainTitleId = v;
            return this;
        }

        public Builder setSubTitleId(int v) {
            c.subTitleId = v;
            return this;
        }

        public Builder setTitleLayoutId(int v) {
            c.titleLayoutId = v;
            return this;
        }

        public Builder setLeftAreaId(int v) {
            c.leftAreaId = v;
            return this;
        }

        public Builder setLeftImageId(int v) {
            c.leftImageId = v;
            return this;
        }

        public Builder setLeftTextId(int v) {
            c.leftTextId = v;
            return this;
        }

        public Builder setRightImageId(int v) {
            c.rightImageId = v;
            return this;
        }

        public Builder setRightTextId(int v) {
            c.rightTextId = v;
            return this;
        }

        /**
         * Returns the builder's single instance, not a copy. Calling build twice gives the same
         * object, and a setter called after build changes the config already handed out.
         */
        public WebTitleConfig build() {
            return c;
        }
    }
}
