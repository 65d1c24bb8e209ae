/*
 * Stand-in for the WebView APK under Robolectric (stubs/webview, test scope): Robolectric has no
 * WebView provider, so this shadow hands androidx.webkit the class loader of the support-library
 * glue in SupportLibReflectionUtil.
 */
package webview;

import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewHost extends ShadowWebView {

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        // Returns the loader that holds the stub glue, not a WebView provider's loader as on a
        // device.
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
