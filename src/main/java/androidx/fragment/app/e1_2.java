package androidx.fragment.app;

/** Builds raw resource names. */
public final class e1_2 {

    /** The name prefix followed by n, e.g. "bell" and 3 give "bell3". */
    public static String e(String prefix, int n) {
        return prefix + n;
    }
}
