/*
 * Holds a message, a local toast type and a duration, and show() maps the type onto ToastUtil2's
 * matching type and passes all three to ToastUtil2.showToast. The Context arguments are accepted
 * but not stored.
 */
package com.ralrotia.eggplant.room.dialog;

import android.content.Context;

import com.ralrotia.eggplant.uibase.ToastUtil2;

public class ToastMessage {
    public enum ToastType {
        OK,
        ERROR,
        ALERT,
    }

    private ToastType   type = ToastType.OK;
    private String      message;
    /**
     * Stays 0 unless the four-argument constructor sets it.
     */
    private int         duration = 0;

    public ToastMessage(Context context, String message, ToastType type, int duration) {
        this.type = type;
        this.message = message;
        this.duration = duration;
    }

    public ToastMessage(Context context, String message, ToastType type) {
        this.type = type;
        this.message = message;
    }

    public ToastMessage(Context context, String message) {
        this(context, message, ToastType.OK);
    }

    public void show() {
        // Any type other than ERROR or ALERT maps to OK, including null.
        ToastUtil2.ToastType toastType = ToastUtil2.ToastType.OK;
        if (type == ToastType.ERROR) {
            toastType = ToastUtil2.ToastType.ERROR;
        } else if (type == ToastType.ALERT) {
            toastType = ToastUtil2.ToastType.ALERT;
        }

        ToastUtil2.showToast(message, toastType, duration);
    }
}
