package com.ralrotia.eggplant.room;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.NumberUtils;
import com.ralrotia.eggplant.account.UserManager;
import com.ralrotia.eggplant.commonUI.Dialog.ToastDialog;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.check.RoomEntryChecker;
import com.ralrotia.route.DMRouteInterceptor;
import com.ralrotia.route.DMRouter;

/**
 * Guards room routes. An "action" of "create" runs the creation checks; any other intent is
 * treated as joining a room.
 */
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


        // Makes sure the room screen always gets a "roomItem". The room id may arrive as a string
        // or a long extra; when neither is present the id is 0.
        RoomItem roomItem = intent.getParcelableExtra("roomItem");
        if (roomItem == null) {
            String roomIdStr = intent.getStringExtra("roomId");
            long roomId;
            if (roomIdStr != null) {
                roomId = NumberUtils.toLong(roomIdStr);
            } else {
                roomId = intent.getLongExtra("roomId", 0);
            }
            roomItem = new RoomItem(roomId);
            intent.putExtra("roomItem", (Parcelable) roomItem);
        }

        joinRoom(navigator);

    }

    private void joinRoom(DMRouter.DMRouteNavigator navigator) {
        Activity activity = AppContextHolder.getCurrentActivity();
        // Without a foreground activity no checker dialog can be shown, so the route is dropped
        // silently.
        if (activity == null) {
            return;
        }
        UserInfo userInfo = UserManager.getInstance().currentUser;
        RoomEntryChecker.getInstance().checkEnter(activity, userInfo, new RoomEntryChecker.PermissionCallback() {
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
        UserInfo userInfo = UserManager.getInstance().currentUser;

        // A null user skips both the recruit and room-limit gates and goes straight to permission
        // requests.
        if (userInfo != null && !userInfo.isRecruited()) {
            DMRouter.getInstance().build("recruit").jump();
            return;
        }

        if (userInfo != null && !userInfo.canCreateRoom()) {
            RoomEntryChecker.getInstance().showCreateRoomLimit(activity);
            return;
        }

        // Steps run in fixed order: permissions, entry check, confirmation, final check. Any false
        // result stops the chain, and only a permission denial shows a toast.
        RoomEntryChecker.getInstance().requestPermissions(activity, new RoomEntryChecker.RoomCreateCallback() {
            @Override
            public void onResult(boolean isGrant) {
                if (!isGrant) {
                    new ToastDialog(activity, "没有授予相关权限，无法开房间", ToastDialog.ToastType.ERROR).show();
                    return;
                }
                RoomEntryChecker.getInstance().checkEnter(activity, userInfo, new RoomEntryChecker.PermissionCallback() {
                    @Override
                    public void onResult(boolean isGranted) {
                        if (!isGranted) {
                            return;
                        }
                        RoomEntryChecker.getInstance().confirm(activity, userInfo, new RoomEntryChecker.ConfirmCallback() {
                            @Override
                            public void onResult(boolean isTrue) {
                                if (!isTrue) {
                                    return;
                                }
                                RoomEntryChecker.getInstance().finalCheck(activity, new RoomEntryChecker.FinalCallback() {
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

    private void openRoom(DMRouter.DMRouteNavigator navigator) {
        UserInfo userInfo = UserManager.getInstance().currentUser;
        // Without a current user the navigation does nothing. The caller must match request code
        // 4097 when handling the result.
        if (userInfo != null) {
            navigator.withObject("owner", (Parcelable) userInfo).withRequestCode(4097).jump();
        }
    }
}
