package text.format;

/**
 * Type of the number formatters that build their own DecimalFormat pattern.
 */
public interface NumberFormatter {
}
