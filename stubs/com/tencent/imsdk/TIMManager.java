// Stand-in for the Tencent IM SDK (com.tencent.imsdk, TIM), which no registry serves: in-process.
// Each user who logs in here has conversations kept in memory; a sent message is kept in the
// sender's conversation and in each receiver's, and handed to the message listeners when a receiver
// is the user logged in now. The IM server is not rebuilt: any non-empty signature logs in; of its
// REST API only the group system notification is here, for the app's backend stand-in.
// Answers come on the main thread, as the SDK's do.
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {
    /** The SDK's code for a call that needs a login. */
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMETERS = 6017;
    /** The sender of the IM server's own messages. */
    static final String SYSTEM = "@TIM#SYSTEM";

    private static final TIMManager INSTANCE = new TIMManager();

    private Handler main;
    private final Map<String, LinkedHashMap<String, TIMConversation>> users = new HashMap<>();
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private TIMUserConfig userConfig = new TIMUserConfig();
    private TIMOfflinePushSettings pushSettings;
    private TIMOfflinePushToken pushToken;
    private volatile String loginUser;

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    public void setUserConfig(TIMUserConfig config) {
        userConfig = config;
    }

    /** The logged-in user's id, or null. */
    public String getLoginUser() {
        return loginUser;
    }

    public void login(String identifier, String userSig, TIMCallBack callback) {
        if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(userSig)) {
            main().post(() -> callback.onError(ERR_INVALID_PARAMETERS, "identifier or userSig is empty"));
            return;
        }
        main().post(() -> {
            synchronized (this) {
                loginUser = identifier;
                conversations(identifier);
            }
            TIMUserConfig config = userConfig;
            if (config.connectionListener != null) {
                config.connectionListener.onConnected();
            }
            callback.onSuccess();
            if (config.refreshListener != null) {
                config.refreshListener.onRefresh();
                config.refreshListener.onRefreshConversation(getConversationList());
            }
        });
    }

    public void addMessageListener(TIMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    /** The logged-in user's conversation with peer (a user id or a group id), made when new. */
    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        return conversation(loginUser, type, peer);
    }

    /** The logged-in user's conversations, the latest message first. */
    public synchronized List<TIMConversation> getConversationList() {
        if (loginUser == null) {
            return new ArrayList<>();
        }
        List<TIMConversation> list = new ArrayList<>(conversations(loginUser).values());
        Collections.sort(list, (a, b) -> Long.compare(lastTime(b), lastTime(a)));
        return list;
    }

    public synchronized boolean deleteConversationAndLocalMsgs(TIMConversationType type, String peer) {
        return loginUser != null && conversations(loginUser).remove(key(type, peer)) != null;
    }

    public void setOfflinePushSettings(TIMOfflinePushSettings settings) {
        pushSettings = settings;
    }

    public void setOfflinePushToken(TIMOfflinePushToken token, TIMCallBack callback) {
        if (loginUser == null) {
            main().post(() -> callback.onError(ERR_NOT_LOGGED_IN, "not logged in"));
            return;
        }
        pushToken = token;
        answer(callback);
    }

    void send(TIMConversation from, TIMMessage msg, TIMValueCallBack<TIMMessage> callback) {
        if (from.owner == null || !users.containsKey(from.owner)) {
            main().post(() -> callback.onError(ERR_NOT_LOGGED_IN, "not logged in"));
            return;
        }
        if (msg == null || msg.getElementCount() == 0) {
            main().post(() -> callback.onError(ERR_INVALID_PARAMETERS, "empty message"));
            return;
        }
        List<TIMMessage> arrived;
        synchronized (this) {
            msg.sent(from.owner, from);
            synchronized (from) {
                from.messages.add(msg);
            }
            List<String> receivers = new ArrayList<>();
            if (from.getType() == TIMConversationType.Group) {
                for (Map.Entry<String, LinkedHashMap<String, TIMConversation>> user : users.entrySet()) {
                    if (!user.getKey().equals(from.owner) && user.getValue().containsKey(key(from.getType(), from.getPeer()))) {
                        receivers.add(user.getKey());
                    }
                }
            } else if (!from.getPeer().equals(from.owner)) {
                receivers.add(from.getPeer());
            }
            arrived = deliver(msg, from.getType(), from.getType() == TIMConversationType.Group ? from.getPeer() : from.owner, receivers, true);
        }
        main().post(() -> {
            callback.onSuccess(msg);
            handOn(arrived);
        });
    }

    /**
     * The IM server's part that the app's backend calls (the REST API's group system notification):
     * content goes as a group system message, sent by SYSTEM, into the group's conversation of each
     * member named (members of the group from then on; it counts as no unread chat), and to the
     * message listeners when one of them is the user logged in here.
     */
    public void sendGroupSystemNotification(String groupId, byte[] content, List<String> members) {
        TIMMessage msg = new TIMMessage();
        msg.addElement(new TIMGroupSystemElem(groupId, content));
        List<TIMMessage> arrived;
        synchronized (this) {
            msg.sent(SYSTEM, new TIMConversation(SYSTEM, TIMConversationType.Group, groupId));
            arrived = deliver(msg, TIMConversationType.Group, groupId, members, false);
        }
        // no Handler is made while nobody here receives it (the backend may run alone)
        if (!arrived.isEmpty()) {
            main().post(() -> handOn(arrived));
        }
    }

    /** Keeps a copy of msg in each receiver's conversation with peer; returns the logged-in user's copies. */
    private List<TIMMessage> deliver(TIMMessage msg, TIMConversationType type, String peer, List<String> receivers, boolean unread) {
        List<TIMMessage> arrived = new ArrayList<>();
        for (String receiver : receivers) {
            TIMConversation to = conversation(receiver, type, peer);
            TIMMessage copy = msg.receivedIn(to);
            synchronized (to) {
                to.messages.add(copy);
                if (unread) {
                    to.unread++;
                }
            }
            if (receiver.equals(loginUser)) {
                arrived.add(copy);
            }
        }
        return arrived;
    }

    private void handOn(List<TIMMessage> arrived) {
        if (!arrived.isEmpty()) {
            for (TIMMessageListener listener : listeners) {
                listener.onNewMessages(new ArrayList<>(arrived));
            }
        }
    }

    <T> void answer(TIMValueCallBack<T> callback, T value) {
        if (callback != null) {
            main().post(() -> callback.onSuccess(value));
        }
    }

    void answer(TIMCallBack callback) {
        if (callback != null) {
            main().post(callback::onSuccess);
        }
    }

    private synchronized Handler main() {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        return main;
    }

    private TIMConversation conversation(String owner, TIMConversationType type, String peer) {
        if (owner == null) {
            return new TIMConversation(null, type, peer);
        }
        Map<String, TIMConversation> map = conversations(owner);
        TIMConversation conversation = map.get(key(type, peer));
        if (conversation == null) {
            conversation = new TIMConversation(owner, type, peer);
            map.put(key(type, peer), conversation);
        }
        return conversation;
    }

    private LinkedHashMap<String, TIMConversation> conversations(String user) {
        LinkedHashMap<String, TIMConversation> map = users.get(user);
        if (map == null) {
            map = new LinkedHashMap<>();
            users.put(user, map);
        }
        return map;
    }

    private static String key(TIMConversationType type, String peer) {
        return type + "/" + peer;
    }

    private static long lastTime(TIMConversation conversation) {
        TIMMessage last = conversation.getLastMsg();
        return last == null ? 0 : last.timestamp();
    }
}
