package app.util2;

/**
 * Another name of CommonUtils (network state helpers).
 */
public abstract class NetworkUtils extends CommonUtils {
}
