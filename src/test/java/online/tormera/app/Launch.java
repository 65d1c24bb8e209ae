/*
 * Runs the launch path under Robolectric: it builds the launcher activity, advances the main
 * looper, builds MainActivity from the intent the splash started, then prints the loaded URL and
 * the registered bridges. Screenshots of both screens go to target/screens. An optional
 * launch.link system property replaces the data of that intent before MainActivity is built.
 */
package online.tormera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the phone does: the launcher builds SplashActivity, 900 ms pass, and the
 * MainActivity intent it starts is built. Run with
 * mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.link=https://...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // getLaunchIntentForPackage gives the same entry point the launcher uses, so the test
        // starts from the declared launcher activity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("online.tormera.app");
        System.out.println("Launcher: " + launcher.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        screen(splash.get(), "splash");
        // Advances the paused main looper by 900 ms so work the splash scheduled within that time
        // runs and the next activity gets started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));

        Intent intent = shadowOf(splash.get()).getNextStartedActivity();
        String link = System.getProperty("launch.link", "");
        // With no property set, the default empty link leaves the intent's own data untouched.
        if (!link.isEmpty()) intent.setData(Uri.parse(link));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs the work MainActivity posted during setup before the WebView is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWebView web = shadowOf(main.webView);
        System.out.println("Loaded: " + web.getLastLoadedUrl());
        for (String name : new String[] {"TormeraBell", "NativeShare", "NativeApp"}) {
            Object bridge = web.getJavascriptInterface(name);
            // A null lookup is printed as missing instead of failing the test, so the output lists
            // all three names either way.
            System.out.println("Bridge " + name + ": " + (bridge == null ? "missing" : bridge.getClass().getName()));
        }
        screen(main, "main");
    }

    private static void screen(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size. A zero width or height would make
        // createBitmap throw, so the activity must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode lets this draw produce real pixels instead of an empty image.
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Quality 100 is ignored for lossless PNG, and try-with-resources closes the file even if
        // compression fails.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screens/" + name + ".png");
    }
}
