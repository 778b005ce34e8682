package com.ralrotia.eggplant.room;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotia.eggplant.R;

import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.Backend;
import bellenor.FcgiOnboard;
import bellenor.FcgiUserprofile;
import bellenor.QzRoom;
import bellenor.QzRoomComm;
import bellenor.QzUserComm;

/** The backend stand-in on loopback, its accounts, and waiting on the main looper. */
final class RoomTestSupport {
    private static int nextPhone = 1;

    private RoomTestSupport() {
    }

    static void startBackend() throws Exception {
        System.setProperty("server.url", Backend.start());
    }

    /** Idles the main looper until the condition holds (answers come from other threads). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Lets queued answers arrive for a while, for the checks that something did not happen. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    static <T extends com.google.protobuf.Message> T call(String service, com.google.protobuf.GeneratedMessageV3 req, T type) throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        RpcRequest request = new RpcRequest(service);
        request.setPbRequest(req);
        RpcManager.submitTaskWithListener(request, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest r, RpcResponse response) {
                answer.set(response.parseResponse(type));
            }

            @Override
            public void onError(RpcRequest r, RpcError error) {
                answer.set(error);
            }
        });
        await(service, () -> answer.get() != null);
        if (answer.get() instanceof RpcError) {
            throw new AssertionError(service + ": " + answer.get());
        }
        @SuppressWarnings("unchecked") T t = (T) answer.get();
        return t;
    }

    /** Signs a new user up at the backend with a profile card, as the login flow would. */
    static UserInfo signUp(String nick, int gender) throws Exception {
        String phone = String.format("86-139%08d", nextPhone++ + (int) (System.nanoTime() % 1000) * 10000);
        call("fcgi/onboard/getvcode", FcgiOnboard.FcgiLoginGetVcodeReq.newBuilder().setPhoneNo(phone).build(),
                FcgiOnboard.FcgiLoginGetVcodeRsp.getDefaultInstance());
        FcgiOnboard.FcgiLoginCheckVcodeRsp login = call("fcgi/onboard/login", FcgiOnboard.FcgiLoginCheckVcodeReq.newBuilder()
                .setPhoneNo(phone).setVCode(Backend.get().users.lastCode(phone)).build(),
                FcgiOnboard.FcgiLoginCheckVcodeRsp.getDefaultInstance());
        UserInfo info = new UserInfo();
        info.userId = login.getUID();
        info.userKey = login.getSKey();
        info.imSig = login.getIMSIG();
        info.nickName = nick;
        info.gender = gender;
        info.iconUrl = "http://127.0.0.1/avatar/" + info.userId + ".png";
        info.height = 170;
        info.city = "北京";
        call("fcgi/userprofile/qzupdateuserinfo", FcgiUserprofile.FcgiQZUpdateUserInfoReq.newBuilder()
                .setUID(info.userId).setSKey(info.userKey).setInfo(QzUserComm.QZUserInfo.newBuilder().setUID(info.userId)
                        .setNickName(nick).setGender(gender).setIconUrl(info.iconUrl).setHeight(170).setCity("北京"))
                .build(), FcgiUserprofile.FcgiQZUpdateUserInfoRsp.getDefaultInstance());
        return info;
    }

    /** Opens a room for owner at the backend, as her own room screen would; returns its id. */
    static long openRoom(UserInfo owner) throws Exception {
        QzRoom.QZCreateRoomRsp rsp = call("fcgi/qzroom/createroom", QzRoom.QZCreateRoomReq.newBuilder()
                .setUser(QzRoomComm.QZRoomUserInfo.newBuilder().setUserInfo(owner.toQZUserInfo())).build(),
                QzRoom.QZCreateRoomRsp.getDefaultInstance());
        return rsp.getRoomInfo().getRoomID();
    }

    /** The texts of the comment rows the room screen shows now. */
    static List<String> shownComments(android.app.Activity room) {
        View list = room.findViewById(R.id.room_comment_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        collect(list, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Signs the others in to the IM stand-in once (so that they can send to the room's group), and
     * then user, as the room's login check does.
     */
    static void imSignIn(UserInfo user, UserInfo... others) throws InterruptedException {
        imLogin("im-server", "im-server");
        for (UserInfo other : others) {
            imLogin(String.valueOf(other.userId), other.imSig);
        }
        imLogin(String.valueOf(user.userId), user.imSig);
    }

    private static void imLogin(String id, String sig) throws InterruptedException {
        boolean[] done = {false};
        com.tencent.imsdk.TIMManager.getInstance().login(id, sig, new com.tencent.imsdk.TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                throw new AssertionError(desc);
            }

            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        await("IM login", () -> done[0]);
    }

    /** The IM server's group notice of a room event about member (RoomMessageHandler's format). */
    static void roomEvent(String groupId, String event, com.ralrotia.eggplant.model.RoomMember member, String extra) throws Exception {
        String user = com.google.protobuf.util.JsonFormat.printer().print(member.toProto());
        String body = "{\"Event\":\"" + event + "\",\"Data\":{\"RoomUserInfo\":" + user + (extra == null ? "" : "," + extra) + "}}";
        com.tencent.imsdk.ImTestHooks.sendToGroup("im-server", groupId,
                new com.tencent.imsdk.TIMGroupSystemElem(groupId, body.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
}
