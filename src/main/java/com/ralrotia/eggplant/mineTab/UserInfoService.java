/*
 * Wraps each user-profile RPC in a static method that builds a protobuf request, attaches a
 * TaskObserver and submits it through RpcManager.submitTask. Most requests carry the account's biz
 * ID from AccountManager, and most also carry the caller's userId and userKey taken from the
 * passed UserInfo. Each observer parses the response against its type's default instance and
 * treats a null parse as a failure distinct from an RpcError. Most methods hand their callback to
 * ThreadUtils.runOnUiThread, while getVerifiedPerson, loginWithWechat and updateWxOpenId invoke it
 * directly from the listener. loginWithWechat chains into updateWxOpenId once a login yields a
 * non-empty auth code.
 */
package com.ralrotia.eggplant.mineTab;

import android.util.Log;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.model.FriendConditionInfo;
import com.ralrotia.eggplant.model.LoginHelper;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.login.LoginCallback;
import com.ralrotia.login.LoginManager;
import com.ralrotia.login.LoginInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.List;

import bellenor.FcgiUserprofile;
import bellenor.QzUserComm;

public class UserInfoService {
    /**
     * Tags which check a NicknameCheckCallback result belongs to; checkNickName only ever reports
     * NICKNAME_CHECK.
     */
    public enum CheckType {
        NICKNAME_CHECK, //昵称检查
        REMARK_CHECK,   //备注检查
    };

    /**
     * Receives checkNickName's outcome: onResult when the response parses, and onError with a
     * message when parsing yields null or the RPC fails.
     */
    public interface NicknameCheckCallback {
        void onResult(CheckType type, boolean checkStatus, boolean occupied);
        void onError(CheckType type, String s);
    }

    /**
     * onSuccess receives the whole parsed home-page response; onFailure receives either the
     * literal text "null" for an unparsable response or the RpcError text.
     */
    public interface HomePageCallback {
        void onFailure(String msg);
        void onSuccess(FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp);
    }

    /**
     * Besides transport failures, onError also receives -1 with the text "null" when the response
     * cannot be parsed. onRetCode carries the server's rCode.
     */
    public interface UserInfoUpdateCallback {
        void onError(int errorNo, String msg); /** 网络层错误 */
        void onRetCode(long retCode);
    }

    /**
     * onError uses the RpcError code for transport failures and -1 for an unparsable response.
     * onSuccess pairs the server's rCode with its user list.
     */
    public interface UserInfoListCallback {
        void onError(final int errorNo, String msg); /** 网络层错误 */
        void onSuccess(long retCode, List<QzUserComm.QZUserInfo> list);
    }

    /**
     * onFailure receives "null" for an unparsable response or the RpcError text; onRetCode
     * receives the server's rCode.
     */
    public interface PersonDetailCallback {
        void onFailure(String msg);
        void onRetCode(long retCode);
    }

    public interface SeekConditionsCallback {
        void onFailure(String msg);
        void onRetCode(long retCode);
    }

    /**
     * Used by getPersonDetailInfo; failure paths report "null" or the RpcError text.
     */
    public interface PersonDetailListCallback {
        void onFailure(String msg);
        void onSuccess(long retCode, List<QzUserComm.PersonDetailInfo> list);
    }

    /**
     * Used by getSeekConditions with the same failure texts as PersonDetailListCallback.
     */
    public interface SeekConditionsListCallback {
        void onFailure(String msg);
        void onSuccess(long retCode, List<QzUserComm.SeekConditions> list);
    }

    /**
     * Receives true only when setMakeMatcher's server return code is 1; every failure path also
     * yields false.
     */
    public interface MatcherCallback {
        void onResult(boolean result);
    }

    /**
     * getVerifiedPerson calls onVerified only for return code 1 and onNotVerified for every other
     * outcome, including transport errors.
     */
    public interface VerifiedPersonCallback {
        void onVerified(String fullName, String identificationNum);
        void onNotVerified();
    }

    public interface WxOpenIdCallback {
        void onSuccess();
        void onFailure(String msg);
    }

    /**
     * 检查昵称
     */
    public static void checkNickName(String alias, NicknameCheckCallback callback) {
        // Only the biz ID and the nickname are sent; this check carries no user ID or session key.
        FcgiUserprofile.FcgiCheckNickNameReq.Builder builder =
                FcgiUserprofile.FcgiCheckNickNameReq.newBuilder();
        builder.setBizID(AccountManager.getInstance().getBiz());
        builder.setNickName(alias);
        RpcRequest request = new RpcRequest("fcgi/userprofile/checknick");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {
                // A null parse is routed to onError rather than onResult, so onResult always
                // reflects a real server answer.
                FcgiUserprofile.FcgiCheckNickNameRsp cr = (FcgiUserprofile.FcgiCheckNickNameRsp) rsp.parseResponse(FcgiUserprofile.FcgiCheckNickNameRsp.getDefaultInstance());
                if (cr != null) {
                    boolean checkStatus = cr.getCheckStatus();
                    // Return code 2 is the only value treated as occupied, whatever checkStatus
                    // says. For example, 2 gives occupied=true, while 0 or 1 give false.
                    boolean occupied = cr.getRetCode() == 2;
                    // Delivery is handed to ThreadUtils.runOnUiThread rather than made from this
                    // listener directly.
                    ThreadUtils.runOnUiThread(() -> dispatchResult(callback, checkStatus, occupied));
                } else {
                    ThreadUtils.runOnUiThread(() -> dispatchEmpty(callback));
                }
            }

            // Each dispatch helper here and in the methods below checks for a null callback, so
            // callers may pass null and ignore the result.
            private static void dispatchResult(NicknameCheckCallback callback,
                                               boolean checkStatus, boolean occupied) {
                if (callback != null) {
                    callback.onResult(CheckType.NICKNAME_CHECK, checkStatus, occupied);
                }
            }

            private static void dispatchEmpty(NicknameCheckCallback callback) {
                if (callback != null) {
                    callback.onError(CheckType.NICKNAME_CHECK, "");
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError e) {
                // The RpcError is logged under the UserInfoService tag before its toString text
                // becomes the onError message.
                Log.e("UserInfoService", e.toString());
                ThreadUtils.runOnUiThread(() -> dispatchError(callback, e));
            }

            private static void dispatchError(NicknameCheckCallback callback, RpcError e) {
                if (callback != null) {
                    callback.onError(CheckType.NICKNAME_CHECK, e.toString());
                }
            }
        });
        // Results reach the caller only through the listener set above; this method itself returns
        // nothing.
        RpcManager.submitTask(request);
    }

    /**
     * 获取个人/他人主页
     */
    public static void fetchHomePage(UserInfo userInfo, long uid, HomePageCallback callback) {
        // Uses own-page mode when the requested uid equals the caller's userId. For example,
        // userId 42 with uid 42 fetches the caller's own page, while uid 7 fetches user 7's page.
        if (userInfo.userId == uid) {
            fetchHomePageWithType(userInfo, uid, true, callback);
        } else {
            fetchHomePageWithType(userInfo, uid, false, callback);
        }
    }

    /**
     * 获取主页
     */
    public static void fetchHomePageWithType(UserInfo userInfo, long uid,
                                             boolean getMine, HomePageCallback callback) {
        FcgiUserprofile.FcgiQZGetUserHomePageReq.Builder builder =
                FcgiUserprofile.FcgiQZGetUserHomePageReq.newBuilder();
        // Both modes authenticate with the caller's userId and userKey. GetType false asks for the
        // caller's own page and leaves GetUID unset; GetType true adds the target uid.
        if (getMine) {
            builder.setUID(userInfo.userId);
            builder.setSKey(userInfo.userKey);
            builder.setGetType(false);
        } else {
            builder.setUID(userInfo.userId);
            builder.setSKey(userInfo.userKey);
            builder.setGetType(true);
            builder.setGetUID(uid);
        }

        RpcRequest request = new RpcRequest("fcgi/userprofile/fcgiqzgetuserhomepage");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {
                FcgiUserprofile.FcgiQZGetUserHomePageRsp cr = (FcgiUserprofile.FcgiQZGetUserHomePageRsp) rsp.parseResponse(FcgiUserprofile.FcgiQZGetUserHomePageRsp.getDefaultInstance());
                // The parsed response is passed whole to onSuccess; a null parse becomes onFailure
                // with the literal text "null".
                if (cr != null) {
                    ThreadUtils.runOnUiThread(() -> dispatchSuccess(callback, cr));
                } else {
                    ThreadUtils.runOnUiThread(() -> dispatchFailure(callback));
                }
            }

            private static void dispatchSuccess(HomePageCallback callback,
                                                FcgiUserprofile.FcgiQZGetUserHomePageRsp cr) {
                if (callback != null) {
                    callback.onSuccess(cr);
                }
            }

            private static void dispatchFailure(HomePageCallback callback) {
                if (callback != null) {
                    callback.onFailure("null");
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError e) {
                Log.e("UserInfoService", e.toString());
                ThreadUtils.runOnUiThread(() -> dispatchError(callback, e));
            }

            private static void dispatchError(HomePageCallback callback, RpcError e) {
                if (callback != null) {
                    callback.onFailure(e.toString());
                }
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * 更新个人信息
     */
    public static void updateUserInfo(UserInfo userInfo, UserInfoUpdateCallback callback) {
        FcgiUserprofile.FcgiQZUpdateUserInfoReq.Builder builder =
                FcgiUserprofile.FcgiQZUpdateUserInfoReq.newBuilder();
        // The whole profile is sent as the QZUserInfo built by UserInfo.toQZUserInfo, alongside
        // the caller's credentials.
        builder.setBizID(AccountManager.getInstance().getBiz());
        builder.setUID(userInfo.userId);
        builder.setSKey(userInfo.userKey);
        builder.setInfo(userInfo.toQZUserInfo());
        RpcRequest request = new RpcRequest("fcgi/userprofile/qzupdateuserinfo");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {
                FcgiUserprofile.FcgiQZUpdateUserInfoRsp cr = (FcgiUserprofile.FcgiQZUpdateUserInfoRsp) rsp.parseResponse(FcgiUserprofile.FcgiQZUpdateUserInfoRsp.getDefaultInstance());
                if (cr != null) {
                    // The server's rCode is forwarded through onRetCode; interpreting it is left
                    // to the caller.
                    long rCode = cr.getRCode();
                    ThreadUtils.runOnUiThread(() -> dispatchRetCode(callback, rCode));
                } else {
                    ThreadUtils.runOnUiThread(() -> dispatchFailure(callback));
                }
            }

            private static void dispatchRetCode(UserInfoUpdateCallback callback, long rCode) {
                if (callback != null) {
                    callback.onRetCode((int) rCode);
                }
            }

            // The error code -1 marks an unparsable response and keeps it apart from transport
            // failures, which report the RpcError's own code.
            private static void dispatchFailure(UserInfoUpdateCallback callback) {
                if (callback != null) {
                    callback.onError(-1, "null");
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError e) {
                Log.e("UserInfoService", e.toString());
                ThreadUtils.runOnUiThread(() -> dispatchError(callback, e));
            }

            private static void dispatchError(UserInfoUpdateCallback callback, RpcError e) {
                if (callback != null) {
                    callback.onError(e.code, e.toString());
                }
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * 获取用户信息列表
     */
    public static void getUserInfoList(UserInfo userInfo, final List<Long> usetIds,
                                       UserInfoListCallback callback) {
        FcgiUserprofile.FcgiQZGetUserInfoReq.Builder builder =
                FcgiUserprofile.FcgiQZGetUserInfoReq.newBuilder();
        builder.setBizID(AccountManager.getInstance().getBiz());
        builder.setUID(userInfo.userId);
        builder.setSKey(userInfo.userKey);
        // Each id is unboxed into the request's UID list in order. An empty list sends a request
        // with no ids, and a null element throws while being unboxed.
        for (long uid : usetIds) {
            builder.addUIDList(uid);
        }

        RpcRequest request = new RpcRequest("fcgi/userprofile/qzgetuserinfo");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {
                FcgiUserprofile.FcgiQZGetUserInfoRsp cr = (FcgiUserprofile.FcgiQZGetUserInfoRsp) rsp.parseResponse(FcgiUserprofile.FcgiQZGetUserInfoRsp.getDefaultInstance());
                if (cr != null) {
                    long rCode = cr.getRCode();
                    // The returned info list is handed to onSuccess together with rCode.
                    List<QzUserComm.QZUserInfo> qzUserInfos = cr.getInfoList();
                    ThreadUtils.runOnUiThread(() -> dispatchSuccess(callback, rCode, qzUserInfos));
                } else {
                    ThreadUtils.runOnUiThread(() -> dispatchFailure(callback));
                }
            }

            private static void dispatchSuccess(UserInfoListCallback callback, long rCode,
                                                List<QzUserComm.QZUserInfo> qzUserInfos) {
                if (callback != null) {
                    callback.onSuccess(rCode, qzUserInfos);
                }
            }

            private static void dispatchFailure(UserInfoListCallback callback) {
                if (callback != null) {
                    callback.onError(-1, "null");
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError e) {
                Log.e("UserInfoService", e.toString());
                ThreadUtils.runOnUiThread(() -> dispatchError(callback, e));
            }

            private static void dispatchError(UserInfoListCallback callback, RpcError e) {
                if (callback != null) {
                    callback.onError(e.code, e.toString());
                }
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * 获取用户详情列表
     */
    public static void getPersonDetailInfo(UserInfo userInfo, List<Long> uids, PersonDetailListCallback callback) {
        FcgiUserprofile.FcgiQZGetPersonDetailInfoReq.Builder builder =
                FcgiUserprofile.FcgiQZGetPersonDetailInfoReq.newBuilder();
        builder.setBizID(AccountManager.getInstance().getBiz());
        builder.setUID(userInfo.userId);
        builder.setSKey(userInfo.userKey);
        // All uids are appended in one call; the same uid list shape is used by getSeekConditions
        // below.
        builder.addAllUIDList(uids);
        RpcRequest request = new RpcRequest("fcgi/userprofile/qzgetpersondetailinfo");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {
                FcgiUserprofile.FcgiQZGetPersonDetailInfoRsp cr = (FcgiUserprofile.FcgiQZGetPersonDetailInfoRsp) rsp.parseResponse(FcgiUserprofile.FcgiQZGetPersonDetailInfoRsp.getDefaultInstance());
                // Here the null check on the parsed response runs inside the posted task, and a
                // null parse becomes onFailure("null").
                ThreadUtils.runOnUiThread(() -> {
                    if (cr != null) callback.onSuccess(cr.getRCode(), cr.getInfoList());
                    else callback.onFailure("null");
                });
            }

            @Override
            public void onError(RpcRequest req, RpcError e) {
                Log.e("UserInfoService", e.toString());
                // Transport errors are logged and reported through onFailure with the RpcError
                // text.
                ThreadUtils.runOnUiThread(() -> callback.onFailure(e.toString()));
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * 获取择偶条件列表
     */
    public static void getSeekConditions(UserInfo userInfo, List<Long> uids, SeekConditionsListCallback callback) {
        FcgiUserprofile.FcgiQZGetSeekConditionsReq.Builder builder =
                FcgiUserprofile.FcgiQZGetSeekConditionsReq.newBuilder();
        builder.setBizID(AccountManager.getInstance().getBiz());
        builder.setUID(userInfo.userId);
        builder.setSKey(userInfo.userKey);
        builder.addAllUIDList(uids);
        RpcRequest request = new RpcRequest("fcgi/userprofile/qzgetseekconditions");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {
                FcgiUserprofile.FcgiQZGetSeekConditionsRsp cr = (FcgiUserprofile.FcgiQZGetSeekConditionsRsp) rsp.parseResponse(FcgiUserprofile.FcgiQZGetSeekConditionsRsp.getDefaultInstance());
                ThreadUtils.runOnUiThread(() -> {
                    // Same shape as getPersonDetailInfo: success yields rCode with the
                    // SeekConditions list, and a null parse or RpcError yields onFailure.
                    if (cr != null) callback.onSuccess(cr.getRCode(), cr.getInfoList());
                    else callback.onFailure("null");
                });
            }

            @Override
            public void onError(RpcRequest req, RpcError e) {
                Log.e("UserInfoService", e.toString());
                ThreadUtils.runOnUiThread(() -> callback.onFailure(e.toString()));
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * 更新详细信息
     */
    public static void updatePersonDetail(UserInfo info, PersonDetailCallback callback) {
        // Builds the detail record from UserInfo. Numeric fields are copied directly, while each
        // String field is replaced by "" when null, because protobuf builder setters reject null.
        QzUserComm.PersonDetailInfo.Builder detailBuilder =
                QzUserComm.PersonDetailInfo.newBuilder();
        detailBuilder.setUID(info.userId);
        detailBuilder.setHeight(info.height);
        detailBuilder.setWeight(info.weight);
        detailBuilder.setIncome(info.income);
        detailBuilder.setJob(info.job == null ? "" : info.job);
        detailBuilder.setMarriage(info.marriage);
        detailBuilder.setHomeCity(info.homeCity == null ? "" : info.homeCity);
        detailBuilder.setHomeProvince(info.homeProvince == null ? "" : info.homeProvince);
        detailBuilder.setHouseSituation(info.houseSituation == null ? "" : info.houseSituation);

        FcgiUserprofile.FcgiQZUpdatePersonDetailInfoReq.Builder reqBuilder =
                FcgiUserprofile.FcgiQZUpdatePersonDetailInfoReq.newBuilder();
        reqBuilder.setBizID(AccountManager.getInstance().getBiz());
        // The user ID appears both inside the detail record and on the request itself, next to the
        // session key.
        reqBuilder.setUID(info.userId);
        reqBuilder.setSKey(info.userKey);
        reqBuilder.setInfo(detailBuilder.build());
        RpcRequest request = new RpcRequest("fcgi/userprofile/qzupdatepersondetailinfo");
        request.setPbRequest(reqBuilder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {
                FcgiUserprofile.FcgiQZUpdatePersonDetailInfoRsp cr = (FcgiUserprofile.FcgiQZUpdatePersonDetailInfoRsp) rsp.parseResponse(FcgiUserprofile.FcgiQZUpdatePersonDetailInfoRsp.getDefaultInstance());
                if (cr != null) {
                    long rCode = cr.getRCode();
                    ThreadUtils.runOnUiThread(() -> dispatchRetCode(callback, rCode));
                } else {
                    ThreadUtils.runOnUiThread(() -> dispatchFailure(callback));
                }
            }

            // rCode is passed on without interpretation; a null parse or an RpcError goes to
            // onFailure instead.
            private static void dispatchRetCode(PersonDetailCallback callback, long rCode) {
                if (callback != null) {
                    callback.onRetCode(rCode);
                }
            }

            private static void dispatchFailure(PersonDetailCallback callback) {
                if (callback != null) {
                    callback.onFailure("null");
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError e) {
                Log.e("UserInfoService", e.toString());
                ThreadUtils.runOnUiThread(() -> dispatchError(callback, e));
            }

            private static void dispatchError(PersonDetailCallback callback, RpcError e) {
                if (callback != null) {
                    callback.onFailure(e.toString());
                }
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * 更新择偶条件
     */
    public static void updateSeekConditions(UserInfo info, FriendConditionInfo condition,
                                            SeekConditionsCallback callback) {
        // Seek conditions carry height and age ranges plus expected income. Each min and max value
        // is sent as given, with no check that min is at most max.
        QzUserComm.SeekConditions.Builder seekBuilder =
                QzUserComm.SeekConditions.newBuilder();
        seekBuilder.setUID(info.userId);
        seekBuilder.setHeightMin(condition.heightMin);
        seekBuilder.setHeightMax(condition.heightMax);
        seekBuilder.setAgeMin(condition.ageMin);
        seekBuilder.setAgeMax(condition.ageMax);
        // Null city or province strings become "", since protobuf setters reject null.
        seekBuilder.setWorkCity(condition.workCity == null ? "" : condition.workCity);
        seekBuilder.setWorkProvince(condition.workProvince == null ? "" : condition.workProvince);
        seekBuilder.setIncomeExp(condition.incomeExp);

        FcgiUserprofile.FcgiQZUpdateSeekConditionsReq.Builder reqBuilder =
                FcgiUserprofile.FcgiQZUpdateSeekConditionsReq.newBuilder();
        reqBuilder.setBizID(AccountManager.getInstance().getBiz());
        reqBuilder.setUID(info.userId);
        reqBuilder.setSKey(info.userKey);
        reqBuilder.setInfo(seekBuilder.build());
        RpcRequest request = new RpcRequest("fcgi/userprofile/qzupdateseekconditions");
        request.setPbRequest(reqBuilder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {
                FcgiUserprofile.FcgiQZUpdateSeekConditionsRsp cr = (FcgiUserprofile.FcgiQZUpdateSeekConditionsRsp) rsp.parseResponse(FcgiUserprofile.FcgiQZUpdateSeekConditionsRsp.getDefaultInstance());
                if (cr != null) {
                    long rCode = cr.getRCode();
                    ThreadUtils.runOnUiThread(() -> dispatchRetCode(callback, rCode));
                } else {
                    ThreadUtils.runOnUiThread(() -> dispatchFailure(callback));
                }
            }

            private static void dispatchRetCode(SeekConditionsCallback callback, long rCode) {
                if (callback != null) {
                    callback.onRetCode((int) rCode);
                }
            }

            private static void dispatchFailure(SeekConditionsCallback callback) {
                if (callback != null) {
                    callback.onFailure("null");
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError e) {
                Log.e("UserInfoService", e.toString());
                ThreadUtils.runOnUiThread(() -> dispatchError(callback, e));
            }

            private static void dispatchError(SeekConditionsCallback callback, RpcError e) {
                if (callback != null) {
                    callback.onFailure(e.toString());
                }
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * 设置媒婆标识
     */
    public static void setMakeMatcher(UserInfo userInfo, boolean value, MatcherCallback callback) {
        FcgiUserprofile.FcgiQZSetMakeMatcherReq.Builder builder =
                FcgiUserprofile.FcgiQZSetMakeMatcherReq.newBuilder();
        builder.setBizID(AccountManager.getInstance().getBiz());
        builder.setUID(userInfo.userId);
        builder.setSKey(userInfo.userKey);
        builder.setMakeMatcher(value);

        RpcRequest request = new RpcRequest("fcgi/userprofile/qzsetmakematcher");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {
                FcgiUserprofile.FcgiQZSetMakeMatcherRsp cr = (FcgiUserprofile.FcgiQZSetMakeMatcherRsp) rsp.parseResponse(FcgiUserprofile.FcgiQZSetMakeMatcherRsp.getDefaultInstance());
                if (cr != null) {
                    long retCode = cr.getRCode();
                    ThreadUtils.runOnUiThread(() -> dispatchResult(callback, retCode));
                } else {
                    ThreadUtils.runOnUiThread(() -> dispatchFalse(callback));
                }
            }

            private static void dispatchResult(MatcherCallback callback, long retCode) {
                if (callback != null) {
                    // Only return code 1 counts as success. For example, rCode 0 or 2 both report
                    // false, the same as a null parse or an RpcError, so the caller cannot tell
                    // these outcomes apart.
                    if (retCode == 1) {
                        callback.onResult(true);
                    } else {
                        callback.onResult(false);
                    }
                }
            }

            private static void dispatchFalse(MatcherCallback callback) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError e) {
                Log.e("UserInfoService", e.toString());
                // Errors are logged and collapse to onResult(false) rather than being passed on.
                ThreadUtils.runOnUiThread(() -> dispatchErrorFalse(callback));
            }

            private static void dispatchErrorFalse(MatcherCallback callback) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * 实名认证
     */
    public static void setVerifiedPerson(UserInfo info) {
        // Sends the full name and identification number from UserInfo with the caller's
        // credentials. The method takes no callback, so the caller receives no outcome.
        FcgiUserprofile.FcgiQZSetVerifiedPersonReq.Builder builder =
                FcgiUserprofile.FcgiQZSetVerifiedPersonReq.newBuilder();
        builder.setBizID(AccountManager.getInstance().getBiz());
        builder.setUID(info.userId);
        builder.setSKey(info.userKey);
        builder.setFullName(info.fullName);
        builder.setIdentificationNum(info.identificationNum);

        RpcRequest request = new RpcRequest("fcgi/userprofile/qzsetverifiedperson");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {

            }

            @Override
            public void onError(RpcRequest req, RpcError e) {

            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * 获取实名认证信息
     */
    public static void getVerifiedPerson(UserInfo userInfo, VerifiedPersonCallback callback) {
        // The request carries only the caller's userId and userKey.
        FcgiUserprofile.FcgiQZGetVerifiedPersonReq.Builder builder = FcgiUserprofile.FcgiQZGetVerifiedPersonReq.newBuilder();
        builder.setUID(userInfo.userId);
        builder.setSKey(userInfo.userKey);

        RpcRequest request = new RpcRequest("fcgi/userprofile/qzgetverifiedperson");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {
                FcgiUserprofile.FcgiQZGetVerifiedPersonRsp cr = (FcgiUserprofile.FcgiQZGetVerifiedPersonRsp) rsp.parseResponse(FcgiUserprofile.FcgiQZGetVerifiedPersonRsp.getDefaultInstance());
                if (cr != null) {
                    // Return code 1 means verified and yields the stored name and ID number; any
                    // other code gives onNotVerified. These callbacks run directly from the
                    // listener rather than through ThreadUtils.runOnUiThread.
                    if (cr.getRCode() == 1) {
                        String fullName = cr.getFullName();
                        String identificationNum = cr.getIdentificationNum();
                        if (callback != null) {
                            callback.onVerified(fullName, identificationNum);
                        }
                    } else {
                        if (callback != null) {
                            callback.onNotVerified();
                        }
                    }
                } else if (callback != null) {
                    callback.onNotVerified();
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError e) {
                // Transport errors are neither logged nor surfaced; they also map to
                // onNotVerified.
                if (callback != null) {
                    callback.onNotVerified();
                }
            }
        });
        RpcManager.submitTask(request);
    }

    public static void loginWithWechat(WxOpenIdCallback callback) {
        // Starts a WX_LOGIN through LoginHelper and, on success, forwards the returned auth code
        // to updateWxOpenId for the user held by UserManager, not for any passed UserInfo.
        LoginManager.LoginType loginType = LoginManager.LoginType.WX_LOGIN;
        new LoginHelper().login(loginType, new LoginCallback() {
            @Override
            public void onSuccess(LoginInfo result) {
                // With a null callback nothing further happens, so the auth code is not sent to
                // the server either.
                if (callback != null) {
                    // A null or empty auth code ends the flow with a failure instead of calling
                    // the server.
                    if (com.google.common.base.Strings.isNullOrEmpty(result.code)) {
                        callback.onFailure("auth code is null");
                    } else {
                        UserInfoService.updateWxOpenId(UserManager.getInstance().userId,
                                result.code, callback);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String s) {
                // The login error code is dropped; only its message reaches the callback.
                if (callback != null) {
                    callback.onFailure(s);
                }
            }
        });
    }

    public static void updateWxOpenId(long uid, String wxJsCode, WxOpenIdCallback callback) {
        // Parameters are checked before any request is built. For example, uid 0 or -1, or a null
        // or empty code, reports "param error" synchronously and returns without contacting the
        // server.
        if (uid <= 0 || com.google.common.base.Strings.isNullOrEmpty(wxJsCode)) {
            if (callback != null) {
                callback.onFailure("param error");
            }
            return;
        }

        FcgiUserprofile.FcgiUpdateWxOpenIDReq.Builder builder =
                FcgiUserprofile.FcgiUpdateWxOpenIDReq.newBuilder();
        builder.setBizID(AccountManager.getInstance().getBiz());
        builder.setUID(uid);
        // Only the biz ID, uid and JS code are sent; no session key is included.
        builder.setWxJSCode(wxJsCode);
        RpcRequest request = new RpcRequest("fcgi/userprofile/updatewxopenid");
        request.setPbRequest(builder.build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse rsp) {
                FcgiUserprofile.FcgiUpdateWxOpenIDRsp cr = (FcgiUserprofile.FcgiUpdateWxOpenIDRsp) rsp.parseResponse(FcgiUserprofile.FcgiUpdateWxOpenIDRsp.getDefaultInstance());
                // Any parsed response counts as success; its contents are not inspected.
                if (cr != null) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure("rsp null");
                    }
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError e) {
                if (callback != null) {
                    // Failures report the server message from the RpcError rather than its
                    // toString text.
                    callback.onFailure(e.getServerMessage());
                }
            }
        });
        RpcManager.submitTask(request);
    }
}
