/*
 * Wraps a raw ArrayList that starts empty; capacity only sizes its storage.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/** Holds a list made with the given capacity. */
public final class ListHolder {

    public final List list;

    public ListHolder(int capacity) {
        list = new ArrayList(capacity);
    }
}
