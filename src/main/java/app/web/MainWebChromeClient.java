/*
 * Relays WebView chrome events into state kept on MainActivity: page progress drives the
 * activity's progress bar, fullscreen video is laid over the window with system bars hidden, and
 * page location prompts are answered from the app's own location permissions. The show and hide
 * callbacks share the activity's customView and customViewCallback fields; showing sets both and
 * hiding clears both, so only one fullscreen view exists at a time. When no location permission is
 * held, the origin and callback are left on the activity while the system request runs with code
 * 4102.
 */
package app.web;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import online.tormera.app.MainActivity;

/** Backs the WebView chrome: progress, fullscreen video, and location prompts. */
public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // Any value below 100 keeps the bar visible at that value, so 40 shows 40 percent; 100
        // hides the bar.
        if (newProgress < 100) {
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.progressBar.setProgress(newProgress);
        } else {
            activity.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        // A second fullscreen request while one is showing is turned down by reporting it hidden
        // at once, which keeps the current view and callback in place.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;

        // The decor view is cast to FrameLayout so the video can be added with MATCH_PARENT on
        // both axes and cover the whole window.
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.addView(
                activity.customView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Window window = activity.getWindow();
        View fsView = activity.customView;
        WindowInsetsControllerCompat ctrl = new WindowInsetsControllerCompat(window, fsView);
        ctrl.hide(WindowInsetsCompat.Type.systemBars());
        // Hidden bars can come back for a moment after a swipe, without leaving fullscreen.
        ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public final void onHideCustomView() {
        // An early return when nothing is shown makes a repeated hide leave the decor and the
        // callback untouched.
        if (activity.customView == null) return;

        ((FrameLayout) activity.getWindow().getDecorView()).removeView(activity.customView);
        activity.customView = null;

        Window window = activity.getWindow();
        // The controller is built on the decor view because the custom view has just been
        // detached.
        View rootView = activity.getWindow().getDecorView();
        WindowInsetsControllerCompat ctrl = new WindowInsetsControllerCompat(window, rootView);
        ctrl.show(WindowInsetsCompat.Type.systemBars());

        // The callback is told only after the view is removed and the bars are back, then cleared
        // so it cannot be told twice.
        if (activity.customViewCallback != null) {
            activity.customViewCallback.onCustomViewHidden();
            activity.customViewCallback = null;
        }
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(
            String origin, GeolocationPermissions.Callback callback) {
        // Grant geolocation if the app already holds a location permission.
        // If not, keep the origin and callback on the activity and request the permission.
        boolean fineGranted =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough; the false third argument means the WebView does not
        // remember the grant for later requests.
        if (fineGranted || coarseGranted) {
            callback.invoke(origin, true, false);
        } else {
            activity.geolocationOrigin = origin;
            activity.geolocationCallback = callback;
            ActivityCompat.requestPermissions(
                    activity,
                    new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    4102);
        }
    }
}
