/*
 * Holds the single shared helper that gates how a user opens or enters a live room, and shows the
 * invite prompt that can lead into one. enterRoomFlow chains four asynchronous checks before
 * starting the room screen: runtime permissions, then IM login, then face verification, then the
 * signed contract. enterRoomWithCheck and enterRoomById run only the login check. The shared
 * inRoom flag is set once the room screen is launched, and checkLogin reads it to turn away a
 * second entry. describeUser is a separate formatter that builds a short profile line.
 */
package com.ralrotia.eggplant.room.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;

import com.ralrotia.account.AccountManager;
import com.ralrotia.cloudface.CloudFaceOptions;
import com.ralrotia.cloudface.CloudFaceVerifier;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.commonutils.PermissionUtil;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.im.IMManager;
import com.ralrotia.eggplant.commonUI.ContractCallbackHolder;
import com.ralrotia.eggplant.commonUI.EMContractActivity;
import com.ralrotia.eggplant.debug.DebugSettings;
import com.ralrotia.eggplant.image.NetworkAlert;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.RoomActivity;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.LiveInviteDialog;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.utils.CloudFaceConfig;
import com.ralrotia.eggplant.userRegister.FaceSelectDialog;
import com.ralrotia.report.ReportSender;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;
import com.ralrotia.ui.loading.UILoadingView;
import com.tencent.imsdk.TIMCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import bellenor.FcgiGw;

public class RoomHelper {

    /**
     * Set to true only by startRoomActivity; within this class only setInRoom can clear it. While
     * it stays true, checkLogin rejects every entry with an error toast and a false result.
     */
    private boolean inRoom;

    private static String TAG = "RoomHelper";

    /**
     * Initialization-on-demand holder: INSTANCE is built on the first getInstance call, and class
     * initialization runs once, so concurrent first callers all receive the same object.
     */
    private static class Holder {
        private static final RoomHelper INSTANCE = new RoomHelper();
    }

    public static RoomHelper getInstance() {
        return Holder.INSTANCE;
    }

    public boolean isInRoom() {
        return inRoom;
    }

    public void setInRoom(boolean inRoom) {
        this.inRoom = inRoom;
    }

    /**
     * The button labels depend on whether the item has partnerInfo. Accepting goes through
     * enterRoomWithCheck with source 3, so it only checks IM login. All three report events carry
     * the same room_id and displayed_page "feed" parameters.
     */
    public void showInvitePrompt(final Activity activity, final RoomItem item) {
        LiveInviteDialog dialog = new LiveInviteDialog(activity, item);

        if (item.partnerInfo != null) {
            dialog.setLeftButtonTitle("一会儿再说");
            dialog.setRightButtonTitle("去瞧瞧");
        } else {
            dialog.setLeftButtonTitle("忽略");
            dialog.setRightButtonTitle("进房间看看");
        }

        dialog.setTitle(item.roomName);

        dialog.setCallBack(new LiveInviteDialog.LiveInviteCallback() {
            @Override
            public void onLeftButtonClick() {
                HashMap<String, String> params = new HashMap<>();
                // Appending an empty string turns the numeric room id into the String the report
                // map needs.
                params.put("room_id", item.roomId + "");
                params.put("displayed_page", "feed");

                ReportSender.send("invite_prompt_deny", params);
            }

            @Override
            public void onLeftImageClick() {

            }

            @Override
            public void onRightButtonClick() {
                // enterRoomWithCheck returns as soon as the login check has started, so the accept
                // event is sent without waiting for the room to open.
                enterRoomWithCheck(activity, item, 3);

                HashMap<String, String> params = new HashMap<>();
                params.put("room_id", item.roomId + "");
                params.put("displayed_page", "feed");

                ReportSender.send("invite_prompt_accept", params);
            }

            @Override
            public void onRightImageClick() {

            }
        });
        dialog.show();

        // The impression event is sent as soon as the dialog is shown, whether or not either
        // button is later pressed.
        HashMap<String, String> params = new HashMap<>();
        params.put("room_id", item.roomId + "");
        params.put("displayed_page", "feed");

        ReportSender.send("invite_prompt_impression", params);
    }

    /**
     * In debug mode this reports success at once, without asking UserManager. An unverified user
     * gets a confirm dialog, and only pressing confirm starts face verification. Cancelling never
     * calls callback, so a chain waiting on it simply stops. callback may be null here, unlike in
     * checkContract and checkLogin.
     */
    public void checkFaceVerification(final Activity activity, final UserInfo user, final FaceVerifyCallback callback) {
        if (DebugSettings.getInstance().debugEnabled) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }

        UserManager.getInstance().checkVerification(new UserManager.ProfileCheckCallback() {
            @Override
            public void onResult(boolean verified) {
                if (verified) {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }

                else {
                    ConfirmDialog dialog = new ConfirmDialog(activity, "根据相关法规，请先进行身份验证");
                    dialog.show(new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // This dereferences user.userId, so user must be non-null. In
                            // enterRoomFlow that holds, because checkLogin reports false for a
                            // null owner before this method is reached.
                            CloudFaceVerifier.with(activity).setOptions(new CloudFaceOptions(CloudFaceConfig.getAppId(), CloudFaceConfig.getLicense(), user.userId + "", false)).setCallback(new CloudFaceVerifier.VerifyCallback() {

                                @Override
                                public void onRequestFaceId(CloudFaceVerifier.FaceIdReceiver faceVerifier, String id, String name) {
                                    FcgiGw.GetFaceIDReq.Builder orderRequest = FcgiGw.GetFaceIDReq.newBuilder();
                                    orderRequest.setBIZID(AccountManager.getInstance().getBiz());
                                    orderRequest.setIdNo(id);
                                    orderRequest.setName(name);

                                    RpcRequest orderRpcRequest = new RpcRequest("fcgi/gw/faceid");
                                    orderRpcRequest.setPbRequest(orderRequest.build());
                                    orderRpcRequest.setListener(new TaskObserver() {
                                        @Override
                                        public void onResponse(RpcRequest rpcRequest, RpcResponse response) {

                                            // The default GetFaceIDRsp instance serves as the
                                            // prototype for parsing the protobuf body.
                                            FcgiGw.GetFaceIDRsp getFaceIDRsp = (FcgiGw.GetFaceIDRsp) response.parseResponse(FcgiGw.GetFaceIDRsp.getDefaultInstance());
                                            faceVerifier.onFaceIdReady(getFaceIDRsp.getFaceID(), getFaceIDRsp.getOrderNo(), getFaceIDRsp.getNonceStr(), getFaceIDRsp.getSign());

                                        }

                                        @Override
                                        public void onError(RpcRequest rpcRequest, RpcError e) {
                                            // The RPC error is passed on as text and the request
                                            // is not retried. What happens next is up to the
                                            // verifier, which later reports through onResult.
                                            faceVerifier.onFaceIdError(e.toString());


                                        }
                                    });
                                    RpcManager.submitTask(orderRpcRequest);
                                }

                                @Override
                                public void onResult(int statusCode, String id, String name) {
                                    if (statusCode == 1) {
                                        UserManager.getInstance().updateVerification(name, id);
                                    }

                                    if (callback != null) {
                                        callback.onResult(statusCode == 1);
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });
    }

    public interface FaceVerifyCallback {
        void onResult(boolean on);
    }

    public interface ContractCallback {
        void onResult(boolean on);
    }

    /**
     * A null callback returns before any UI is shown. The signed state is a boolean in the private
     * "ROOM_STORE_KEY" preferences. Once it is true, later calls answer at once without showing
     * the contract.
     */
    public void checkContract(final Activity activity, final ContractCallback callback) {
        if (callback == null) {
            return;
        }

        final SharedPreferences sp = AppContext.getContext().getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE);

        boolean signed = sp.getBoolean("SIGN_CONTRACT", false);

        if (signed) {
            callback.onResult(true);
            return;
        }

        Intent i = new Intent(activity, EMContractActivity.class);
        i.putExtra("Title", "欢遇主播合作协议");
        i.putExtra("readText", "我已经阅读并同意合作协议");
        i.putExtra("confirmButtonTitle", "确定");
        i.putExtra("contentUrl", "https://docs.example/doc/anchor_protocol.html");
        i.putExtra("fullScreen", false);

        // startActivity only queues the launch, so the holder below is assigned before the
        // contract screen can take a confirm. The static holder keeps one callback at a time, and
        // a later call replaces it.
        activity.startActivity(i);

        // Only onConfirm is handled. If the user leaves the contract screen without confirming,
        // callback is never called and the entry chain ends silently.
        ContractCallbackHolder.callback = new ContractCallbackHolder.ContractCallback() {
            @Override
            public void onConfirm() {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("SIGN_CONTRACT", true);
                // commit writes synchronously, so the signed flag is on disk before the caller
                // continues into the room.
                editor.commit();

                callback.onResult(true);
            }
        };
    }

    public interface RoomLoginCallback {
        void onResult(boolean succ);
    }

    /**
     * The checks run in a fixed order and the first failure wins. With no network, a dialog is
     * shown and callback is not called at all. A null owner or an active room gives false with a
     * toast. An existing IM session gives true at once. Only the remaining case starts a login.
     */
    public void checkLogin(final Activity activity, final UserInfo owner, final RoomLoginCallback callback) {
        if (callback == null) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            NetworkAlert.showNetworkErrorDialog(activity);
            return;
        }

        if (owner == null) {
            ToastMessage toast = new ToastMessage(activity, "没有用户信息", ToastMessage.ToastType.ERROR);
            toast.show();
            callback.onResult(false);
            return;
        }

        if (RoomHelper.getInstance().isInRoom()) {
            ToastMessage toastMessage = new ToastMessage(activity, "已在房间", ToastMessage.ToastType.ERROR);
            toastMessage.show();
            callback.onResult(false);
            return;
        }

        if (IMManager.isLoggedIn()) {
            Logger.d(TAG, "was login");
            callback.onResult(true);
            return;
        }

        Logger.d(TAG, "try login");

        // The loading view is dismissed in both IM callbacks, so it never outlives the login
        // attempt.
        UILoadingView.show(activity, "正在初始化...");

        // The login uses the owner's user id as a string plus the imSig carried in UserInfo.
        IMManager.login(owner.userId + "", owner.imSig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Logger.d(TAG, "try login failed" + code + "-" + desc);

                UILoadingView.dismissLoading();

                ToastMessage toast = new ToastMessage(activity, "用户信息异常：" + code + "-" + desc, ToastMessage.ToastType.ERROR);
                toast.show();
                callback.onResult(false);
            }

            @Override
            public void onSuccess() {
                Logger.d(TAG, "try login successfully");

                UILoadingView.dismissLoading();

                callback.onResult(true);
            }
        });
    }

    /**
     * A present user whose isNfcAllowed is false is sent to the face-select dialog and the flow
     * stops there. A null user skips that test and is rejected later by checkLogin. Each step runs
     * only after the previous one reports true, so a refusal at any stage leaves the room
     * unopened.
     */
    public void enterRoomFlow(final Activity activity) {
        if (activity == null) {
            return;
        }

        final UserInfo user = UserManager.getInstance().userInfo;

        if (user != null && !user.isNfcAllowed()) {
            showFaceSelect(activity);
            return;
        }

        checkPermissions(activity, new RoomHelper.PermissionCallback() {
            @Override
            public void onResult(boolean permitted) {
                if (!permitted) {
                    ToastMessage msg = new ToastMessage(activity, "没有授予相关权限，无法开房间", ToastMessage.ToastType.ERROR);
                    msg.show();
                    return;
                }

                checkLogin(activity, user, new RoomHelper.RoomLoginCallback() {
                    @Override
                    public void onResult(boolean succ) {
                        if (!succ) {
                            return;
                        }

                        checkFaceVerification(activity, user, new RoomHelper.FaceVerifyCallback() {
                            @Override
                            public void onResult(boolean on) {
                                if (!on) {
                                    return;
                                }

                                checkContract(activity, new RoomHelper.ContractCallback() {
                                    @Override
                                    public void onResult(boolean on) {
                                        if (!on) {
                                            return;
                                        }

                                        // Unlike the entry paths, this passes a null room item and
                                        // source 0 to the room screen.
                                        startRoomActivity(activity, null, user, 0);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Tells a matchmaker without a room quota that she cannot open a room now.
     */
    public void showCreateRoomLimit(final Activity activity) {
        new ConfirmDialog(activity, "暂时没有开房间的名额，请稍后再试", null, "知道了").show();
    }

    /**
     * The dialog callback ignores its result, so an upload does not resume enterRoomFlow. The user
     * has to start the flow again.
     */
    public void showFaceSelect(final Activity activity) {
        FaceSelectDialog dialog = new FaceSelectDialog(activity, new FaceSelectDialog.ResultCallback() {
            @Override
            public void onResult(boolean uploaded) {

            }
        });
        dialog.setHeaderTips("为保证良好的交友氛围，请上传真实头像后开播");
        dialog.show();
    }

    /**
     * Only IM login is checked here; permissions, face verification and the contract are not
     * required to enter an existing room.
     */
    public void enterRoomWithCheck(final Activity activity, final RoomItem item, final int source) {
        if (activity == null || item == null) {
            return;
        }

        final UserInfo user = UserManager.getInstance().userInfo;

        checkLogin(activity, user, new RoomLoginCallback() {
            @Override
            public void onResult(boolean succ) {
                if (!succ) {
                    return;
                }

                startRoomActivity(activity, item, user, source);
            }
        });
    }

    public void enterRoomById(final Activity activity, final long roomId, final int source) {
        // The item carries only the id, and the room screen receives nothing else about the room.
        RoomItem item = new RoomItem(roomId);
        enterRoomWithCheck(activity, item, source);
    }

    /**
     * The casts require RoomItem and UserInfo to be Parcelable, otherwise they throw
     * ClassCastException; a null item casts without error. The room screen is started for a result
     * with request code 4097. inRoom is set as soon as the launch is requested, not when the room
     * is actually joined.
     */
    private void startRoomActivity(final Activity activity, final RoomItem item, final UserInfo owner, final int source) {
        Intent intent = new Intent(activity, RoomActivity.class);
        intent.putExtra("roomItem", (Parcelable) item);
        intent.putExtra("owner", (Parcelable) owner);
        intent.putExtra("source", source);

        activity.startActivityForResult(intent, 4097);

        inRoom = true;
    }

    public interface PermissionCallback {
        void onResult(boolean permitted);
    }

    /**
     * Below Android M, permissions are granted at install, so this reports true. Otherwise only
     * the missing CAMERA and RECORD_AUDIO permissions are requested. For example, if camera is
     * granted and audio is not, only RECORD_AUDIO is asked for, and a denial there gives false.
     */
    public void checkPermissions(final Activity activity, final PermissionCallback callback) {
        if (callback == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onResult(true);
            return;
        }

        List<String> permissions = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (permissions.size() != 0) {
            String[] permissionsArray = permissions.toArray(new String[0]);

            PermissionUtil.requestPermissions(activity, permissionsArray, new PermissionUtil.PermissionResultCallback() {
                @Override
                public void onRequestResult(String[] permissions, int[] grantResults) {
                    // A single denied entry gives false. If grantResults comes back empty, no
                    // denial is found and the result is true.
                    for (int i = 0, len = grantResults.length; i < len; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            callback.onResult(false);
                            return;
                        }
                    }
                    callback.onResult(true);
                }
            });
        } else {
            callback.onResult(true);
        }
    }

    /**
     * The age, height and city are joined with separator, skipping the ones that are missing. The
     * separator goes only between parts that are present. For example, age 28, height 165, a null
     * city and separator " | " give "28岁 | 165". Height is appended without a unit, and info must
     * not be null.
     */
    public String describeUser(UserInfo info, String separator) {
        StringBuilder builder = new StringBuilder();
        int age = info.getAge();

        if (age > 0) {
            builder.append(age + "岁");
        }

        if (info.height > 0) {
            if (builder.length() > 0) {
                builder.append(separator);
            }

            builder.append(info.height + "");
        }

        if (info.city != null && info.city.length() > 0) {
            if (builder.length() > 0) {
                builder.append(separator);
            }

            builder.append(info.city);
        }

        return builder.toString();
    }
}
