/*
 * Robolectric tests for SplashActivity: the delayed handoff to MainActivity, and how the
 * background colour that MainActivity saves in the "tormera_splash" preferences turns into a dark
 * or light splash.
 */
package online.tormera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.view.WindowInsetsControllerCompat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * commit() writes the colour before the activity is built, so onCreate can read it. Passing
     * null leaves the preferences unset.
     */
    private static SplashActivity start(String bg) {
        if (bg != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("tormera_splash", Context.MODE_PRIVATE)
                    .edit().putString("bg", bg).commit();
        }
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static boolean lightBars(SplashActivity activity) {
        return new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars();
    }

    @Test
    public void handsOverToMainActivityAfterItsDelayAndFinishes() {
        // Only create() runs here, and nothing is started until the main looper advances.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals("Версія 2.1.4", ((TextView) activity.findViewById(R.id.splashVersion)).getText().toString());
        assertTrue(lightBars(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // After 900 ms the splash starts MainActivity with the slide_in_right animation and
        // finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.anim.slide_in_right, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void darkSavedColourGivesDarkSplashAndMalformedStaysLight() {
        SplashActivity dark = start("#101820");
        // A dark saved colour selects a dark palette (background 0xFF0C1018, title 0xFFE8ECF4)
        // instead of using the saved colour itself, and light status-bar icons are turned off.
        assertEquals(0xFF0C1018, ((ColorDrawable) dark.findViewById(R.id.splashRoot).getBackground()).getColor());
        assertEquals(0xFFE8ECF4, ((TextView) dark.findViewById(R.id.splashTitle)).getCurrentTextColor());
        assertFalse(lightBars(dark));

        // "#12345" has five digits, so it is not used, and the splash stays light.
        assertTrue(lightBars(start("#12345")));
    }
}
