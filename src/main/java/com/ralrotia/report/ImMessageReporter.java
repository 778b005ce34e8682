/*
 * Reports IM message send results as events: each public method logs the message, builds the
 * shared parameters from it and sends a success or failure event through EventReporter. The report
 * is skipped when no parameters can be built.
 */
package com.ralrotia.report;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import com.ralrotia.commonutils.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ImMessageReporter {
    private static final String TAG = "ImMessageReporter";

    /**
     * 消息发送成功的打点统计
     * @param msg
     */
    public static void reportSendSuccess(TIMMessage msg) {
        if (msg == null) return;
        Logger.i(TAG, "success msg:" + msg.toString());
        List<EventReporter.EventParam> params = buildMessageParams(msg);
        if(params == null) return;
        EventReporter.getInstance().reportEvent("im_sendmessage_success", params);
    }

    /**
     * 消息发送失败的打点统计
     * @param msg
     * @param errCode
     * @param desc
     */
    public static void reportSendFailure(TIMMessage msg, int errCode, final String desc) {
        if (msg == null) return;
        Logger.i(TAG, "errCode:" + errCode + "<-->errMsg:" + desc + "<-->msg:" + msg.toString());
        List<EventReporter.EventParam> params = buildMessageParams(msg);
        if(params == null) return;
        // Error details are appended after the shared message params, e.g. errCode -1 becomes the
        // string "-1".
        params.add(new EventReporter.EventParam("errCode", "" + errCode));
        params.add(new EventReporter.EventParam("errMsg", desc));
        EventReporter.getInstance().reportEvent("im_sendmessage_fail", params);
    }

    /**
     * 构建消息上报的参数
     * @param msg 提供的参数
     * @return 构建好的上报参数
     */
    private static List<EventReporter.EventParam> buildMessageParams(TIMMessage msg) {
        // Returns null when the message or its conversation is null, and callers take that as a
        // reason not to report.
        if (msg == null) return null;
        List<EventReporter.EventParam> params = new ArrayList<EventReporter.EventParam>();

        // 消息发送者
        String sender = msg.getSender();
        params.add(new EventReporter.EventParam("sender", sender));

        // 消息接收者
        TIMConversation conv = msg.getConversation();
        // The sender param has already been added, but the whole list is dropped here.
        if(conv == null) return null;
        String peer = conv.getPeer();
        params.add(new EventReporter.EventParam("receiver", peer));

        // 消息类型、内容
        try {
            // Only the first element is described; content is added only for text and custom
            // elements, and other types get just their type value.
            if (msg.getElementCount() > 0) {
                TIMElem elem = msg.getElement(0);
                TIMElemType elemType = elem.getType();
                params.add(new EventReporter.EventParam("type", "" + elemType.value())); // 以SDK定义的消息类型为准
                if(elemType == TIMElemType.Text) {
                    String content = ((TIMTextElem)elem).getText();
                    params.add(new EventReporter.EventParam("content", content));
                } else if(elemType == TIMElemType.Custom) {
                    String content = ((TIMCustomElem)elem).getDesc();
                    params.add(new EventReporter.EventParam("content", content));
                }
            }
        } catch(Exception e) {
            Logger.e(TAG, e.toString());
        }

        return params;
    }
}
