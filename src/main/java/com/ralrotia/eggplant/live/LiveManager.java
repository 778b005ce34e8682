package com.ralrotia.eggplant.live;

import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.model.UserLiveStatus;
import com.ralrotia.eggplant.service.LiveStatusApi;
import com.ralrotia.eggplant.session.UserManager;

import java.util.Collections;
import java.util.Map;

/**
 * Whether a user is live in a room now, asked of the room service through {@link LiveStatusApi}.
 */
public class LiveManager {
    private static final String TAG = "LiveManager";
    private static final LiveManager instance = new LiveManager();

    public static LiveManager getInstance() {
        return instance;
    }

    /**
     * A negative uid asks for the signed-in user. The answer is logged, then handed to the
     * callback, which may be null.
     */
    public void checkLiveState(long uid, final LiveStatusApi.LiveStatusCallback callback) {
        final long target = uid < 0 ? UserManager.getInstance().userId : uid;
        LiveStatusApi.fetchLiveStatus(Collections.singletonList(target), new LiveStatusApi.LiveStatusCallback() {
            @Override
            public void onSuccess(Map<Long, UserLiveStatus> userLiveStatusMap) {
                Logger.info(TAG, "live state " + userLiveStatusMap.get(target));
                if (callback != null) {
                    callback.onSuccess(userLiveStatusMap);
                }
            }

            @Override
            public void onFail(String error) {
                Logger.error(TAG, "live state of " + target + " failed: " + error);
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }
}
