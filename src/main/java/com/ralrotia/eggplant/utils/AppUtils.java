package com.ralrotia.eggplant.utils;

import android.text.TextUtils;

import com.ralrotia.eggplant.model.UserInfo;

/**
 * Small rules about users shared by lists and pages.
 */
public class AppUtils {

    /**
     * "province city", with the province left out when it repeats the city (北京 北京 gives 北京).
     */
    public static String formatLocation(String province, String city) {
        if (TextUtils.isEmpty(city) || TextUtils.equals(province, city)) {
            return TextUtils.isEmpty(city) ? (province == null ? "" : province) : city;
        }
        return TextUtils.isEmpty(province) ? city : province + " " + city;
    }

    /**
     * The location text of a user's profile, as {@link #formatLocation} gives it.
     */
    public static String getLocationText(UserInfo user) {
        return formatLocation(user.province, user.city);
    }

    /**
     * Both users give the same non-empty city of the same province.
     */
    public static boolean isSameCity(UserInfo a, UserInfo b) {
        return a != null && b != null && !TextUtils.isEmpty(a.city)
                && TextUtils.equals(a.city, b.city) && TextUtils.equals(a.province, b.province);
    }

    /**
     * The same-city tag of a recommended user, shown for someone else in my city.
     */
    public static boolean shouldShowTag(UserInfo self, UserInfo other) {
        return self != null && other != null && self.userId != other.userId && isSameCity(self, other);
    }
}
