/*
 * Turns an IM send failure code into text for the user, and for some codes also records the code
 * on the message. It is a lazily created singleton that also keeps a weak reference to the current
 * chat layout.
 */
package com.ralrotia.eggplant.im.custome;

import android.text.TextUtils;

import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.im.DMChatLayout;
import com.tencent.imsdk.TIMMessage;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomeSendHelper {

    private static final String TAG = "CustomeSendHelper";


    private WeakReference<DMChatLayout> chatLayoutRef;
    private CustomeSendHelper() {}

    public static CustomeSendHelper getInstance() {

        return CustomeSendHelper.InstanceHolder.INSTANCE;

    }

    private static class InstanceHolder {
        private static final CustomeSendHelper INSTANCE = new CustomeSendHelper();
    }

    public interface SendCallback {
        void onSuccess();
        void onFailure(String msg);
    }

    public void setChatLayout(DMChatLayout layout) {

        // The reference is stored even when the layout is null; only a weak reference is kept.
        chatLayoutRef = new WeakReference<>(layout);
    }

   /**
    * Codes 20007, 80001 and 20006 are written to the message's custom int. 20007 returns a fixed
    * notice, while 80001 and 20006 only log desc and return an empty string. Any other code
    * returns a default text, replaced by the "Msg" field when desc is JSON with a non-empty Msg.
    * If desc is not JSON or has no Msg, the default stays.
    */
   public String handleSendError(TIMMessage msg, int code, String desc) {

        String errorText = "";
        if(code == 20007) {

            msg.setCustomInt(code);
            errorText = "已拉黑，消息发送失败。";
        }
        else if (code == 80001 || code==20006) {

            Logger.error(TAG, desc);
            msg.setCustomInt(code);

        }
        else {

            errorText = "消息发送失败";
            try {

                JSONObject descObject = new JSONObject(desc);
                String eMsg = descObject.getString("Msg");
                if(!TextUtils.isEmpty(eMsg))
                    errorText = eMsg;

            } catch (JSONException e) {
                e.printStackTrace();

                Logger.error(TAG, e.toString());
            }
        }

        return errorText;
    }


}
