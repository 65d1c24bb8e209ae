/*
 * Joins a prefix and a number into a raw resource name.
 */
package bell;

/** Builds raw resource names. */
public final class RawResourceName {

    /** The name prefix followed by n, e.g. "bell" and 3 give "bell3". */
    public static String of(String prefix, int n) {
        return prefix + n;
    }
}
