/*
 * Receives Tencent TRTC SDK callbacks and applies them to the RoomActivity: entry results, errors,
 * remote users leaving, video availability, volumes and network quality. The activity is held
 * through a WeakReference, so each handler that touches it reads the reference first and returns
 * once the activity is gone. SDK user ids arrive as strings and are turned into long uids with
 * NumberParser to address the video layout and the butler's member list. Several callbacks only
 * log.
 */
package com.ralrotia.eggplant.room;

import android.os.Bundle;
import android.util.Log;

import com.ralrotia.commonutils.NumberParser;
import com.ralrotia.commonutils.log.Logger;
import com.tencent.rtmp.TXLog;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * TRTC SDK 回调，转给 RoomActivity 处理
 */
public class RoomTrtcListener extends TRTCCloudListener {
    private static final String TAG = "Room";

    /**
     * Weak, so a listener held by the SDK does not keep a finished activity reachable.
     */
    private WeakReference<RoomActivity> activityRef;

    public RoomTrtcListener(RoomActivity activity) {
        activityRef = new WeakReference<RoomActivity>(activity);
    }

    @Override
    public void onEnterRoom(long result) {
        Log.i(TAG, "onEnterRoom: elapsed = " + result);

        RoomActivity activity = activityRef.get();
        if (activity == null) return;
        // A non-negative result is taken as a successful entry and refreshes the cloud mix; a
        // negative one tears the live room down.
        if (result >= 0) {
            //更新混流
            activity.updateCloudMixtureParams();
        } else {
            activity.destroyLiveRoom();
        }
    }

    @Override
    public void onError(int errCode, String errMsg, Bundle extraInfo) {
        RoomActivity activity = activityRef.get();
        // The error is logged even when the activity is gone; otherwise the room is left with exit
        // code 5 and no extra data.
        Logger.error(TAG, "onError: errCode = " + errCode + " ,errMsg = " + errMsg);
        if (activity == null) return;
        activity.exitRoom(5, null);
    }

    @Override
    public void onUserEnter(String uid) {
        Logger.info(TAG, "onUserEnter: userId = " + uid);
        // 房间有人进来了
    }

    @Override
    public void onUserExit(String uid, int reason) {
        Logger.info(TAG, "onUserExit: userId = " + uid + " reason = " + reason);
        RoomActivity activity = activityRef.get();
        if (activity == null) return;

        //停止远端画面
        activity.mTRTCCloud.stopRemoteView(uid);
        activity.mTRTCCloud.stopRemoteSubStreamView(uid);

        //移除渲染区
        activity.getVideoAreaLayout().detachVideo(NumberParser.parseLong(uid));
        activity.updateCloudMixtureParams();
    }

    @Override
    public void onUserVideoAvailable(String uid, boolean available) {
        Logger.info(TAG, "onUserVideoAvailable: userId = " + uid + ", available = " + available);

        // Stream type 0 is the same value passed to isContainVideoStream and removeVideoStream
        // below.
        RoomActivity.VideoStream videoStream = new RoomActivity.VideoStream();
        videoStream.userId = uid;
        videoStream.streamType = 0;

        RoomActivity activity = activityRef.get();
        long userId = NumberParser.parseLong(uid);

        if (activity != null){
            com.ralrotia.eggplant.model.RoomMember member = activity.getRoomButler().userList.get(userId);
            // Audio is unmuted only for users found in butler.userList; an SDK user with no
            // matching member is muted and gets no remote render or online state, but its video
            // stream is still tracked below.
            if (member != null) {
                //播放房间成员的音频流
                activity.mTRTCCloud.muteRemoteAudio(uid, false);
                activity.startSDKRemoteRender(member, available);
                member.setOnline(available);
            } else{
                activity.mTRTCCloud.muteRemoteAudio(uid, true);
            }

            // The contains check keeps a repeated available=true from adding the same stream
            // twice.
            if (available){ //增加视频流
                if (!activity.isContainVideoStream(uid, 0)){
                    activity.addVideoStream(videoStream);
                    TXLog.i(TAG, "addVideoStream " + videoStream.userId + ", stream "+ videoStream.streamType+", size " +activity.getVideoStreamCount());
                } else{
                    Log.i(TAG, "onUserVideoAvailable: already contains video");
                }
            } else{ //减少视频流
                activity.removeVideoStream(uid, 0);
            }
            // After the stream list changes, the mix parameters, the tile's visibility and the
            // game state are refreshed in that order.
            activity.updateCloudMixtureParams();

            //更新视频区域
            activity.getVideoAreaLayout().onVideoVisibilityChanged(NumberParser.parseLong(uid), available);
            activity.updateGameState();
        }
    }

    @Override
    public void onUserSubStreamAvailable(String uid, boolean available) {
        Log.i(TAG, "onUserSubStreamAvailable: userId = " + uid + " available = " + available);
    }

    @Override
    public void onUserAudioAvailable(String uid, boolean available) {
        Logger.info(TAG, "onUserAudioAvailable: userId = " + uid + ", available = " + available);
        //收到语音
    }

    @Override
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
        //收到音量
        RoomActivity activity = activityRef.get();
        if (activity == null) return;
        for (int i = 0; i < userVolumes.size(); i++){
            // Each entry's volume is pushed to the tile of its uid.
            activity.getVideoAreaLayout().setVideoStatus(
                    NumberParser.parseLong(userVolumes.get(i).userId),
                    userVolumes.get(i).volume);
        }

    }

    @Override
    public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {
        //收到网络状态
        RoomActivity activity = activityRef.get();
        if (activity == null) return;
        // The first argument is the local quality report and the list holds the remote users; each
        // updates the tile matching its uid.
        activity.getVideoAreaLayout().refreshVideoState(NumberParser.parseLong(trtcQuality.userId), trtcQuality.quality);
        for (TRTCCloudDef.TRTCQuality each : arrayList) {
            activity.getVideoAreaLayout().refreshVideoState(NumberParser.parseLong(each.userId), each.quality);
        }
    }

    @Override
    public void onConnectionLost() {
        Logger.info(TAG, "onConnectionLost:");
    }

    @Override
    public void onTryToReconnect() {
        Logger.info(TAG, "onTryToReconnect:");
    }

    @Override
    public void onConnectionRecovery() {
        Logger.info(TAG, "onConnectionRecovery:");
    }

    @Override
    public void onStartPublishCDNStream(int i, String s) {
        Logger.info(TAG, "onStartPublishCDNStream:");
    }

    @Override
    public void onStopPublishCDNStream(int i, String s) {
        Logger.info(TAG, "onStopPublishCDNStream:");
    }

    @Override
    public void onRemoteUserLeaveRoom(String s, int i) {
        Logger.info(TAG, "onRemoteUserLeaveRoom: " + s);
    }

    @Override
    public void onExitRoom(int reason) {
        Logger.info(TAG,"onExitRoom:"+reason);
        RoomActivity activity = activityRef.get();
        if (activity == null) return;
        // The SDK's exit notice goes to onGMExitRoom whatever the reason code.
        activity.onGMExitRoom();
    }
}
