// Host-only launcher, no app logic: it plays Android's part for one start of the app under
// Robolectric. It starts the backend stand-in (stubs/backend) on 127.0.0.1 and points the app at
// it through the setting server.url, lets Robolectric create the Application named in the
// manifest, starts the launcher Activity (or, with -Dstart.url=..., the Activity that takes that
// URL as a VIEW intent's data, as Android delivers a deep link), starts each Activity the app
// asks for, runs the main looper, taps the views named by -Dstart.tap=id1,id2 as a user would,
// then prints the front Activity (and a dialog over it) with its visible texts and saves a
// screenshot (-Dstart.png=..., default target/start.png). It is no test of the suite (its name
// matches none of surefire's test patterns); run it with
// mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        System.setProperty("server.url", backend.Backend.start());
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("start.url", "");
        Intent intent = url.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        follow(app, intent);
        for (String id : System.getProperty("start.tap", "").split(",")) {
            if (!id.isEmpty()) {
                View target = stack.peek().get().findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
                System.out.println("Tap " + id + (target != null && target.performClick() ? "" : ": no such view"));
                runMainLooper();
                follow(app, shadowOf(app).getNextStartedActivity());
            }
        }
        Activity top = stack.peek().get();
        View root = top.getWindow().getDecorView();
        System.out.println("Resumed activity: " + top.getClass().getName());
        printTexts(root);
        Bitmap bitmap = snapshot(top.getWindow());
        // A dialog on top is a window of its own: drawn over the Activity, dimmed behind, centred.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + dialog.getClass().getName());
            printTexts(dialog.getWindow().getDecorView());
            Bitmap window = snapshot(dialog.getWindow());
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0x99000000);
            canvas.drawBitmap(window, (bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f, null);
        }
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /** Starts the intent's Activity and each one the app starts after it. */
    private void follow(Application app, Intent intent) throws Exception {
        for (int i = 0; intent != null && i < 20; i++) {
            launch(app, intent);
            intent = shadowOf(app).getNextStartedActivity();
        }
        // Finished Activities leave; when the front one went, the one below comes back.
        ActivityController<? extends Activity> top = stack.peek();
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing() && stack.size() > 1) {
                stack.remove(c);
                (c == top ? c.pause() : c).stop().destroy();
            }
        }
        if (stack.peek() != top) {
            stack.peek().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the intent's Activity over the current one, then lets the main looper run. */
    private void launch(Application app, Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> front = stack.peek(); !stack.isEmpty(); ) {
                ActivityController<? extends Activity> c = stack.pop();
                (c == front ? c.pause() : c).stop().destroy();
            }
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        stack.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
        if (below != null) {
            below.stop();
            if (below.get().isFinishing()) {
                stack.remove(below);
                below.destroy();
            }
        }
        runMainLooper();
    }

    /** The main looper runs in step with the clock while background work hands results to it. */
    private static void runMainLooper() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The window's pixels, rendered as the device's renderer draws them. */
    private static Bitmap snapshot(Window window) {
        View root = window.getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(window, bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        return bitmap;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
