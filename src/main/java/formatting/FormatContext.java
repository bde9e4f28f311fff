package formatting;

/**
 * Context handed to a Formatter2 along with the value; the formatters here do not read it.
 */
public interface FormatContext {
}
