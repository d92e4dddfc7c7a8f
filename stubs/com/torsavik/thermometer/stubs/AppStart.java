/*
 * THE START COMMAND, not a test (surefire's default patterns don't match it, so `mvn test` skips it):
 *     mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Drun.seconds=30]
 * Runs the app from WelcomeActivity under Robolectric with both stand-ins up, doing only the
 * host's part: the Application from the manifest (Robolectric), BleService bound as the system
 * binds it, the permissions a user grants, Bluetooth and location on. It advances app time for
 * run.seconds, follows the activities the app starts and finishes, prints each screen's activity
 * and visible texts when the screen changes and writes a PNG of it to target/screens/.
 */
package com.torsavik.thermometer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavik.thermometer.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** One display frame: the app's clock advances in these steps. */
    private static final long STEP_MS = 16;
    private static final File SCREENS = new File("target/screens");

    /** The app's activities, top first. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    private String shown = "";
    private String seen = "";
    private File png;
    private int shots;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The display draws a frame every STEP_MS of app time, so animations take their time.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(STEP_MS));
        Host.up(app);

        ThermometerStub thermometer = new ThermometerStub("C4:7C:8D:6A:0F:01", 4);
        thermometer.setProbe(0, 215);
        thermometer.setProbe(1, 230);
        thermometer.advertise(-58);
        VendorServerStub server = new VendorServerStub();

        SCREENS.mkdirs();
        for (File old : SCREENS.listFiles()) {
            old.delete();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, WelcomeActivity.class);
        stack.push(Robolectric.buildActivity(WelcomeActivity.class, launch).setup());
        long end = Long.getLong("run.seconds", 30) * 1000;
        for (long t = 0; t <= end && !stack.isEmpty(); t += STEP_MS) {
            follow();
            if (!stack.isEmpty()) {
                report(t);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            // Real time for the app's own threads (scan start, HTTP) between frames.
            Thread.sleep(1);
        }
        if (stack.isEmpty()) {
            System.out.println("The app closed its last screen.");
        } else {
            shoot();
        }
        server.stop();
    }

    /** Starts the activities the app asked for and destroys those it finished. */
    private void follow() throws ClassNotFoundException, IOException {
        if (shadowOf(app).peekNextStartedActivity() != null || stack.peek().get().isFinishing()) {
            // The screen is left: its PNG shows its last state.
            shoot();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName c = intent.getComponent();
            if (c == null || !c.getPackageName().equals(app.getPackageName())) {
                System.out.println("          (asks the system: " + intent.getAction() + ")");
                continue;
            }
            ActivityController<? extends Activity> below = stack.peek();
            below.pause();
            stack.push(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), intent).setup());
            below.stop();
        }
        boolean topGone = false;
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing()) {
                if (c == stack.peek()) {
                    c.pause().stop();
                    topGone = true;
                }
                c.destroy();
                it.remove();
            }
        }
        if (topGone && !stack.isEmpty()) {
            stack.peek().restart().resume();
        }
    }

    /**
     * Prints the top screen and starts its PNG when its activity or texts changed and stayed so for
     * two frames (a screen not laid out yet, or a one-frame state, is skipped).
     */
    private void report(long t) throws IOException {
        Activity activity = stack.peek().get();
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            return;
        }
        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        View dialog = dialogDecor();
        if (dialog != null) {
            texts.add("[dialog]");
            collect(dialog, texts);
        }
        String screen = activity.getClass().getName() + texts;
        boolean steady = screen.equals(seen);
        seen = screen;
        if (!steady || screen.equals(shown)) {
            return;
        }
        shown = screen;
        System.out.printf("%6.1f s  %s%n", t / 1000.0, activity.getClass().getName());
        for (String text : texts) {
            System.out.println("          " + text);
        }
        png = new File(SCREENS, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        shoot();
    }

    /** Draws the top screen, and a showing dialog over it, into the current PNG. */
    private void shoot() throws IOException {
        View decor = stack.peek().get().getWindow().getDecorView();
        if (png == null || decor.getWidth() == 0) {
            return;
        }
        // A display's draw pass stamps the frame time that view animations are drawn at.
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        View dialog = dialogDecor();
        if (dialog != null) {
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((bitmap.getWidth() - dialog.getWidth()) / 2f, (bitmap.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static View dialogDecor() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
