package com.ralrotia.eggplant.im;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.route.DMRouter;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The chat tests' way into the in-process IM: logging a user in, and a message from another user
 * arriving for the one logged in.
 */
public final class ImTestSupport {
    private ImTestSupport() {
    }

    /** Runs the main looper, its clock going on too (so delayed posts come), until the condition holds. */
    public static void advanceUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The chat with a user, opened the way the app opens it: through the "chat" route. */
    public static ActivityController<ChatActivity> openChat(UserInfo with) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setCurrentActivity(caller);
        DMRouter.getInstance().build("chat").withObject("userInfo", (Parcelable) with).jump();
        waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        AppContextHolder.setCurrentActivity(chat.get());
        return chat;
    }

    /** Logs uid in through the app's IMManager; the IM stand-in takes any signature. */
    public static void login(long uid) {
        AtomicReference<Boolean> done = new AtomicReference<>();
        IMManager.login(String.valueOf(uid), "sig-" + uid, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                done.set(false);
            }

            @Override
            public void onSuccess() {
                done.set(true);
            }
        });
        waitFor(() -> done.get() != null);
    }

    /** A text from one user to another; the receiver is the one logged in afterwards. */
    public static void receive(long from, long to, String text) {
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        receive(from, to, elem);
    }

    /** A message of one element from one user to another; the receiver is logged in afterwards. */
    public static void receive(long from, long to, TIMElem elem) {
        login(from);
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, String.valueOf(to));
        login(to);
        TIMMessage message = new TIMMessage();
        message.addElement(elem);
        AtomicReference<Boolean> sent = new AtomicReference<>();
        conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                sent.set(false);
            }

            @Override
            public void onSuccess(TIMMessage m) {
                sent.set(true);
            }
        });
        waitFor(() -> sent.get() != null);
    }
}
