/*
 * Stand-in for the WebView APK's support-library glue (stubs/webview, test scope): androidx.webkit
 * loads this class from the WebView class loader. It offers the one feature the app uses,
 * ALGORITHMIC_DARKENING, and keeps the value the app sets in darkeningAllowed.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

public final class SupportLibReflectionUtil {

    /** The last value given to setAlgorithmicDarkeningAllowed, null before any call. */
    public static volatile Boolean darkeningAllowed;

    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler settings = (proxy, method, args) -> {
            if (method.getName().equals("setAlgorithmicDarkeningAllowed")) darkeningAllowed = (Boolean) args[0];
            return null;
        };
        InvocationHandler converter = (proxy, method, args) ->
                method.getName().equals("convertSettings") ? settings : null;
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] {"ALGORITHMIC_DARKENING"};
                case "getWebkitToCompatConverter": return converter;
                // Every other provider method answers null here, where the real WebView glue
                // returns working objects and reports more features.
                default: return null;
            }
        };
    }
}
