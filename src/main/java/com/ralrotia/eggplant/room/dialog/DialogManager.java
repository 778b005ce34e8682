/*
 * Keeps a stack of tracked dialogs so that only the newest one is visible. show() checks the host,
 * can optionally dismiss every tracked dialog first, calls doShow, hides the previous top and
 * pushes the new dialog. dismiss() pops the given dialog and then re-shows whichever dialog is now
 * on top, on the main thread. Every caller shares one list through the singleton.
 */
package com.ralrotia.eggplant.room.dialog;

import android.app.Activity;
import android.content.Context;

import com.ralrotia.commonutils.MainThread;

import java.util.ArrayList;
import java.util.List;

public class DialogManager {
    private List<Queued> dialogs = new ArrayList<>();

    /**
     * What the stack needs of a dialog, so room dialogs and commonUI dialogs share it.
     */
    public interface Queued {
        /**
         * The manager calls doShow and doDismiss for its own showing and closing, and hide when a
         * newer dialog covers this one. dismissAll calls the plain dismiss.
         */
        Context getHostContext();

        void doShow();

        void doDismiss();

        void hide();

        void dismiss();
    }

    private static class SingletonHolder {
        private static final DialogManager INSTANCE = new DialogManager();
    }

    // 获取单例
    public static DialogManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private DialogManager() {

    }

    public void show(Queued dialog, boolean purge) {
        if (dialog == null) {
            return;
        }
        if (dialog.getHostContext() == null) {
            return;
        }

        if (dialog.getHostContext() instanceof Activity) {
            if (((Activity) dialog.getHostContext()).isFinishing()) {
                return;
            }
        }
        // If doShow throws, the dialog is not pushed and the previous top is not hidden.
        try {
            if (purge) {
                dismissAll();
            }
            dialog.doShow();
        } catch (Exception e) {
            return;
        }
        // The old top is only hidden, not dismissed, so that showTopDialog can bring it back when
        // the newer dialog is dismissed.
        if (this.dialogs.size() > 0) {
            this.dialogs.get(this.dialogs.size() - 1).hide();
        }
        this.dialogs.add(dialog);
    }

    public void dismiss(Queued dialog) {
        // Removes the first equal entry. A dialog that is not in the list still gets doDismiss.
        this.dialogs.remove(dialog);
        try {
            dialog.doDismiss();
        } catch (Exception e) {
            ;
        }
        if (this.dialogs.size() > 0) {
            // Re-showing the new top is posted, so it runs on a later main-thread turn after this
            // dismissal has finished.
            MainThread.getHandler().post(() -> showTopDialog());
        }
    }

    private void showTopDialog() {
        if (this.dialogs.size() <= 0) {
            return;
        }
        this.dialogs.get(this.dialogs.size() - 1).doShow();
    }

    /**
     * Calls each dialog's own dismiss(); this loop does not empty the list itself.
     */
    public void dismissAll() {
        for (Queued dialog : this.dialogs) {
            dialog.dismiss();
        }
    }


}
