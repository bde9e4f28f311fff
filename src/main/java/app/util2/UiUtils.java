package app.util2;

/**
 * Another name of ToastUtils.
 */
public abstract class UiUtils extends ToastUtils {
}
