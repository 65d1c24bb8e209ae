/*
 * Carries out one of two UI steps chosen by kind. For 16 the target is an AppBridge, and its
 * activity opens this package's system app-details screen. Any other kind treats the target as an
 * Activity and requests POST_NOTIFICATIONS with request code 0.
 */
package actions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import app.web.AppBridge;

/** UI-thread work of the bridges: 16 opens the app's settings page, 17 asks for POST_NOTIFICATIONS. */
public final class BridgeUiAction implements Runnable {

    public final int kind;
    public final Object target;

    public BridgeUiAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 16) {
            Activity activity = ((AppBridge) target).activity;
            // The URI takes the form package:<name>, built from the activity's own package, so the
            // screen shown is always this app's.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        } else {
            ActivityCompat.requestPermissions((Activity) target,
                    new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }
}
