package com.ralrotia.eggplant.room.helper;

import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;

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
     * The user's line as the room screens show it: age, height and city.
     */
    public String buildUserDescription(UserInfo user, String separator) {
        return RoomHelper.getInstance().describeUser(user, separator);
    }
}
