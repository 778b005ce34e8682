package com.ralrotia.eggplant.session;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.mineTab.UserInfoService;
import com.ralrotia.eggplant.model.UserInfo;

import bellenor.FcgiUserprofile;

/**
 * The signed-in user. The session is the saved UserInfo (its userId, userKey and imSig); userId
 * is 0 while nobody is signed in.
 */
public class UserManager {
    private static final String TAG = "UserManager";
    private static final UserManager instance = new UserManager();

    public enum LogoutReason {
        signOut, logout, IM, cmd, debug
    }

    public interface UserChangeListener {
        void onChanged();
    }

    public UserInfo userInfo = new UserInfo();
    public long userId = 0;

    private UserChangeListener listener;

    public static UserManager getInstance() {
        return instance;
    }

    /**
     * Restores the login saved on this device, if any.
     */
    public void login() {
        UserInfo saved = (UserInfo) new UserInfo().loadFromPrefs(AppContext.getContext(), UserInfo.class.getName());
        if (saved != null) {
            userInfo = saved;
        }
        userId = userInfo.userId;
    }

    public boolean isLoggedOut() {
        return userId == 0;
    }

    /**
     * Registration is complete once a nickname and a gender are set.
     */
    public boolean isUserInfoComplete() {
        return userInfo.isGenderSet();
    }

    public void saveUserInfo() {
        userId = userInfo.userId;
        userInfo.save(AppContext.getContext());
    }

    public void setListener(UserChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the user's own home page and merges it into the saved user.
     */
    public void fetchHomePage() {
        UserInfoService.fetchHomePage(userInfo, userId, new UserInfoService.HomePageCallback() {
            @Override
            public void onSuccess(FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp) {
                userInfo.mergeFrom(UserInfo.fromProfiles(rsp.getUserInfo(), rsp.getDetailInfo()));
                saveUserInfo();
                if (listener != null) {
                    listener.onChanged();
                }
            }

            @Override
            public void onFailure(String msg) {
                Logger.error(TAG, "fetchHomePage: " + msg);
            }
        });
    }

    /**
     * Forgets the saved login.
     */
    public void logout2(LogoutReason reason) {
        Logger.info(TAG, "logout: " + reason);
        userInfo = new UserInfo();
        saveUserInfo();
    }
}
