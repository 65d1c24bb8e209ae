package app.web;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import controls.InsetsControllerBase;

import insets.Api26InsetsController;
import insets.Api30InsetsController;
import insets.LegacyInsetsController;

import online.tormera.app.MainActivity;

import permissions.PermissionStatus;

import prompts.PermissionPrompt;

import views.ViewRef;

/** Backs the WebView chrome: progress, fullscreen video, and location prompts. */
public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // At 100 the load is complete, and the bar is hidden rather than left full.
        if (newProgress < 100) {
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.progressBar.setProgress(newProgress);
        } else {
            activity.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is shown at a time. A second request is dismissed at once through
        // its own callback.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;

        // Added to the decor view so the video covers the whole window, above the WebView layout.
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.addView(
                activity.customView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Window window = activity.getWindow();
        View fsView = activity.customView;
        // The controller is bound to the fullscreen view here, and to the decor view when leaving
        // fullscreen.
        ViewRef cb = new ViewRef(fsView, 10);
        InsetsControllerBase ctrl;
        // The insets controller is chosen by API level: 30 and up, 26 to 29, or older.
        if (Build.VERSION.SDK_INT >= 30) {
            Api30InsetsController c = new Api30InsetsController(window.getInsetsController(), cb);
            c.window = window;
            ctrl = c;
        } else if (Build.VERSION.SDK_INT >= 26) {
            ctrl = new Api26InsetsController(window, cb);
        } else {
            ctrl = new LegacyInsetsController(window, cb);
        }
        ctrl.hideSystemBars();
        ctrl.allowTransientBars();
    }

    @Override
    public final void onHideCustomView() {
        // Nothing to undo when no custom view is shown. This also makes repeated hide calls
        // harmless.
        if (activity.customView == null) return;

        ((FrameLayout) activity.getWindow().getDecorView()).removeView(activity.customView);
        activity.customView = null;

        Window window = activity.getWindow();
        View rootView = activity.getWindow().getDecorView();
        ViewRef cb = new ViewRef(rootView, 10);
        InsetsControllerBase ctrl;
        if (Build.VERSION.SDK_INT >= 30) {
            Api30InsetsController c = new Api30InsetsController(window.getInsetsController(), cb);
            c.window = window;
            ctrl = c;
        } else if (Build.VERSION.SDK_INT >= 26) {
            ctrl = new Api26InsetsController(window, cb);
        } else {
            ctrl = new LegacyInsetsController(window, cb);
        }
        ctrl.show(7);

        // The page is told the view is gone only after removal and bar restore. The field is
        // cleared so the callback is used once.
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
                PermissionStatus.check(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted =
                PermissionStatus.check(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        if (fineGranted || coarseGranted) {
            // The last argument, false, means the grant is not retained, so later requests from
            // this origin ask again.
            callback.invoke(origin, true, false);
        } else {
            // Only one pending prompt is kept. A newer prompt overwrites the stored origin and
            // callback.
            activity.geolocationOrigin = origin;
            activity.geolocationCallback = callback;
            // Either permission is enough. The request code identifies this request when the
            // result arrives.
            PermissionPrompt.request(
                    activity,
                    new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    4102);
        }
    }
}
