/*
 * Base type for custom chat messages, holding the content type and display text that every
 * subclass shares. parseJson turns raw text into a JSONObject, or null when the text is not valid
 * JSON.
 */
package com.ralrotia.eggplant.im.custome;

import com.ralrotia.commonutils.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义消息
 */
public abstract class CustomeMessageBase {

    /**
     * 所有自定义内容，都放在这里
     */
    public enum ContentType {
        /**
         * Ordinals are the numeric type values read from message JSON, so the order of these
         * constants must stay fixed.
         */
        SHARE,
        APPRENTICESHIP,
        OFFICIAL_LINK
    }

    public ContentType type = ContentType.SHARE;
    public String text = "";


    /**
     * json解析
     */
    public static JSONObject parseJson(String json) {

        // A parse failure is logged and printed, and null is returned instead of throwing.
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {

            Logger.error("CustomeMessageBase", e.toString());
            e.printStackTrace();
        }

        return object;
    }

}
