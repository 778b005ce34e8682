/*
 * Loads the user's profile and person detail through UserInfoService and merges the two outcomes
 * into one StateCallback result. checkStates starts the requested calls and marks any skipped call
 * as done. Each service answer is posted through notifyState to onStateChanged, which stores it.
 * Once neither status is pending, onStateChanged dismisses the loading view and reports either
 * success or a combined error type. updateProfile is a standalone single-call variant that never
 * touches the shared status fields.
 */
package com.ralrotia.eggplant.session;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.mineTab.UserInfoService;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.ui.loading.UILoadingView;

public class LoginChecker {
    /**
     * -1 means pending, 0 failed and 1 done. checkStates does not reset these fields, so a reused
     * instance starts from the previous call's values.
     */
    private int profileStatus = -1;
    private int oauthStatus = -1;

    /**
     * Only return code 1 is success; any other code, like onError, goes to onFailure.
     */
    public void updateProfile(UserInfo user, StateCallback callback) {
        UserInfoService.updateUserInfo(user, new UserInfoService.UserInfoUpdateCallback() {
            @Override
            public void onRetCode(long retCode) {
                if (callback != null) {
                    if (retCode == 1) {
                        callback.onComplete();
                    } else {
                        callback.onFailure((int) retCode);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onFailure(errorCode);
                }
            }
        });
    }

    /**
     * If neither call is needed, both fields become 1 but onStateChanged never runs, so no
     * callback fires and dismissLoading is not called.
     */
    public void checkStates(UserInfo user, boolean needGetProfile, boolean needGetOauth, StateCallback callback) {
        if (needGetProfile) {
            UserInfoService.updateUserInfo(user, new UserInfoService.UserInfoUpdateCallback() {
                @Override
                public void onRetCode(long retCode) {
                    notifyState(retCode == 1 ? 1 : 0, -1, callback);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    notifyState(0, -1, callback);
                }
            });
        } else {
            profileStatus = 1;
        }

        if (needGetOauth) {
            UserInfoService.updatePersonDetail(user, new UserInfoService.PersonDetailCallback() {
                @Override
                public void onRetCode(long retCode) {
                    notifyState(-1, retCode == 1 ? 1 : 0, callback);
                }

                @Override
                public void onFailure(String errorMsg) {
                    notifyState(-1, 0, callback);
                }
            });
        } else {
            oauthStatus = 1;
        }
    }

    /**
     * Both service callbacks go through here, so every status update and the completion check run
     * via ThreadUtils.runOnUiThread rather than on the thread the service answers on.
     */
    private void notifyState(int profileState, int oauthState, StateCallback callback) {
        ThreadUtils.runOnUiThread(() -> onStateChanged(profileState, oauthState, callback));
    }

    private void onStateChanged(int profileState, int oauthState, StateCallback callback) {
        // -1 leaves the field unchanged; 1 (done) and 0 (failed) are stored.
        if (profileState > -1) {
            profileStatus = profileState;
        }
        if (oauthState > -1) {
            oauthStatus = oauthState;
        }
        if (profileStatus > -1 && oauthStatus > -1) {
            UILoadingView.dismissLoading();

            if (profileStatus == 1 && oauthStatus == 1) {
                if (callback != null) {
                    callback.onComplete();
                }
            } else {
                if (callback != null) {
                    int errorType;
                    // errorType is 1 when only the profile failed, 2 when only the person-detail
                    // call failed, and 3 when both failed; for example, profile 1 with oauth 0
                    // gives 2.
                    if (profileStatus == 1 || oauthStatus == 1) {
                        if (profileStatus == 1) {
                            errorType = (oauthStatus == 1) ? 0 : 2;
                        } else {
                            errorType = 1;
                        }
                    } else {
                        errorType = 3;
                    }
                    callback.onFailure(errorType);
                }
            }
        }
    }

    public interface StateCallback {
        void onComplete();
        void onFailure(int errorType);
    }
}
