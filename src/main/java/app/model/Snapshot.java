/*
 * Bundles a session state, an item list, request options and a title into one object with final
 * public fields; the constructor stores each argument reference directly, without checks.
 */
package app.model;

import java.util.Collections;
import java.util.List;

public final class Snapshot {

	public static final int DEFAULT_INDEX = 0;

    public final List items;

    public final String title;
    public final RequestOptions options;
    public final SessionState state;

    static {
        Collections.unmodifiableList(new ListHolder(7).list);
    }

    public Snapshot(final SessionState state, final List items, final RequestOptions options, final String title) {
        this.items = items;

		this.state = state;
		this.options = options;
		this.title = title;
	}
}
