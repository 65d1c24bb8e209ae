package app.model;

/** Options of a Snapshot. */
public final class RequestOptions {
}
