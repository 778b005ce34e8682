/*
 * Intercepts navigation to the room screen and lets it go ahead only after checks. A "create"
 * action runs the create-room chain. Any other intent gets a RoomItem, built from a roomId extra
 * when absent, and goes through the login check. Both paths end in openRoom, which adds the
 * current user as owner and jumps with request code 4097. If no activity is current or any check
 * fails, the navigation is dropped.
 */
package com.ralrotia.eggplant.room;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.NumberParser;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.route.DMRouteInterceptor;
import com.ralrotia.route.DMRouter;

public class RoomRouteInterceptor implements DMRouteInterceptor {
    @Override
    public void onIntercept(@NonNull DMRouter.DMRouteNavigator navigator) {
        Intent intent = navigator.getIntent();
        if (intent == null) {
            return;
        }

        String action = intent.getStringExtra("action");
        if (action != null && action.equals("create")) {
            createRoom(navigator);
            return;
        }


        // A roomId extra may arrive as a string or a long. For example, "123" gives RoomItem(123);
        // with no string but a long of 456 it gives 456; with neither it gives 0. The built item
        // is stored back so the room screen can read it as roomItem.
        RoomItem roomItem = intent.getParcelableExtra("roomItem");
        if (roomItem == null) {
            String roomIdStr = intent.getStringExtra("roomId");
            long roomId;
            if (roomIdStr != null) {
                roomId = NumberParser.parseLong(roomIdStr);
            } else {
                roomId = intent.getLongExtra("roomId", 0);
            }
            roomItem = new RoomItem(roomId);
            intent.putExtra("roomItem", (Parcelable) roomItem);
        }

        joinRoom(navigator);

    }

    /**
     * Opens the room only when the login check grants access; the callback holds the navigator
     * until then.
     */
    private void joinRoom(DMRouter.DMRouteNavigator navigator) {
        Activity activity = AppContextHolder.getCurrentActivity();
        if (activity == null) {
            return;
        }
        UserInfo userInfo = UserManager.getInstance().userInfo;
        RoomHelper.getInstance().checkLogin(activity, userInfo, new RoomHelper.RoomLoginCallback() {
            @Override
            public void onResult(boolean isGranted) {
                if (!isGranted) {
                    return;
                }
                openRoom(navigator);
            }
        });
    }

    private void createRoom(DMRouter.DMRouteNavigator navigator) {
        Activity activity = AppContextHolder.getCurrentActivity();
        if (activity == null) {
            return;
        }
        UserInfo userInfo = UserManager.getInstance().userInfo;

        // Non-matchmakers go to the recruit page instead, and users who cannot create a room see
        // the limit notice. A null user skips both checks.
        if (userInfo != null && !userInfo.isMatchMaker()) {
            DMRouter.getInstance().build("recruit").jump();
            return;
        }

        if (userInfo != null && !userInfo.canCreateRoom()) {
            RoomHelper.getInstance().showCreateRoomLimit(activity);
            return;
        }

        // Each step starts only after the one before it reports success: permissions, then login,
        // then face verification, then contract. A failure ends the chain, and only a permission
        // denial shows an error toast.
        RoomHelper.getInstance().checkPermissions(activity, new RoomHelper.PermissionCallback() {
            @Override
            public void onResult(boolean isGrant) {
                if (!isGrant) {
                    new ToastMessage(activity, "没有授予相关权限，无法开房间", ToastMessage.ToastType.ERROR).show();
                    return;
                }
                RoomHelper.getInstance().checkLogin(activity, userInfo, new RoomHelper.RoomLoginCallback() {
                    @Override
                    public void onResult(boolean isGranted) {
                        if (!isGranted) {
                            return;
                        }
                        RoomHelper.getInstance().checkFaceVerification(activity, userInfo, new RoomHelper.FaceVerifyCallback() {
                            @Override
                            public void onResult(boolean isTrue) {
                                if (!isTrue) {
                                    return;
                                }
                                RoomHelper.getInstance().checkContract(activity, new RoomHelper.ContractCallback() {
                                    @Override
                                    public void onResult(boolean isTrue) {
                                        if (!isTrue) {
                                            return;
                                        }
                                        openRoom(navigator);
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
     * Passes the current user as the room owner; with no current user, nothing navigates.
     */
    private void openRoom(DMRouter.DMRouteNavigator navigator) {
        UserInfo userInfo = UserManager.getInstance().userInfo;
        if (userInfo != null) {
            navigator.withObject("owner", (Parcelable) userInfo).withRequestCode(4097).jump();
        }
    }
}
