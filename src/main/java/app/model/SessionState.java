package app.model;

/** State of a Snapshot. */
public final class SessionState {
}
