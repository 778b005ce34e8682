/*
 * Drives avatar choice through AvatarUploader and FaceSelectDialog against the test backend. setUp
 * creates and signs in a fresh account and makes a plain activity current. The code under test is
 * expected to start the image picker from that activity; pickPicture then reads that start intent
 * and sends a generated PNG back by broadcast. The tests wait on listener results or button text,
 * because upload and audit finish asynchronously.
 */
package com.ralrotia.eggplant.userRegister;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imagepicker.ui.ImageGridActivity;
import com.ralrotia.ui.imagepicker.bean.ImageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import bellenor.FcgiGw;

// Picking, uploading and auditing an avatar, alone and in the dialog before going live.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        // nanoTime modulo 100000 adds a suffix of up to five digits, so repeated runs against one
        // backend rarely reuse a name.
        UserInfo me = newAccount("头像" + System.nanoTime() % 100000, 0, "广东", "深圳");
        signIn(me);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Code that reads the current activity from AppContext will find this one.
        AppContext.setCurrentActivity(activity);
    }

    /** Answers the image picker that the app opened with one picture, as the picker does. */
    private void pickPicture() throws Exception {
        // This must be called after the app has started the picker, because getNextStartedActivity
        // takes that intent off the queue. If nothing was started, the next line fails.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), picker.getComponent().getClassName());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 64x64 ARGB bitmap compressed as PNG at quality 100 gives an actual image file to
            // upload.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageItem item = new ImageItem();
        item.path = file.getPath();
        // The result comes back by broadcast: action ACTION_SHOW_PICKER, limited to this package,
        // with the one-item list under extra_image_items and extra_code set to 1.
        activity.sendBroadcast(new Intent("ACTION_SHOW_PICKER").setPackage(activity.getPackageName())
                .putParcelableArrayListExtra("extra_image_items", new ArrayList<>(Collections.singletonList(item)))
                .putExtra("extra_code", 1));
    }

    // LOGIN-12
    @Test
    public void pickedPictureIsUploadedAndPassesAudit() throws Exception {
        List<String> events = new ArrayList<>();
        AtomicReference<String> audited = new AtomicReference<>();
        // Every listener path except onImageSelected writes audited, so waitFor ends on success
        // and on each kind of failure. Only a successful audit leaves a string that starts with
        // the audit level.
        AvatarUploader uploader = new AvatarUploader(new AvatarUploader.AvatarListener() {
            @Override
            public void onImageSelected(String path) {
                events.add("selected");
            }

            @Override
            public void onImageAuditFinish(FcgiGw.AuditLevel level, boolean isWhiteBiz, String picUrl) {
                audited.set(level + ":" + isWhiteBiz + ":" + picUrl);
            }

            @Override
            public void onImageUploadComplete(boolean result) {
                // Any call here records "upload failed" whatever result is, so the test passes
                // only if this callback is not reached before the audit result.
                audited.set("upload failed");
            }

            @Override
            public void onImageAuditFailed(int code) {
                audited.set("audit failed " + code);
            }
        });
        uploader.pickImage(activity);
        pickPicture();
        waitFor(() -> audited.get() != null);
        assertEquals(Collections.singletonList("selected"), events);
        // The prefix requires level ADT_OK, isWhiteBiz true and a picUrl that begins with http.
        assertTrue(audited.get(), audited.get().startsWith("ADT_OK:true:http"));

        // An address the server never stored goes to manual review.
        audited.set(null);
        uploader.auditImage("http://elsewhere.example/x.jpg");
        waitFor(() -> audited.get() != null);
        assertTrue(audited.get().startsWith("ADT_REVIEW:false"));
    }

    // LOGIN-13
    @Test
    public void dialogSavesTheNewAvatarToTheProfile() throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        // result::set receives the Boolean the dialog reports, and the test expects true after the
        // confirming click.
        FaceSelectDialog dialog = new FaceSelectDialog(activity, result::set);
        dialog.show();
        UIButton select = dialog.findViewById(R.id.room_dialog_select_image);
        // The same button starts picking and later confirms. The test waits for its text to read
        // 完成 before looking at the profile.
        select.performClick();
        pickPicture();
        waitFor(() -> "完成".equals(select.getText()));
        String iconUrl = UserManager.getInstance().userInfo.iconUrl;
        // The profile's icon URL must already be non-empty before the confirming click.
        assertFalse(iconUrl.isEmpty());
        select.performClick();
        assertTrue(result.get());
        assertFalse(dialog.isShowing());
    }
}
