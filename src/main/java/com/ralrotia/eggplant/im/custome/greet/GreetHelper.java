/*
 * Builds one text message holding GREET_TEXT and sends it to the C2C conversation keyed by the
 * user id as text. Only a successful send is reported, as greet_send_success with the target,
 * relation, follow flag and source; a failure is only logged. The caller gets no result back.
 */
package com.ralrotia.eggplant.im.custome.greet;

import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.report.ReportSender;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * Says hi to a user just followed: a greeting text goes to the user's C2C conversation.
 */
public class GreetHelper {
    static final String GREET_TEXT = "你好，很高兴认识你～";
    private static final String TAG = "GreetHelper";

    /**
     * followed: the greeting comes with a follow; from: where it was sent (3 = personal page or
     * post detail), for the report.
     */
    public static void sendGreet(long uid, RelationManager.RelationType relation, boolean followed, int from) {
        TIMMessage message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(GREET_TEXT);
        message.addElement(elem);
        // The peer is the decimal uid: uid 1001 gives the conversation "1001".
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, String.valueOf(uid))
                .sendMessage(message, new TIMValueCallBack<TIMMessage>() {
                    @Override
                    public void onSuccess(TIMMessage sent) {
                        Map<String, String> params = new HashMap<>();
                        params.put("to_uid", String.valueOf(uid));
                        // Every param is a string: with uid 1001, followed true and from 3, the
                        // map holds to_uid "1001", with_follow "true" and from "3", and relation
                        // is the enum value's string form.
                        params.put("relation", String.valueOf(relation));
                        params.put("with_follow", String.valueOf(followed));
                        params.put("from", String.valueOf(from));
                        ReportSender.send("greet_send_success", params);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        Logger.error(TAG, "greet to " + uid + " failed: " + code + " " + desc);
                    }
                });
    }
}
