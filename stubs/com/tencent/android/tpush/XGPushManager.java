// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves:
// the push server is not here, and nothing is pushed. registerPush answers with a token made from
// the package name; an account binds once registered. Answers come on the main thread.
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public class XGPushManager {
    private static final int ERR_NOT_REGISTERED = -1;
    private static final Set<String> ACCOUNTS = new HashSet<>();
    private static Context context;
    private static String token;

    public static Context getContext() {
        return context;
    }

    public static void registerPush(Context ctx, XGIOperateCallback callback) {
        context = ctx.getApplicationContext();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(("xg:" + ctx.getPackageName()).getBytes(StandardCharsets.UTF_8));
            token = String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String answer = token;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(answer, 0));
    }

    public static void bindAccount(Context ctx, String account, XGIOperateCallback callback) {
        boolean registered = token != null;
        if (registered) {
            ACCOUNTS.add(account);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registered) {
                callback.onSuccess(token, 0);
            } else {
                callback.onFail(null, ERR_NOT_REGISTERED, "push is not registered");
            }
        });
    }

    public static void delAccount(Context ctx, String account) {
        ACCOUNTS.remove(account);
    }
}
