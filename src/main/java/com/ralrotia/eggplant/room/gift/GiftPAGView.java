/*
 * Plays a gift effect as a PAG animation with an optional MP3 sound, and hides itself when the
 * animation ends or is cancelled. playGift asks MaterialManager for the gift's material folder,
 * picks the first .pag and first .mp3 file in it, shows the view and plays the animation, then
 * starts the sound. At most one MediaPlayer is held at a time: a new sound, the end or cancel of
 * an animation, stop and stopPlayback all release it through stopSound.
 */
package com.ralrotia.eggplant.room.gift;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGLContext;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

import org.libpag.PAGFile;
import org.libpag.PAGView;

import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.room.materials.MaterialManager;

public class GiftPAGView extends PAGView {
    private MediaPlayer mediaPlayer;

    public GiftPAGView(Context context, EGLContext sharedContext) {
        super(context, sharedContext);

        initListeners();
    }

    public GiftPAGView(Context context) {
        super(context);

        initListeners();
    }

    public GiftPAGView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initListeners();
    }

    public GiftPAGView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initListeners();
    }

    private void initListeners() {
        // set scale mode
        setScaleMode(3);

        // listeners
        addListener(new PAGView.PAGViewListener() {
            @Override
            public void onAnimationStart(PAGView pagView) {

            }

            @Override
            public void onAnimationEnd(PAGView pagView) {
                // Ending or cancelling the animation also cuts the sound and removes the view from
                // layout.
                stopSound();

                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(PAGView pagView) {
                stopSound();

                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(PAGView pagView) {

            }
        });
    }

    private void playSound(Uri uri) {
        Context context = getContext();
        if (context == null || uri == null) {
            return ;
        }

        try {
            // Releases any earlier player before creating the next one.
            stopSound();
            // MediaPlayer.create returns null when it cannot prepare the source; the next call
            // then throws and the catch logs it.
            mediaPlayer = MediaPlayer.create(context, uri);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases the player once the sound finishes on its own.
                    stopSound();
                }
            });
            mediaPlayer.start();

        } catch (Exception e) {
            Logger.error("GiftPAGView", e.getMessage());
        }
    }

    public void stopSound() {
        if (mediaPlayer == null) {
            return ;
        }

        try {
            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (Exception e) {
            Logger.error("GiftPAGView", e.getMessage());
        } finally {
            // Clearing the reference in finally makes later calls no-ops even when stop or release
            // throws.
            mediaPlayer = null;
        }
    }

    @Override
    public void stop() {
        super.stop();

        stopSound();
    }

    public void stopPlayback() {
        // stop if playing
        if (isPlaying()) {
            stop();
        }

        // stop sound effect
        stopSound();
    }

    public void playGift(GiftItem item) {
        // stop sound effect
        stopSound();

        // retrieve material
        MaterialManager.getInstance().downloadMaterial(item.resUrl, new MaterialManager.MaterialCallback() {
            // Captured when playGift creates the callback, so the check in onComplete measures the
            // whole wait for the material.
            private long startTime = System.currentTimeMillis();

            @Override
            public void onReady() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onComplete(@NonNull File folder) {
                // Drops the effect when the material took over three seconds; e.g. a folder ready
                // after 4200 ms plays nothing and leaves visibility unchanged.
                if (System.currentTimeMillis() - startTime > 3 * 1000)
                    return ;

                // find source
                File pagFile = null;
                File sound = null;
                File[] fs = folder.listFiles();
                if (fs != null && fs.length > 0) {
                    for (int i = 0, size = fs.length; i < size; ++i) {
                        File f = fs[i];
                        String fn = f.getName();

                        // find animation
                        if (fn.endsWith(".pag") && pagFile == null) {
                            pagFile = f;
                        }

                        // find audio
                        if (fn.endsWith(".mp3") && sound == null) {
                            sound = f;
                        }
                    }
                }

                // play animation
                if (pagFile != null) {
                    // show animation
                    if (getVisibility() != View.VISIBLE) {
                        setVisibility(View.VISIBLE);
                    }

                    // play animation
                    PAGFile file = PAGFile.Load(pagFile.getPath());
                    setFile(file);
                    setRepeatCount(1);
                    play();
                }

                // play sound
                if (sound != null) {
                    // The sound starts after the animation and runs on its own; the animation
                    // ending later cuts it short.
                    playSound(Uri.parse(sound.getPath()));
                }
            }

            @Override
            public void onError(int errCode) {

            }
        });
    }
}
