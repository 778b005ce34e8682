package com.ralrotia.eggplant.session;

import android.content.Intent;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.commonutils.UserPreferences;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.im.IMConnector;
import com.ralrotia.eggplant.mineTab.UserInfoService;
import com.ralrotia.eggplant.model.FriendConditionInfo;
import com.ralrotia.eggplant.model.LoginHelper;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.userRegister.UserRegistActivity;
import com.ralrotia.login.LoginCallback;
import com.ralrotia.login.LoginManager;

import bellenor.FcgiUserprofile;

/**
 * The signed-in user. The session is the saved UserInfo (its userId, userKey and imSig); userId
 * is 0 while nobody is signed in.
 */
public class UserManager {
    private static final String TAG = "UserManager";
    private static final UserManager instance = new UserManager();
    private static final String KEY_LAST_LOGIN_TEL = "LAST_LOGIN_TEL";

    public enum LogoutReason {
        signOut, logout, IM, cmd, debug
    }

    public interface UserChangeListener {
        void onChanged();
    }

    public UserInfo userInfo = new UserInfo();
    public long userId = 0;

    private UserChangeListener listener;
    private FriendConditionInfo condition;
    private final LoginHelper loginHelper = new LoginHelper();

    public static UserManager getInstance() {
        return instance;
    }

    /**
     * Restores the login saved on this device; without one, nobody is signed in.
     */
    public void login() {
        UserInfo saved = (UserInfo) new UserInfo().loadFromPrefs(AppContext.getContext(), UserInfo.class.getName());
        userInfo = saved != null ? saved : new UserInfo();
        userId = userInfo.userId;
        condition = (FriendConditionInfo) new FriendConditionInfo().loadFromPrefs(AppContext.getContext(), FriendConditionInfo.class.getName());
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
     * Keeps a new login as the session: phone number (empty for QQ and WeChat), uid, session key,
     * IM signature, login type (0 phone, 1 QQ, 2 WeChat) and the QQ or WeChat open id. A login of
     * another uid starts from a blank profile. The phone number is also kept for the next login on
     * this device.
     */
    public void saveLoginData(boolean firstLogin, String userName, long uid, String sKey, String imSig,
                              long expireTime, int type, String openId) {
        if (userInfo.userId != uid) {
            userInfo = new UserInfo();
        }
        userInfo.phoneNumber = userName == null ? "" : userName;
        userInfo.userId = uid;
        userInfo.userKey = sKey;
        userInfo.imSig = imSig;
        userInfo.loginType = type;
        userInfo.openId = openId == null ? "" : openId;
        saveUserInfo();
        IMConnector.getInstance().init(AppContext.getApplication());
        if (!userInfo.phoneNumber.isEmpty() || isFirstStart()) {
            UserPreferences.getInstance().getUserPreferences().edit()
                    .putString(KEY_LAST_LOGIN_TEL, userInfo.phoneNumber).commit();
        }
    }

    /**
     * True until the first login on this device.
     */
    public boolean isFirstStart() {
        return !UserPreferences.getInstance().getUserPreferences().contains(KEY_LAST_LOGIN_TEL);
    }

    /**
     * The phone number of the last phone login on this device, or "".
     */
    public String getLastLoginTel() {
        return UserPreferences.getInstance().getUserPreferences().getString(KEY_LAST_LOGIN_TEL, "");
    }

    /**
     * Asks the QQ or WeChat SDK for an authorization; the app ids are set on first use.
     */
    public void initLoginManager(LoginManager.LoginType type, LoginCallback callback) {
        loginHelper.login(type, callback);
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
                updateCondition(FriendConditionInfo.fromSeekConditions(rsp.getConditions()));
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
     * Forgets the saved login and goes back to the login entry, closing the other screens.
     */
    public void logout(LogoutReason reason) {
        Logger.info(TAG, "logout: " + reason);
        userInfo = new UserInfo();
        saveUserInfo();
        Intent intent = new Intent(AppContext.getContext(), UserRegistActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppContext.getContext().startActivity(intent);
    }

    /**
     * The user's dating conditions as last fetched or saved; null before the first home page.
     */
    public FriendConditionInfo getCondition() {
        return condition;
    }

    public void updateCondition(FriendConditionInfo condition) {
        this.condition = condition;
        if (condition != null) {
            condition.save(AppContext.getContext());
        }
    }

    private FriendConditionInfo editCondition() {
        if (condition == null) {
            condition = new FriendConditionInfo();
        }
        return condition;
    }

    public void setMinSalary(int salary) {
        editCondition().incomeExp = salary;
        updateCondition(condition);
    }

    public void setWorkAddress(String province, String city) {
        editCondition().workProvince = province;
        condition.workCity = city;
        updateCondition(condition);
    }

    public void setAgeRange(int min, int max) {
        editCondition().ageMin = min;
        condition.ageMax = max;
        updateCondition(condition);
    }

    public void setHeightRange(int min, int max) {
        editCondition().heightMin = min;
        condition.heightMax = max;
        updateCondition(condition);
    }

    /**
     * The avatar counts as ready once the user has uploaded one.
     */
    public boolean isAvatarReady() {
        return userInfo.iconUrl != null && !userInfo.iconUrl.isEmpty();
    }

    public interface RefreshCallback {
        void onRefreshed(boolean success);
    }

    /**
     * Fetches the user's own profile again and merges it, then tells whether that worked.
     */
    public void refresh(RefreshCallback callback) {
        UserInfoService.fetchHomePage(userInfo, userId, new UserInfoService.HomePageCallback() {
            @Override
            public void onSuccess(FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp) {
                userInfo.mergeFrom(UserInfo.fromProfiles(rsp.getUserInfo(), rsp.getDetailInfo()));
                saveUserInfo();
                callback.onRefreshed(true);
            }

            @Override
            public void onFailure(String msg) {
                callback.onRefreshed(false);
            }
        });
    }

    public interface ProfileCheckCallback {
        void onResult(boolean verified);
    }

    /**
     * Asks the server whether the user passed the real-name check; the answer comes on the main
     * thread.
     */
    public void checkVerification(ProfileCheckCallback callback) {
        UserInfoService.getVerifiedPerson(userInfo, new UserInfoService.VerifiedPersonCallback() {
            @Override
            public void onVerified(String fullName, String identificationNum) {
                ThreadUtils.runOnUiThread(() -> callback.onResult(true));
            }

            @Override
            public void onNotVerified() {
                ThreadUtils.runOnUiThread(() -> callback.onResult(false));
            }
        });
    }

    /**
     * Keeps the name and id number that passed the face check, here and on the server.
     */
    public void updateVerification(String fullName, String identificationNum) {
        userInfo.fullName = fullName;
        userInfo.identificationNum = identificationNum;
        userInfo.verified = 1;
        UserInfoService.setVerifiedPerson(userInfo);
    }
}
