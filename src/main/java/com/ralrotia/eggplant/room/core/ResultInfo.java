/*
 * Holds an outcome as a numeric code and message, with an optional secondary code and message;
 * code stays -1 when only a message is given, and toString reports only the primary pair.
 */
package com.ralrotia.eggplant.room.core;

import android.support.annotation.NonNull;

public class ResultInfo {

    public int code = -1;
    public int extraCode;
    public String message;
    public String extraMessage;

    public ResultInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ResultInfo(int code, String message, int extraCode, String extraMessage) {
        this.code = code;
        this.message = message;
        this.extraCode = extraCode;
        this.extraMessage = extraMessage;
    }

    public ResultInfo(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public String toString() {
        return "code:" + code + ", " + "message:" + message;
    }
}
