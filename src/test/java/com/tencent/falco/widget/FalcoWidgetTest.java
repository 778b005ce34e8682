/*
 * Tests the widget library under Robolectric. It covers permission requests through the widget and
 * web-layer permission screens, the two-button dialog with and without a custom view, the toast's
 * message view, and the animated PNG view. Perms records what either permission callback interface
 * reports. Each permission test builds the screen from the intent that the request started, then
 * feeds it a result by hand. chunk, image, fctl and apng build a minimal two-frame animated PNG
 * byte by byte, so the image test needs no asset file.
 */
package com.tencent.falco.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.tencent.falco.apng.apngdrawable.ApngDrawable;
import com.tencent.falco.apng.apngdrawable.ApngImageView;
import com.tencent.falco.apng.apngdrawable.ApngPlayListener;
import com.tencent.falco.widget.dialog.SimpleDialog;
import com.tencent.falco.widget.permission.BasePermissionActivity;
import com.tencent.falco.widget.permission.PermissionCallback;
import com.tencent.falco.widget.permission.RequestPermission;
import com.tencent.falco.widget.toast.QQToast;
import com.tencent.okweb.framework.permission.ProxyPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FalcoWidgetTest {

    /**
     * Implements both callback interfaces so one recorder serves both permission stacks. Each
     * field stays null until its callback fires, which the cancel test relies on.
     */
    static class Perms implements PermissionCallback, com.tencent.okweb.framework.permission.PermissionCallback {
        String[] granted;
        List<String> denied;

        @Override
        public void onPermissionGranted(String[] permissions, int requestCode) {
            granted = permissions;
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions, int requestCode) {
            denied = deniedPermissions;
        }
    }

    // FALCO-25: a permission not yet held is asked through the permission screen; a refusal is reported
    @Test
    public void widgetPermissionRequest() {
        Application app = RuntimeEnvironment.getApplication();
        Perms perms = new Perms();
        // CAMERA is not held in a fresh sandbox, so the request is expected to start the
        // permission screen rather than answer at once.
        new RequestPermission(app).permission(Manifest.permission.CAMERA).requestCode(9).callback(perms).request();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The screen is built from the exact intent the request started, so it receives the
        // requested permission and code.
        BasePermissionActivity screen = Robolectric.buildActivity(BasePermissionActivity.class, started).setup().get();
        // The system dialog never appears under Robolectric, so the denial is delivered to the
        // screen directly.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Manifest.permission.CAMERA, perms.denied.get(0));
        assertTrue(screen.isFinishing());

        // With the permission now held, the second request is expected to report a grant before
        // request() returns, with no screen involved.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Perms held = new Perms();
        new RequestPermission(app).permission(Manifest.permission.CAMERA).callback(held).request();
        assertEquals(Manifest.permission.CAMERA, held.granted[0]);
    }

    /**
     * A concrete subclass handed to request(), so the started intent names a class Robolectric can
     * build.
     */
    public static class WebPermissionScreen extends ProxyPermissionActivity {
    }

    // FALCO-24: the web layer's permission request hears the answer of its proxy screen
    @Test
    public void webPermissionRequest() {
        Application app = com.tencent.falco.framework.FalcoBootTestAccess.boot();
        Perms perms = new Perms();
        new com.tencent.okweb.framework.permission.RequestPermission().permission(Manifest.permission.RECORD_AUDIO)
                .requestCode(3).callback(perms).request(WebPermissionScreen.class);
        // The web layer starts its screen from the application held by OkWebManager, so the intent
        // is read from that application's shadow.
        Intent started = shadowOf(com.tencent.okweb.framework.core.manager.OkWebManager.getInstance().getApplication()).getNextStartedActivity();
        WebPermissionScreen screen = Robolectric.buildActivity(WebPermissionScreen.class, started).setup().get();
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.RECORD_AUDIO, perms.granted[0]);
    }

    // a cancelled request (empty results) is reported as a refusal, not a grant
    @Test
    public void webPermissionCancelIsRefusal() {
        com.tencent.falco.framework.FalcoBootTestAccess.boot();
        Perms perms = new Perms();
        new com.tencent.okweb.framework.permission.RequestPermission().permission(Manifest.permission.RECORD_AUDIO)
                .requestCode(3).callback(perms).request(WebPermissionScreen.class);
        Intent started = shadowOf(com.tencent.okweb.framework.core.manager.OkWebManager.getInstance().getApplication()).getNextStartedActivity();
        WebPermissionScreen screen = Robolectric.buildActivity(WebPermissionScreen.class, started).setup().get();
        // Empty result arrays are what Android delivers when a permission request is interrupted.
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        // granted must stay null, and denied must list the requested permission even though the
        // result arrays named none.
        assertEquals(null, perms.granted);
        assertEquals(Manifest.permission.RECORD_AUDIO, perms.denied.get(0));
    }

    // FALCO-35: the two-button dialog shows its texts and runs the button's action
    @Test
    public void simpleDialog() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final boolean[] right = {false};
        SimpleDialog dialog = new SimpleDialog.Builder().setTitle("T").setMessage("M").setLeftButtonText("No")
                .setRightButtonText("Yes").setRightButtonClickListener(v -> right[0] = true)
                .dissmissWhenClickButton(true).show(activity, "d");
        // Idling the main looper lets the fragment transaction run, so the dialog exists before
        // its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView yes = dialog.getDialog().findViewById(R.id.btnRight);
        assertEquals("Yes", yes.getText().toString());
        assertEquals("M", ((TextView) dialog.getDialog().findViewById(R.id.tvMsg)).getText().toString());
        // The click must reach the right button's listener; the dismissal that
        // dissmissWhenClickButton(true) asks for is not checked.
        yes.performClick();
        assertTrue(right[0]);
    }

    // a custom content view that sits in another layout moves into the dialog
    @Test
    public void simpleDialogCustomView() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TextView custom = new TextView(activity);
        android.widget.FrameLayout elsewhere = new android.widget.FrameLayout(activity);
        elsewhere.addView(custom);
        SimpleDialog.Builder builder = new SimpleDialog.Builder();
        // The dialog is built without show(), so its content view can be replaced before it is
        // shown.
        SimpleDialog dialog = builder.build(activity);
        // custom still has elsewhere as its parent, and a view can have only one parent at a time.
        dialog.setContentView(custom);
        dialog.show(activity.getFragmentManager(), "c");
        shadowOf(Looper.getMainLooper()).idle();
        // Passes only if the dialog detached the view from elsewhere and attached it to its own
        // layout.
        assertTrue(custom.getParent() != elsewhere && custom.getParent() != null);
    }

    // FALCO-36: the QQ-style toast shows its message
    @Test
    public void qqToast() {
        Application app = RuntimeEnvironment.getApplication();
        // ShadowToast records the shown toast, so its custom view can be searched for the message
        // text.
        QQToast.makeText(app, QQToast.ICON_SUCCESS, "saved!", 0).show();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
        TextView msg = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg);
        assertEquals("saved!", msg.getText().toString());
    }

    /**
     * Builds a PNG chunk: the body's length as a 4-byte big-endian int, the 4-byte type, the body,
     * then a CRC32 over type and body. An empty body, as in IEND, gives 12 bytes.
     */
    static byte[] chunk(String type, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(12 + body.length);
        b.putInt(body.length).put(type.getBytes()).put(body);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(body);
        b.putInt((int) crc.getValue());
        return b.array();
    }

    /**
     * Makes raw scanlines for a 2x2 8-bit RGB image of one colour. Each row is a filter byte 0
     * followed by 2 pixels of 3 bytes, 7 bytes a row and 14 in all; pixel x=1, y=1 starts at
     * 1*7+1+1*3 = 11. The rows are then zlib-compressed, and one deflate call into 256 bytes holds
     * the result for 14 input bytes.
     */
    static byte[] image(int rgb) {
        byte[] raw = new byte[2 * (1 + 2 * 3)];
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                int o = y * 7 + 1 + x * 3;
                // The red, green and blue bytes come from bits 16-23, 8-15 and 0-7 of rgb.
                raw[o] = (byte) (rgb >> 16);
                raw[o + 1] = (byte) (rgb >> 8);
                raw[o + 2] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] out = new byte[256];
        int n = d.deflate(out);
        byte[] z = new byte[n];
        System.arraycopy(out, 0, z, 0, n);
        return z;
    }

    /**
     * A 26-byte frame control body: sequence number, width 2, height 2, x and y offsets 0, a delay
     * of 1/10 s as numerator and denominator, then dispose op 0 and blend op 0.
     */
    static byte[] fctl(int seq) {
        return ByteBuffer.allocate(26).putInt(seq).putInt(2).putInt(2).putInt(0).putInt(0)
                .putShort((short) 1).putShort((short) 10).put((byte) 0).put((byte) 0).array();
    }

    /** A 2x2 two-frame animated PNG played once. */
    static byte[] apng() throws Exception {
        // The chunks follow the APNG order. First come the signature and IHDR (2x2, bit depth 8,
        // colour type 2 for RGB, the last three bytes zero). Then acTL gives 2 frames and 1 play,
        // and an fcTL precedes each frame's data. The first frame is stored as IDAT, so it is also
        // the still image; the second goes in fdAT.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        out.write(chunk("IHDR", ByteBuffer.allocate(13).putInt(2).putInt(2).put((byte) 8).put((byte) 2).array()));
        out.write(chunk("acTL", ByteBuffer.allocate(8).putInt(2).putInt(1).array()));
        out.write(chunk("fcTL", fctl(0)));
        out.write(chunk("IDAT", image(0xFF0000)));
        out.write(chunk("fcTL", fctl(1)));
        byte[] second = image(0x00FF00);
        // fdAT begins with its own sequence number; the two fcTL chunks took 0 and 1, so this one
        // is 2.
        out.write(chunk("fdAT", ByteBuffer.allocate(4 + second.length).putInt(2).put(second).array()));
        out.write(chunk("IEND", new byte[0]));
        return out.toByteArray();
    }

    // FALCO-32: an animated PNG plays its frames and tells its listeners
    @Test
    public void apngPlays() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apng());
        }
        ApngImageView view = new ApngImageView(activity);
        // Counts of start, end and repeat callbacks, in that order.
        final int[] events = new int[3];
        view.setApngPath(file.getPath(), 1, true, new ApngPlayListener() {
            @Override
            public void onAnimationStart(ApngDrawable d) {
                events[0]++;
            }

            @Override
            public void onAnimationEnd(ApngDrawable d) {
                events[1]++;
            }

            @Override
            public void onAnimationRepeat(ApngDrawable d) {
                events[2]++;
            }
        });
        // Polls up to 100 times, about a second plus looper work, until the start callback fires.
        for (int i = 0; i < 100 && events[0] == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, events[0]);
        assertTrue(view.isRunning());
        // The frame count must match the two frames apng() wrote.
        assertEquals(2, ((ApngDrawable) view.getDrawable()).getFrameCount());
        // Stopping must report onAnimationEnd exactly once and leave the view not running.
        view.stopApng();
        assertFalse(view.isRunning());
        assertEquals(1, events[1]);
    }
}
