/*
 * Holds one banner's content, schedule and weight, with defaults that mean no image, no link and
 * no time limit.
 */
package com.ralrotia.eggplant.banner;

import android.support.annotation.DrawableRes;

import com.google.common.base.Strings;

public class BannerItem {
    public String status;
    public long beginTime;
    public long endTime;
    public float weight;
    public String title;
    public String imageUrl;
    @DrawableRes public int imageRes;
    @DrawableRes public int placeholderRes;
    public String linkUrl;

    public BannerItem() {
        this.status = "1";
        this.beginTime = -1;
        this.endTime = -1;
        this.weight = -1;
        this.title = "";
        this.imageUrl = null;
        this.imageRes = -1;
        this.placeholderRes = -1;
        this.linkUrl = null;
    }

    /**
     * The item is active when status is non-empty and the current time is at or after beginTime
     * and, unless endTime is -1, at or before endTime; e.g. begin 0 and end -1 is active at any
     * current time.
     */
    public boolean isActive() {
        boolean active = false;
        if (Strings.isNullOrEmpty(status)) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime >= beginTime &&
            (currentTime <= endTime || endTime == -1)) {

            active = true;
        }
        return active;
    }

}
