package com.bririria.targetcamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import camera.CameraStandIn;

/**
 * The start: the camera stand-in runs, cameraAddress points at it, and Robolectric launches
 * MainActivity as Android would; the main looper runs for some seconds and the screen is written
 * to target/screen.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Starts the stand-in on a free local port (or -Dcamera.port) and points the app at it. */
    public static CameraStandIn camera() throws Exception {
        CameraStandIn camera = new CameraStandIn(Integer.getInteger("camera.port", 0), new File("stubs/camera/target.png"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SettingsFragment.PREF_ADDRESS, "127.0.0.1:" + camera.getPort()).commit();
        return camera;
    }

    /** Runs the main looper for the given real time. */
    public static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void start() throws Exception {
        CameraStandIn camera = camera();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        run(Long.getLong("seconds", 5) * 1000);
        FileOutputStream out = new FileOutputStream("target/screen.png");
        draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        camera.close();
    }
}
