/*
 * Sends a ShareInfo as a one-to-one IM message. The info is Java-serialized into the bytes of a
 * single custom element and sent to the conversation whose peer id is userId written in decimal.
 * The outcome is reported through SendCallback. ShareInfo also rebuilds itself from those bytes
 * and accepts no other class in the stream. The sender is a lazily created singleton with no state
 * of its own, so separate calls do not affect each other.
 */
package com.ralrotia.eggplant.im;

import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ShareMessageSender {
    private ShareMessageSender() {
    }

    public static ShareMessageSender getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Each early failure reports a fixed text and returns before anything is sent; with a null
     * callback every outcome is silent.
     */
    public void sendShare(ShareInfo shareInfo, SendCallback callback) {

        if (shareInfo == null) {
            if (callback != null) {
                callback.onFailure("ShareInfo is null");
            }
            return;
        }

        TIMMessage message = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();

        // serialize returns null instead of throwing, so this check covers any write error.
        byte[] data = shareInfo.serialize();
        if (data == null) {
            if (callback != null) {
                callback.onFailure("ShareInfo get bytes failed");
            }
            return;
        }

        elem.setData(data);
        // The code treats a zero return as success; any other value stops the send.
        if (message.addElement(elem) != 0) {
            if (callback != null) {
                callback.onFailure("addElement failed");
            }
            return;
        }

        // send
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, "" + shareInfo.userId)
                .sendMessage(message, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o) {
                // The sent message is not passed on; onSuccess takes no arguments.
                TIMMessage message = (TIMMessage) o;
                handleSent(message);
            }

            @Override
            public void onError(int i, String s) {
                // The SDK error code is dropped; only its description reaches the callback.
                if (callback != null) {
                    callback.onFailure(s);
                }
            }

            public void handleSent(TIMMessage message) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Fields start as empty strings and zeros, so fields that are never set serialize as those
     * values.
     */
    public static class ShareInfo implements Serializable {


        public String message = "";
        public String iconUrl1 = "";
        public String iconUrl2 = "";
        public String iconUrl3 = "";
        public int type = 0;
        public long userId = 0;
        public long roomId = 0;


        /**
         * Returns null instead of throwing when data is unreadable, is a null array, or names any
         * class other than ShareInfo. Strings and primitive fields are read without passing
         * through resolveClass.
         */
        public static ShareInfo deserialize(byte[] data) {
            ShareInfo info = null;
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Any other class name throws InvalidClassException, which the outer catch
                        // turns into a null result.
                        if (!ShareInfo.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class");
                        }
                        return super.resolveClass(desc);
                    }
                };
                Object obj = ois.readObject();
                if(obj instanceof ShareInfo) {
                    info = (ShareInfo)obj;
                }

            } catch (Exception e) {
                info = null;
                e.printStackTrace();
            }
            return info;
        }

        /**
         * Uses standard Java serialization of this object, the format deserialize reads, and
         * returns null on any exception.
         */
        public byte[] serialize() {
            byte[] data = null;

            try {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);

                oos.writeObject(this);

                data = baos.toByteArray();
            } catch (Exception e) {
                data = null;
                e.printStackTrace();
            }

            return data;
        }
    }

    /**
     * The holder class is initialised on the first getInstance call, so the single instance is
     * created lazily and only once.
     */
    private static class InstanceHolder {
        private static final ShareMessageSender INSTANCE = new ShareMessageSender();
    }

    /**
     * onFailure receives a fixed text for local failures or the SDK's description for send errors.
     */
    public interface SendCallback {
        void onSuccess();

        void onFailure(String msg);
    }
}
