/*
 * Collects a title, a message and a button label through chained setters and shows them as a
 * platform AlertDialog when show is called. The button has no listener of its own, so tapping it
 * only dismisses the dialog.
 */
package com.ralrotia.eggplant.wallet.bank;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A notice with a title, a message and one button that closes it.
 */
public class BankAlertDialog {
    private final Context context;
    private String title;
    private String message;
    private String button;

    public BankAlertDialog(Context context) {
        this.context = context;
    }

    public BankAlertDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public BankAlertDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public BankAlertDialog setButton(String button) {
        this.button = button;
        return this;
    }

    /**
     * Each call builds and shows a new dialog from the current values; any value never set is
     * null.
     */
    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }
}
