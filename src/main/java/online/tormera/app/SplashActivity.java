/*
 * Shows an animated splash screen for 900 ms, then starts MainActivity with a slide transition and
 * finishes itself. It reads the same saved page colour as MainActivity to choose a dark or light
 * look. With the system bars hidden, the views fade and move in on staggered delays that all end
 * before the hand-off. The main-thread handler owns the delayed start, and onDestroy cancels it.
 */
package online.tormera.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class SplashActivity extends ComponentActivity {

    /**
     * Bound to the main looper, so the delayed start runs on the UI thread where startActivity and
     * finish belong.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_splash);

        // The page colour saved by the last session decides whether the splash is dark.
        boolean dark = false;
        try {
            String hex = getSharedPreferences("tormera_splash", MODE_PRIVATE).getString("bg", null);
            if (hex != null && !hex.isEmpty()) {
                // This is the same 0.5 luminance threshold MainActivity uses for its bar icons. An
                // unparsable string leaves dark false.
                dark = ColorUtils.calculateLuminance(Color.parseColor(hex.trim())) < 0.5;
            }
        } catch (Exception ignored) {
            // keep the light defaults
        }

        // Light bar icons on a dark splash, dark ones otherwise.
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat ct = new WindowInsetsControllerCompat(window, decorView);
        // The bars stay hidden during the splash; a swipe shows them only for a moment.
        ct.hide(WindowInsetsCompat.Type.systemBars());
        ct.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        ct.setAppearanceLightStatusBars(!dark);
        ct.setAppearanceLightNavigationBars(!dark);

        View glow = findViewById(R.id.splashGlow);
        ImageView logo = findViewById(R.id.splashLogo);
        TextView title = findViewById(R.id.splashTitle);
        TextView dot = findViewById(R.id.splashDot);
        TextView version = findViewById(R.id.splashVersion);
        TextView dev = findViewById(R.id.splashDev);
        TextView copyright = findViewById(R.id.splashCopyright);

        if (dark) {
            findViewById(R.id.splashRoot).setBackgroundColor(0xFF0C1018);
            title.setTextColor(0xFFE8ECF4);
            version.setTextColor(0xFF8A95B0);
            dev.setTextColor(0xFF8A95B0);
            copyright.setTextColor(0xFF6B7280);
        }

        // This is the same version number as the user-agent token set in MainActivity.
        version.setText("Версія 2.1.4");

        glow.animate()
            .alpha(1f).scaleX(1.2f).scaleY(1.2f)
            .setDuration(600).setInterpolator(new AccelerateDecelerateInterpolator())
            .start();

        logo.animate()
            .alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(400).setInterpolator(new OvershootInterpolator(1.2f))
            .start();

        title.animate()
            .alpha(1f).translationY(0f)
            .setDuration(300).setStartDelay(120).setInterpolator(new DecelerateInterpolator(2f))
            .start();

        dot.animate()
            .alpha(1f).translationY(0f)
            .setDuration(300).setStartDelay(220).setInterpolator(new DecelerateInterpolator(2f))
            .start();

        version.animate().alpha(1f).setDuration(300).setStartDelay(350).start();
        dev.animate().alpha(1f).setDuration(300).setStartDelay(420).start();
        copyright.animate().alpha(1f).setDuration(300).setStartDelay(480).start();

        // finish removes the splash from the back stack, so Back in MainActivity does not return
        // here. The transition override must follow startActivity to apply to it.
        handler.postDelayed(() -> {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        }, 900);
    }

    @Override
    protected void onDestroy() {
        // A splash left by Back is destroyed before its delay ends: MainActivity is then not started.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
