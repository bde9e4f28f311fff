package app.util2;

/**
 * Another name of DateFormatUtil, used by many callers.
 */
public abstract class DateUtils extends DateFormatUtil {
}
