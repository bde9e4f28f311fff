/*
 * Keeps one process-wide LRU cache of bitmaps keyed by string, built on the first getInstance call
 * with a budget of one twelfth of the VM's maximum heap. Budget and entry weight are both in
 * kibibytes, so a 192 MiB heap gives 16384 units and a bitmap with 4000 row bytes and 1000 rows
 * weighs 3906.
 */
package app.util2;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> {

    private static BitmapCache instance;

    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public static BitmapCache getInstance() {
        if (instance == null)
            instance = new BitmapCache(getMaxMemory() / 12);
        return instance;
    }

    private BitmapCache(long value) {
        super((int) value / 1024);
    }

    public void putBitmap(String key, Bitmap b) {
        put(key, b);
    }

    protected int sizeOfBitmap(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    public Bitmap getBitmap(String key) {
        return get(key);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return sizeOfBitmap(key, bitmap);
    }
}
