package com.ralrotia.eggplant.room.dialog;

import android.content.Context;

import com.ralrotia.eggplant.uibase.IconToast;

/**
 * Maps its own ToastType onto IconToast's and passes message and duration straight through.
 */
public class ToastMessage {
    public enum ToastType {
        OK,
        ERROR,
        ALERT,
    }

    private ToastType   type = ToastType.OK;
    private String      message;
    /**
     * When no duration is given, 0 is passed unchanged; IconToast decides what 0 means.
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
        // OK is the fallback, so any type other than ERROR or ALERT is shown as OK.
        IconToast.ToastType toastType = IconToast.ToastType.OK;
        if (type == ToastType.ERROR) {
            toastType = IconToast.ToastType.ERROR;
        } else if (type == ToastType.ALERT) {
            toastType = IconToast.ToastType.ALERT;
        }

        IconToast.showToast(message, toastType, duration);
    }
}
