package com.solmetra.psomobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, under Robolectric as its host (README): launches the launcher activity as Android
 * does, through PsoApplication, follows each screen it starts for a while, and writes a PNG of the
 * screen it reaches to target/screen.png. With pso.user and pso.password it logs in on the login screen.
 * Not part of the test run; started by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent).get();
        String user = System.getProperty("pso.user");
        long seconds = Long.getLong("pso.startSeconds", 10);
        for (long i = 0; i < seconds * 10; i++) {
            Thread.sleep(100); // requests run on their own threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                front.pause().stop();
                if (front.get().isFinishing()) {
                    front.destroy();
                }
                activity = launch(next).get();
            }
            if (user != null && activity instanceof LoginScreen) { // types the login as a user would, once
                ((EditText) activity.findViewById(R.id.edUserName)).setText(user);
                ((EditText) activity.findViewById(R.id.edPassword)).setText(System.getProperty("pso.password"));
                activity.findViewById(R.id.btnLogin).performClick();
                user = null;
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + activity.getClass().getName() + ", screenshot " + file.getAbsolutePath());
    }

    /** The activity in front; the one before it is paused and stopped, as Android does. */
    private ActivityController<? extends Activity> front;

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Screen: " + type.getName());
        front = Robolectric.buildActivity(type, intent).setup();
        return front;
    }
}
