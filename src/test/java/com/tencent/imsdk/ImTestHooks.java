package com.tencent.imsdk;

/**
 * Test hook into the IM stand-in: a group message from another member or from the IM server
 * (group system notices), which only the server side could send to the user signed in here.
 */
public final class ImTestHooks {

    private ImTestHooks() {
    }

    /** Sends elem to the group as sender; sender must have signed in to the stand-in once. */
    public static void sendToGroup(String sender, String groupId, TIMElem elem) {
        TIMMessage msg = new TIMMessage();
        msg.addElement(elem);
        TIMManager.getInstance().send(new TIMConversation(sender, TIMConversationType.Group, groupId), msg,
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
