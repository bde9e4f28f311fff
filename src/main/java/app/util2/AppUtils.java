package app.util2;

/**
 * Another name of ToastUtils (the app-wide helpers), used by many callers.
 */
public abstract class AppUtils extends ToastUtils {
}
