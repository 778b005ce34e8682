/*
 * Plays a short sound and a 500 ms vibration on the top activity to draw attention, at most once
 * per five-minute window. The timestamp is recorded only after a prompt fires, so a call with no
 * top activity does not start the cooldown. The player is kept between start and completion so
 * that stopSound can end playback early and release it.
 */
package com.ralrotia.eggplant.room.core;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.R;

public class RoomVoicePrompter {

    private long lastPromptTime;

    private MediaPlayer player;

    public void prompt() {
        if (!isCooldownOver()) {
            return;
        }

        Activity activity = AppContext.getTopActivity();

        if (activity == null) {
            return;
        }

        playSound(activity);

        vibrate(activity);

        // The timestamp is set even when playSound caught an error, because that method swallows
        // its exceptions.
        lastPromptTime = System.currentTimeMillis();
    }

    private void playSound(final Context context) {
        if (context == null) {
            return;
        }

        try {
            // Each prompt creates a new player, which is released through stopSound once playback
            // completes.
            player = MediaPlayer.create(context, R.raw.room_prompt);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mPlayer) {
                    stopSound();
                }
            });
            player.start();
        } catch (Exception e) {
            Logger.e("RoomVoicePrompter", e.getMessage());
        }
    }

    public void stopSound() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.release();
        } catch (Exception e) {
            Logger.e("RoomVoicePrompter", e.getMessage());
        } finally {
            // Cleared in finally, so a later stopSound returns early even when stop or release
            // threw.
            player = null;
        }
    }

    private void vibrate(Context context) {
        if (context == null) {
            return;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect exists from API 26; earlier versions use the millisecond overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(500);
        }
    }

    // at most one prompt every five minutes
    private boolean isCooldownOver() {
        // For example, 299 s after the last prompt this returns false, and at 300 s it returns
        // true. With lastPromptTime still 0, the first call passes.
        return System.currentTimeMillis() - lastPromptTime >= 300 * 1000;
    }
}
