package com.ralrotia.eggplant.room.command;

import android.app.Activity;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.image.NetworkAlert;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;

public abstract class BaseRoomHandler implements RoomCommand {

    protected RoomMember user;

    public BaseRoomHandler(RoomMember roomUser) {
        user = roomUser;
    }

    @Override
    public void execute(final ChatRoom roomInfo, final Object params, final ResultCallback callback) {

        if (user == null || roomInfo == null) {
            Logger.error("RoomService", "basic info err:" + user + "-" + roomInfo);
            return;
        }

        Logger.info(getClass().getSimpleName(), "handle");

        process(roomInfo, params, callback);
    }

    protected abstract void process(ChatRoom roomInfo, Object params, ResultCallback callback);

    public void finish(final ResultCallback callback, final Object data) {

        Logger.info(getClass().getSimpleName(), "finish");

        if (callback != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!RoomHelper.getInstance().isInRoom()) return;
                    callback.onSuccess(data);
                }
            });
        }
    }

    public void fail(final ResultCallback callback, final ResultInfo info) {

        Logger.error(getClass().getSimpleName(), info.toString());

        if (callback != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!RoomHelper.getInstance().isInRoom()) return;

                    Activity activity = AppContext.getCurrentActivity();
                    if (activity == null) return;

                    if(!NetworkUtils.isNetworkAvailable(activity)) {
                        NetworkAlert.showNetworkErrorDialog(activity);
                    }
                    callback.onError(info);
                }
            });
        }
    }
}
