package app.util2;

/**
 * Another name of ImageUrls, used by many callers.
 */
public abstract class UrlUtils extends ImageUrls {
}
