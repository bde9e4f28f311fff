package app.encoding;

/**
 * Request parameters that a Factory gets along with the name, type and Encoding of a Callback.
 */
public interface RequestParams {
}
