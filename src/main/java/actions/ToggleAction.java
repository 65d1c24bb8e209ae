/*
 * Sets the enabled state of MainActivity's swipe-to-refresh view to the value captured at
 * construction.
 */
package actions;

import app.web.AppBridge;

import online.tormera.app.MainActivity;

/** Switches pull-to-refresh of the bridge's MainActivity on or off (kind 1). */
public final class ToggleAction implements Runnable {

    public final AppBridge bridge;
    public final boolean enabled;

    /**
     * The value is fixed here, so a later change needs a new action.
     */
    public ToggleAction(AppBridge bridge, boolean enabled, int kind) {
        this.bridge = bridge;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        ((MainActivity) bridge.activity).swipeRefresh.setEnabled(enabled);
    }
}
