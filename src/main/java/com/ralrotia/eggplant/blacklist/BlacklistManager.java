/*
 * Blocks one user on behalf of the signed-in user through BlackListService, and shows a toast on
 * the given activity for success or failure.
 */
package com.ralrotia.eggplant.blacklist;

import android.app.Activity;

import com.ralrotia.eggplant.service.BlackListService;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.utils.ToastUtils;

import java.util.List;

/**
 * Puts a user on the signed-in user's black list and says how it went.
 */
public class BlacklistManager {
    private static final BlacklistManager INSTANCE = new BlacklistManager();

    public static BlacklistManager getInstance() {
        return INSTANCE;
    }

    public void blockUser(Activity activity, long uid) {
        // The blocker's id comes from UserManager's userInfo, which must be set; the uids in the
        // reply are not used.
        BlackListService.addToBlackList(UserManager.getInstance().userInfo.userId, new long[]{uid},
                new BlackListService.RemoveCallback() {
                    @Override
                    public void onSuccess(List<Long> uids) {
                        ToastUtils.show(activity, "已加入黑名单");
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtils.show(activity, "加入黑名单失败，请重试");
                    }
                });
    }
}
