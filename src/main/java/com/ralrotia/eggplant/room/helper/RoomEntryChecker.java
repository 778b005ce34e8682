package com.ralrotia.eggplant.room.helper;

import android.text.TextUtils;

import com.ralrotia.eggplant.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks around entering rooms: the one-line description of a user (age, height, city) and the
 * answer of a check the user has to pass.
 */
public class RoomEntryChecker {
    private static final RoomEntryChecker INSTANCE = new RoomEntryChecker();

    public interface ConfirmCallback {
        void onResult(boolean confirmed);
    }

    public static RoomEntryChecker getInstance() {
        return INSTANCE;
    }

    /**
     * For example "25岁 170cm 北京" with separator " "; parts that are not set are left out.
     */
    public String buildUserDescription(UserInfo user, String separator) {
        List<String> parts = new ArrayList<>();
        if (user.getAge() > 0) {
            parts.add(user.getAge() + "岁");
        }
        if (user.height > 0) {
            parts.add(user.height + "cm");
        }
        if (!TextUtils.isEmpty(user.city)) {
            parts.add(user.city);
        }
        return TextUtils.join(separator, parts);
    }
}
