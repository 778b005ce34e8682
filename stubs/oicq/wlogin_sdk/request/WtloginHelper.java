// Stand-in for the WtLogin SDK (oicq.wlogin_sdk, QQ account login), which no registry serves:
// here mobile QQ is played by the stand-in and approves a quick login. quickLogin answers the way
// the SDK does when QQ returns: as an activity result (request 1201) handed to the calling
// activity's onActivityResult, which the app passes to onQuickLoginActivityResultData. The account
// number and tickets are made from the request (app id; the tickets also from the time). Tickets
// are kept on the device in the app's preferences, as the SDK keeps its own; no account is kept.
package oicq.wlogin_sdk.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;

import oicq.wlogin_sdk.tools.ErrMsg;
import oicq.wlogin_sdk.tools.util;

public class WtloginHelper {
    /** The call goes on; its answer comes to the listener. */
    public static final int RET_PENDING = -1001;
    /** QQ was opened; its answer comes to the activity. */
    public static final int RET_QQ_OPENED = -2001;
    private static final int REQUEST_QUICK_LOGIN = 1201;
    private static final String EXTRA_UIN = "quicklogin_uin";
    private static final String EXTRA_RET = "quicklogin_ret";
    /** Thirty days, in seconds. */
    private static final long LIFETIME = 30L * 24 * 3600;
    private static final int[] SIG_TYPES = {0x40, 0x80, 0x1000, 0x8000};

    private final SharedPreferences store;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WtloginListener listener;

    public WtloginHelper(Context context) {
        store = context.getApplicationContext().getSharedPreferences("wtlogin_tickets", Context.MODE_PRIVATE);
    }

    public static class QuickLoginParam {
        public long appid;
        public int sigMap;
        public WUserSigInfo userSigInfo = new WUserSigInfo();
    }

    public void SetListener(WtloginListener listener) {
        this.listener = listener;
    }

    public int quickLogin(Activity activity, long appid, long subAppid, String appVersion, Intent intent) {
        Intent data = new Intent();
        data.putExtra(EXTRA_RET, 0);
        data.putExtra(EXTRA_UIN, String.valueOf(10000 + new BigInteger(hash("qq-uin:" + appid), 16).mod(BigInteger.valueOf(2000000000L)).longValue()));
        main.post(() -> {
            try {
                Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                method.setAccessible(true);
                method.invoke(activity, REQUEST_QUICK_LOGIN, Activity.RESULT_OK, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return RET_QQ_OPENED;
    }

    public int onQuickLoginActivityResultData(QuickLoginParam param, Intent data) {
        String uin = data == null ? null : data.getStringExtra(EXTRA_UIN);
        if (uin == null || data.getIntExtra(EXTRA_RET, -1) != 0) {
            return -1;
        }
        param.userSigInfo = issue(uin, param.appid);
        WtloginListener target = listener;
        if (target != null) {
            main.post(() -> target.onQuickLogin(uin, param, 0, new ErrMsg()));
        }
        return RET_PENDING;
    }

    /** New tickets for an account that has tickets here; otherwise code E_NO_TICKET. */
    public int GetStWithoutPasswd(String uin, long srcAppid, long dstAppid, long dstAppPri, int sigMap, WUserSigInfo userSigInfo) {
        boolean known = GetLocalSig(uin, dstAppid) != null;
        WUserSigInfo fresh = known ? issue(uin, dstAppid) : null;
        WtloginListener target = listener;
        if (target != null) {
            main.post(() -> target.OnGetStWithoutPasswd(uin, srcAppid, dstAppid, (int) dstAppPri, sigMap, fresh,
                    known ? 0 : util.E_NO_TICKET, new ErrMsg(known ? "" : "no ticket, sign in again")));
        }
        return RET_PENDING;
    }

    public Ticket GetLocalTicket(String uin, long appid, int sigType) {
        WUserSigInfo info = GetLocalSig(uin, appid);
        return info == null ? null : info.tickets.get(sigType);
    }

    public WUserSigInfo GetLocalSig(String uin, long appid) {
        String saved = store.getString(key(uin, appid), null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            WUserSigInfo info = new WUserSigInfo();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String type = it.next();
                JSONObject t = json.getJSONObject(type);
                info.tickets.put(Integer.valueOf(type), new Ticket(Integer.parseInt(type),
                        Base64.decode(t.getString("sig"), Base64.NO_WRAP), Base64.decode(t.getString("key"), Base64.NO_WRAP),
                        t.getLong("create"), t.getLong("expire")));
            }
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean ClearUserLoginData(String uin, long appid) {
        store.edit().remove(key(uin, appid)).commit();
        return true;
    }

    public static byte[] GetTicketSig(WUserSigInfo info, int sigType) {
        Ticket t = info == null ? null : info.tickets.get(sigType);
        return t == null ? null : t._sig;
    }

    public static byte[] GetTicketSigKey(WUserSigInfo info, int sigType) {
        Ticket t = info == null ? null : info.tickets.get(sigType);
        return t == null ? null : t._sig_key;
    }

    /** The PSKeys of the domains, made from the account's A2; null without tickets. */
    public Ticket GetPsKey(String uin, long appid, String[] domains, WUserSigInfo userSigInfo) {
        Ticket a2 = GetLocalTicket(uin, appid, 0x40);
        if (a2 == null) {
            return null;
        }
        Ticket ticket = new Ticket(0x100000, null, null, a2._create_time, a2._expire_time);
        for (String domain : domains) {
            ticket._pskey_map.put(domain, bytes("pskey:" + domain + ":" + Base64.encodeToString(a2._sig, Base64.NO_WRAP)));
        }
        return ticket;
    }

    /** There is no picture check here, so there is no picture to refresh. */
    public int RefreshPictureData(String uin, WUserSigInfo userSigInfo) {
        return 0;
    }

    private WUserSigInfo issue(String uin, long appid) {
        long now = System.currentTimeMillis() / 1000;
        String seed = uin + ":" + appid + ":" + System.nanoTime();
        WUserSigInfo info = new WUserSigInfo();
        JSONObject saved = new JSONObject();
        try {
            for (int type : SIG_TYPES) {
                Ticket t = new Ticket(type, bytes("sig:" + type + ":" + seed), bytes("key:" + type + ":" + seed), now, now + LIFETIME);
                info.tickets.put(type, t);
                saved.put(String.valueOf(type), new JSONObject()
                        .put("sig", Base64.encodeToString(t._sig, Base64.NO_WRAP))
                        .put("key", Base64.encodeToString(t._sig_key, Base64.NO_WRAP))
                        .put("create", t._create_time).put("expire", t._expire_time));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        store.edit().putString(key(uin, appid), saved.toString()).commit();
        return info;
    }

    private static String key(String uin, long appid) {
        return uin + "/" + appid;
    }

    private static byte[] bytes(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String text) {
        return String.format("%064x", new BigInteger(1, bytes(text)));
    }
}
