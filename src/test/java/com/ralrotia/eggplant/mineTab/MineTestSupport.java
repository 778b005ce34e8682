package com.ralrotia.eggplant.mineTab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.ralrotia.account.AccountManager;
import com.ralrotia.account.AppConfig;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.Backend;
import bellenor.FcgiOnboard;
import bellenor.QzRoom;
import bellenor.QzRoomComm;

/**
 * The Me tab tests' way into the backend stand-in: the app pointed at it, accounts made through
 * its sign-in, and a wait that lets the main looper deliver the answers.
 */
public final class MineTestSupport {
    private static final AtomicInteger phones = new AtomicInteger(new Random().nextInt(90000000));

    private MineTestSupport() {
    }

    public static void pointAtBackend() throws Exception {
        String url = Backend.start();
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        AccountManager.getInstance().setDeviceInfoProvider((AppConfig) Proxy.newProxyInstance(
                AppConfig.class.getClassLoader(), new Class<?>[]{AppConfig.class},
                (proxy, method, args) -> method.getName().equals("getServerUrl") ? url
                        : method.getReturnType() == long.class ? 0L
                        : method.getReturnType() == String.class ? "QZ"
                        : method.getReturnType() == java.util.List.class ? java.util.Collections.emptyList() : null));
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets answers already on their way arrive. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A new backend account, signed in by SMS code: its uid and session key. */
    public static UserInfo newAccount(String nickName, int gender, String province, String city) throws Exception {
        String phone = "86-139" + String.format("%08d", phones.incrementAndGet());
        call("fcgi/onboard/getvcode", FcgiOnboard.FcgiLoginGetVcodeReq.newBuilder().setPhoneNo(phone).build());
        RpcResponse rsp = call("fcgi/onboard/login", FcgiOnboard.FcgiLoginCheckVcodeReq.newBuilder()
                .setPhoneNo(phone).setVCode(Backend.get().users.lastCode(phone)).build());
        FcgiOnboard.FcgiLoginCheckVcodeRsp login = rsp.parseResponse(FcgiOnboard.FcgiLoginCheckVcodeRsp.getDefaultInstance());
        UserInfo user = new UserInfo();
        user.userId = login.getUID();
        user.userKey = login.getSKey();
        user.nickName = nickName;
        user.gender = gender;
        user.province = province;
        user.city = city;
        user.setAge(25);
        AtomicReference<Long> done = new AtomicReference<>();
        UserInfoService.updateUserInfo(user, new UserInfoService.UserInfoUpdateCallback() {
            @Override
            public void onError(int errorNo, String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void onRetCode(long retCode) {
                done.set(retCode);
            }
        });
        waitFor(() -> done.get() != null);
        return user;
    }

    /**
     * Empties the relation cache between tests. A list fetch of an earlier test whose answer the
     * reset main looper dropped would otherwise keep its in-flight flag and block later fetches.
     */
    public static void resetRelations() throws Exception {
        settle();
        RelationManager relations = RelationManager.getInstance();
        relations.clearFollowings();
        relations.clearFollowers();
        relations.clearFriends();
        relations.clearListeners();
        relations.followTimestamps.clear();
        for (String flag : new String[]{"fetchingFollowings", "fetchingFollowers", "fetchingFriends"}) {
            java.lang.reflect.Field field = RelationManager.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(relations, false);
        }
    }

    /** Makes user the signed-in user of the app. */
    /**
     * Types a new phone number (the prefix and eight random digits) on an SMS page, asks for the
     * code, types the one the backend sent and goes on; returns the number.
     */
    public static String enterPhoneAndCode(Activity page, String prefix) {
        String phone = prefix + String.format("%08d", new Random().nextInt(100000000));
        ((EditText) page.findViewById(R.id.user_register_view_phone)).setText(phone);
        page.findViewById(R.id.user_register_view_get_code).performClick();
        waitFor(() -> Backend.get().users.lastCode("86-" + phone) != null);
        ((EditText) page.findViewById(R.id.user_register_view_code)).setText(Backend.get().users.lastCode("86-" + phone));
        page.findViewById(R.id.user_register_view_next).performClick();
        return phone;
    }

    public static void signIn(UserInfo user) {
        UserManager.getInstance().userInfo = (UserInfo) user.clone();
        UserManager.getInstance().userId = user.userId;
    }

    /** Opens a room hosted by host on the backend; returns its id. */
    public static long openRoom(UserInfo host) {
        RpcResponse rsp = call("fcgi/qzroom/createroom", QzRoom.QZCreateRoomReq.newBuilder()
                .setUser(QzRoomComm.QZRoomUserInfo.newBuilder().setUserInfo(host.toQZUserInfo())).build());
        return rsp.parseResponse(QzRoom.QZCreateRoomRsp.getDefaultInstance()).getRoomInfo().getRoomID();
    }

    private static RpcResponse call(String service, com.google.protobuf.GeneratedMessageV3 message) {
        AtomicReference<Object> result = new AtomicReference<>();
        RpcRequest request = new RpcRequest(service);
        request.setPbRequest(message);
        RpcManager.submitTaskWithListener(request, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest r, RpcResponse response) {
                result.set(response);
            }

            @Override
            public void onError(RpcRequest r, RpcError error) {
                result.set(error);
            }
        });
        waitFor(() -> result.get() != null);
        if (result.get() instanceof RpcError) {
            throw new AssertionError(result.get().toString());
        }
        return (RpcResponse) result.get();
    }
}
