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
    /** The room screen entered last, for the tests that take it through its lifecycle. */
    static org.robolectric.android.controller.ActivityController<RoomActivity> lastRoom;

    private RoomTestSupport() {
    }

    static void startBackend() throws Exception {
        System.setProperty("server.url", Backend.start());
    }

    /** Idles the main looper until the condition holds (answers come from other threads). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // 10 ms of the looper's clock a round, so that short delays come due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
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

    /** user enters the room at the backend, as her own room screen would. */
    static void joinRoom(UserInfo user, long roomId) throws Exception {
        QzRoom.QZEnterRoomRsp rsp = call("fcgi/qzroom/enterroom", QzRoom.QZEnterRoomReq.newBuilder().setRoomID(roomId)
                .setUser(QzRoomComm.QZRoomUserInfo.newBuilder().setUserInfo(user.toQZUserInfo())).build(),
                QzRoom.QZEnterRoomRsp.getDefaultInstance());
        assertTrue("enter " + rsp.getRetCode(), rsp.getRetCode() == 1);
    }

    /** The room's members and their roles as the backend keeps them (uid -> role). */
    static java.util.Map<Long, Integer> roles(UserInfo asker, long roomId) throws Exception {
        QzRoom.QZEnterRoomRsp rsp = call("fcgi/qzroom/enterroom", QzRoom.QZEnterRoomReq.newBuilder().setRoomID(roomId)
                .setUser(QzRoomComm.QZRoomUserInfo.newBuilder().setUserInfo(asker.toQZUserInfo())).build(),
                QzRoom.QZEnterRoomRsp.getDefaultInstance());
        java.util.Map<Long, Integer> roles = new java.util.HashMap<>();
        for (QzRoomComm.QZRoomUserInfo member : rsp.getUsersList()) {
            roles.put(member.getUserInfo().getUID(), member.getRoomRole());
        }
        return roles;
    }

    /** Lays a dialog's window out and returns its texts, rows of lists included. */
    static List<String> dialogTexts(android.app.Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** The views with this id under root, in tree order (rows of lists included). */
    static List<View> viewsWithId(View root, int id) {
        List<View> found = new ArrayList<>();
        find(root, id, found);
        return found;
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    static void signIn(UserInfo user) {
        com.ralrotia.eggplant.session.UserManager.getInstance().userInfo = user;
        com.ralrotia.eggplant.session.UserManager.getInstance().userId = user.userId;
    }

    /** The owner opens her room, as the room screen does when it gets no room. */
    static RoomActivity enterAsOwner(UserInfo owner, UserInfo... others) throws Exception {
        signIn(owner);
        imSignIn(owner, others);
        com.ralrotia.eggplant.room.core.RoomHelper.getInstance().setInRoom(true);
        lastRoom = org.robolectric.Robolectric.buildActivity(RoomActivity.class, new android.content.Intent()).setup();
        RoomActivity room = lastRoom.get();
        // the lifecycle tracker registers with the first test's application only
        com.ralrotia.commonutils.AppContextHolder.setCurrentActivity(room);
        await("the room", () -> room.getRoomButler().roomInfo != null && room.getRoomButler().roomInfo.roomId > 0);
        joinGroup(room);
        return room;
    }

    /** user joins the open room through the room screen. */
    static RoomActivity enterAsViewer(UserInfo user, long roomId, UserInfo... others) throws Exception {
        signIn(user);
        imSignIn(user, others);
        com.ralrotia.eggplant.room.core.RoomHelper.getInstance().setInRoom(true);
        android.content.Intent intent = new android.content.Intent()
                .putExtra("roomItem", (android.os.Parcelable) new com.ralrotia.eggplant.model.RoomItem(roomId)).putExtra("source", 1);
        lastRoom = org.robolectric.Robolectric.buildActivity(RoomActivity.class, intent).setup();
        RoomActivity room = lastRoom.get();
        // the lifecycle tracker registers with the first test's application only
        com.ralrotia.commonutils.AppContextHolder.setCurrentActivity(room);
        await("the members", () -> room.getRoomButler().roomInfo.owner != null && room.getRoomButler().userList.size() >= 2);
        joinGroup(room);
        return room;
    }

    /** The IM group of the room: its messages reach the user signed in here. */
    private static void joinGroup(RoomActivity room) {
        com.tencent.imsdk.TIMManager.getInstance().getConversation(com.tencent.imsdk.TIMConversationType.Group,
                room.getRoomButler().roomInfo.groupId);
    }

    static com.ralrotia.eggplant.model.RoomMember member(UserInfo user, int role) {
        return new com.ralrotia.eggplant.model.RoomMember(role, user);
    }

    /** The dialog on top now. */
    static android.app.Dialog topDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        org.junit.Assert.assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Whether the dialog on top has a view with id. */
    static boolean dialogHas(int id) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    /** The text of the view with id in the dialog on top, "" when there is none. */
    static String dialogText(int id) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null ? "" : text(dialog, id);
    }

    /** Taps the view with id in the dialog on top (the first one outside lists). */
    static void tap(int id) {
        viewsWithId(topDialog().getWindow().getDecorView(), id).get(0).performClick();
    }

    /** The text of the view with id in dialog, "" when it has none. */
    static String text(android.app.Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** The texts of the toasts shown so far. */
    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (android.widget.Toast toast : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts()) {
            TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_content_text);
            texts.add(text != null ? text.getText().toString() : "");
        }
        return texts;
    }

    /** Closes every dialog left open and leaves the room state clean for the next test. */
    static void cleanUp() {
        for (android.app.Dialog dialog : new ArrayList<>(org.robolectric.shadows.ShadowDialog.getShownDialogs())) {
            dialog.dismiss();
        }
        com.ralrotia.eggplant.room.core.RoomHelper.getInstance().setInRoom(false);
    }

    /** The owner seats user at the backend (a woman takes the right seat). */
    static void seat(UserInfo owner, UserInfo user, long roomId) throws Exception {
        joinRoom(user, roomId);
        pushUp(owner, user, roomId);
    }

    /** The owner puts user, who is in the room, on the mic at the backend, as her room screen would. */
    static void pushUp(UserInfo owner, UserInfo user, long roomId) throws Exception {
        QzRoom.QZPushLiveRsp rsp = call("fcgi/qzroom/pushlive", QzRoom.QZPushLiveReq.newBuilder().setRoomID(roomId)
                .setUser(QzRoomComm.QZRoomUserInfo.newBuilder().setUserInfo(owner.toQZUserInfo()))
                .setToUser(QzRoomComm.QZRoomUserInfo.newBuilder().setUserInfo(user.toQZUserInfo())).setPushType(0).build(),
                QzRoom.QZPushLiveRsp.getDefaultInstance());
        assertTrue("push " + rsp.getRetCode(), rsp.getRetCode() == 1);
    }
}
