package app.encoding;

/**
 * Status that an Outcome carries.
 */
public enum Status {
    DEFAULT
}
