/*
 * Builds a Callback from a name, a Class, an Encoding and RequestParams.
 */
package app.encoding;

public interface Factory {

    Callback create(String name, Class type, Encoding encoding, RequestParams params);
}
