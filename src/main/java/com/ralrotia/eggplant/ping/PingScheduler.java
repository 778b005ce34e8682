/*
 * Runs a repeating heartbeat on the main thread handler through a lazily built singleton. start
 * requests a location fix when coarse location permission is granted, creates the ping task once,
 * and posts it with no delay. Each ping reads the last known location and sends it with the
 * current tag list through PingSender. Any reply other than LOGIN_FAILED, and any error, schedules
 * the next ping after intervalMillis. LOGIN_FAILED stops the loop and shows a dialog whose confirm
 * signs the user out. The interval, the tag list and the single task are shared by all callers.
 */
package com.ralrotia.eggplant.ping;

import android.Manifest;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.location.LocationHelper;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.commonutils.MainThread;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.session.LoginApi;
import com.ralrotia.eggplant.session.UserManager;
import com.tencent.map.geolocation.TencentLocation;

import java.util.ArrayList;
import java.util.List;

import bellenor.FcgiPingComand;

public class PingScheduler {
    private static final String TAG = "PingScheduler";

    /**
     * Three minutes, which is 180000 ms, between the end of one ping and the start of the next.
     */
    private long intervalMillis = 3* 60* 1000;

    private Runnable pingTask;

    /**
     * Tags sent with every ping; setArgsList swaps in the caller's list object itself, so later
     * changes to that list show up in the next ping.
     */
    private List<PingSender.PingTag> argsList = new ArrayList<>();

    private PingScheduler() {
    }

    public static final PingScheduler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is loaded only on the first call to getInstance, which gives a lazy,
     * thread-safe singleton without locking.
     */
    private static class InstanceHolder {
        private static final PingScheduler INSTANCE = new PingScheduler();
    }

    public void reset() {
        Logger.log("Beat", "reset");
        // Besides restoring the default interval, this reschedules the pending ping to run after
        // three minutes.
        setIntervalMillis(3 * 60 * 1000);//180 * 1000
        argsList.clear();
    }

    public PingScheduler setIntervalMillis(long delayMillis) {
        Logger.log("Beat", "setDelayMillis:" + delayMillis);
        this.intervalMillis = delayMillis;
        // Any pending ping is removed first, so the new interval applies at once instead of after
        // the old delay.
        MainThread.getHandler().removeCallbacks(pingTask);
        scheduleNext();
        return this;
    }

    public PingScheduler setArgsList(List<PingSender.PingTag> argsList) {
        Logger.log("Beat", "setArgsList:" + (argsList != null ? argsList.size() : null));
        this.argsList = argsList;
        return this;
    }


    public void start() {
        Logger.log("Beat", "startPing");
        if (pingTask == null) {
            // The location request is started before the first ping, so that a fix may be there by
            // the time a later ping reads the last location.
            if (AppContext.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationHelper.getInstance().requestLocation(AppContext.getContext(), false, null);
            }
            // Built only once, so removeCallbacks always matches the same Runnable that was
            // posted.
            pingTask = () -> ping();
        }
        // A second start replaces the pending ping instead of starting a second loop.
        MainThread.getHandler().removeCallbacks(pingTask);
        MainThread.getHandler().postDelayed(pingTask, 0);
    }

    private void ping() {
        double latitude = 0;
        double longitude = 0;

        // Without a fix both coordinates stay 0, and PingSender then sends no location at all.
        TencentLocation location = LocationHelper.getInstance().getLastLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        PingSender.postPing(argsList, latitude, longitude, new PingSender.PingCallback() {
            @Override
            public void onResponse(FcgiPingComand.PingCommand command, String msg, String args) {
                // A login failure is not followed by another ping, so the loop stays stopped until
                // start is called again.
                if (command == FcgiPingComand.PingCommand.LOGIN_FAILED) {
                    onAccountAbnormal("", msg);
                    Logger.log("Beat", "" + args);
                } else {
                    scheduleNext();
                }
            }

            @Override
            public void onError(String error) {
                // Errors are retried after the normal interval, with no backoff.
                scheduleNext();
            }
        });
    }

    private void scheduleNext() {
        // At most one ping is pending: the reply of a ping in flight replaces the one that
        // setIntervalMillis scheduled.
        MainThread.getHandler().removeCallbacks(pingTask);
        MainThread.getHandler().postDelayed(pingTask, intervalMillis);
    }

    public void onAccountAbnormal(String title, String msg) {
        Logger.log("Beat", "userAccountAbnormal:" + msg);
        title = (title == null) ? "" : title;
        // A null or empty message becomes an empty string before it reaches the dialog.
        msg = TextUtils.isEmpty(msg) ? "" : msg;
        // The dialog is attached to whatever activity is current when the reply arrives;
        // cancelling it does nothing, so the session stays open and no further pings run.
        ConfirmDialog dialog = new ConfirmDialog(AppContext.getCurrentActivity(), title,
                msg, null, "确定");
        dialog.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                relogin();
            }

            @Override
            public void onCancel() {

            }
        });

    }

    //重新登录
    public void relogin() {
        // Signs out without waiting for a callback, then runs the local logout with the cmd
        // reason.
        LoginApi.signOut((LoginApi.SignOutCallback) null);
        UserManager.getInstance().logout(UserManager.LogoutReason.cmd);
    }

}
