package com.tencent.falco.apng.apngdrawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * An animated PNG (APNG): its frames are composed once at load time, then played frame by frame
 * for numPlays rounds (0 = forever). A plain PNG is one frame.
 */
public class ApngDrawable extends Drawable implements Animatable, Runnable {
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final List<Bitmap> mFrames;
    private final List<Integer> mDelays;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mNumPlays;
    private int mIndex;
    private int mRound;
    private boolean mRunning;
    private ApngPlayListener mPlayListener;

    private ApngDrawable(List<Bitmap> frames, List<Integer> delays, int numPlays) {
        mFrames = frames;
        mDelays = delays;
        mNumPlays = numPlays;
    }

    public void setNumPlays(int numPlays) {
        mNumPlays = numPlays;
    }

    public void setPlayListener(ApngPlayListener listener) {
        mPlayListener = listener;
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    @Override
    public void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mIndex = 0;
        mRound = 0;
        invalidateSelf();
        if (mPlayListener != null) {
            mPlayListener.onAnimationStart(this);
        }
        scheduleNext();
    }

    @Override
    public void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        unscheduleSelf(this);
        if (mPlayListener != null) {
            mPlayListener.onAnimationEnd(this);
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    private void scheduleNext() {
        scheduleSelf(this, SystemClock.uptimeMillis() + mDelays.get(mIndex));
    }

    @Override
    public void run() {
        if (!mRunning) {
            return;
        }
        mIndex++;
        if (mIndex >= mFrames.size()) {
            mRound++;
            if (mNumPlays > 0 && mRound >= mNumPlays) {
                mIndex = mFrames.size() - 1;
                stop();
                return;
            }
            mIndex = 0;
            if (mPlayListener != null) {
                mPlayListener.onAnimationRepeat(this);
            }
        }
        invalidateSelf();
        scheduleNext();
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap frame = mFrames.get(mIndex);
        canvas.drawBitmap(frame, null, getBounds(), mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mFrames.get(0).getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mFrames.get(0).getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Decodes a PNG or APNG file; null when it is not a PNG.
     */
    static ApngDrawable decode(byte[] data, Resources res) {
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (data.length < 8 || data[i] != SIGNATURE[i]) {
                return null;
            }
        }
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.position(8);
        byte[] ihdr = null;
        List<byte[]> shared = new ArrayList<>();
        int numPlays = 0;
        List<FrameControl> controls = new ArrayList<>();
        FrameControl current = null;
        ByteArrayOutputStream defaultImage = new ByteArrayOutputStream();
        boolean animated = false;
        while (buf.remaining() >= 12) {
            int len = buf.getInt();
            byte[] type = new byte[4];
            buf.get(type);
            byte[] body = new byte[len];
            buf.get(body);
            buf.getInt();
            String t = new String(type);
            ByteBuffer b = ByteBuffer.wrap(body);
            if ("IHDR".equals(t)) {
                ihdr = body;
            } else if ("acTL".equals(t)) {
                animated = true;
                b.getInt();
                numPlays = b.getInt();
            } else if ("fcTL".equals(t)) {
                current = new FrameControl();
                b.getInt();
                current.width = b.getInt();
                current.height = b.getInt();
                current.x = b.getInt();
                current.y = b.getInt();
                int num = b.getShort() & 0xFFFF;
                int den = b.getShort() & 0xFFFF;
                current.delay = den == 0 ? num * 10 : num * 1000 / den;
                current.dispose = b.get();
                current.blend = b.get();
                controls.add(current);
            } else if ("IDAT".equals(t)) {
                defaultImage.write(body, 0, body.length);
                if (current != null) {
                    current.data.write(body, 0, body.length);
                }
            } else if ("fdAT".equals(t)) {
                if (current != null) {
                    current.data.write(body, 4, body.length - 4);
                }
            } else if ("IEND".equals(t)) {
                break;
            } else {
                shared.add(chunk(t, body));
            }
        }
        if (ihdr == null) {
            return null;
        }
        ByteBuffer h = ByteBuffer.wrap(ihdr);
        int width = h.getInt();
        int height = h.getInt();
        List<Bitmap> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        if (!animated || controls.isEmpty()) {
            Bitmap single = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (single == null) {
                return null;
            }
            frames.add(single);
            delays.add(100);
            return new ApngDrawable(frames, delays, 1);
        }
        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        for (FrameControl fc : controls) {
            Bitmap previous = fc.dispose == 2 ? canvasBitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
            byte[] png = framePng(ihdr, fc, shared);
            Bitmap part = BitmapFactory.decodeByteArray(png, 0, png.length);
            Rect area = new Rect(fc.x, fc.y, fc.x + fc.width, fc.y + fc.height);
            if (fc.blend == 0) {
                canvas.drawRect(area, clear);
            }
            if (part != null) {
                canvas.drawBitmap(part, fc.x, fc.y, null);
            }
            frames.add(canvasBitmap.copy(Bitmap.Config.ARGB_8888, false));
            delays.add(Math.max(fc.delay, 10));
            if (fc.dispose == 1) {
                canvas.drawRect(area, clear);
            } else if (previous != null) {
                canvas.drawRect(new Rect(0, 0, width, height), clear);
                canvas.drawBitmap(previous, 0, 0, null);
            }
        }
        return new ApngDrawable(frames, delays, numPlays);
    }

    private static byte[] framePng(byte[] ihdr, FrameControl fc, List<byte[]> shared) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SIGNATURE, 0, SIGNATURE.length);
        byte[] h = ihdr.clone();
        ByteBuffer.wrap(h).putInt(fc.width).putInt(fc.height);
        byte[] c = chunk("IHDR", h);
        out.write(c, 0, c.length);
        for (byte[] s : shared) {
            out.write(s, 0, s.length);
        }
        c = chunk("IDAT", fc.data.toByteArray());
        out.write(c, 0, c.length);
        c = chunk("IEND", new byte[0]);
        out.write(c, 0, c.length);
        return out.toByteArray();
    }

    private static byte[] chunk(String type, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(12 + body.length);
        b.putInt(body.length);
        b.put(type.getBytes());
        b.put(body);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(body);
        b.putInt((int) crc.getValue());
        return b.array();
    }

    private static class FrameControl {
        int width;
        int height;
        int x;
        int y;
        int delay;
        int dispose;
        int blend;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }
}
