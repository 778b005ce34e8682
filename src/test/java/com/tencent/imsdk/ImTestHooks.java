package com.tencent.imsdk;

/**
 * Test hook into the IM stand-in: a message from another user or group member, or from the IM
 * server (group system notices), which only another device or the server could send to the user
 * signed in here.
 */
public final class ImTestHooks {

    private ImTestHooks() {
    }

    /** Sends elem to the group as sender; sender must have signed in to the stand-in once. */
    public static void sendToGroup(String sender, String groupId, TIMElem elem) {
        send(sender, TIMConversationType.Group, groupId, elem);
    }

    /** Sends elem from sender (known to the stand-in: signed in or written to once) to a user or group. */
    public static void send(String sender, TIMConversationType type, String peer, TIMElem elem) {
        TIMMessage msg = new TIMMessage();
        msg.addElement(elem);
        TIMManager.getInstance().send(new TIMConversation(sender, type, peer), msg,
                new TIMValueCallBack<TIMMessage>() {
                    @Override
                    public void onError(int code, String desc) {
                        throw new AssertionError(code + " " + desc);
                    }

                    @Override
                    public void onSuccess(TIMMessage sent) {
                    }
                });
    }
}
