// Stand-in for libpag (org.libpag, the PAG animation player), which no registry serves for the support library:
// a View that shows nothing. Without a decoder an animation has no frames, so play() starts it and
// it ends at once (on the main thread); stop() cancels one that has not ended.
package org.libpag;

import android.content.Context;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PAGView extends View {
    private final List<PAGViewListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private PAGFile file;
    private int scaleMode;
    private int repeatCount = 1;
    private boolean playing;

    public PAGView(Context context) {
        super(context);
    }

    public PAGView(Context context, EGLContext sharedContext) {
        super(context);
    }

    public PAGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PAGView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addListener(PAGViewListener listener) {
        listeners.add(listener);
    }

    public void setFile(PAGFile file) {
        this.file = file;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        if (playing || file == null) {
            return;
        }
        playing = true;
        for (PAGViewListener listener : new ArrayList<>(listeners)) {
            listener.onAnimationStart(this);
        }
        main.post(() -> {
            if (playing) {
                playing = false;
                for (PAGViewListener listener : new ArrayList<>(listeners)) {
                    listener.onAnimationEnd(this);
                }
            }
        });
    }

    public void stop() {
        if (playing) {
            playing = false;
            for (PAGViewListener listener : new ArrayList<>(listeners)) {
                listener.onAnimationCancel(this);
            }
        }
    }

    public interface PAGViewListener {
        void onAnimationStart(PAGView view);

        void onAnimationEnd(PAGView view);

        void onAnimationCancel(PAGView view);

        void onAnimationRepeat(PAGView view);
    }
}
