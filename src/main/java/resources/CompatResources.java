/*
 * Loads drawables, and color state lists in a way that also works before API 23. On M and later,
 * getColorStateList defers to Context. Below M it checks a cache keyed weakly by Context, then
 * tries inflating the XML with ColorStateListInflaterCompat and caches any result. When the
 * resource is a plain color or inflation fails, it falls back to ContextCompat. cacheLock guards
 * every read and write of the cache, and each thread reuses its own TypedValue for type checks.
 */
package resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

public abstract class CompatResources {

    private static final ThreadLocal typedValueCache;
    private static final Object cacheLock;
    /**
     * Weak keys let an otherwise unreferenced Context be collected along with its entries. Each
     * value is a SparseArray of CacheEntry keyed by resource id.
     */
    private static final WeakHashMap colorStateListCache;

    public static Drawable getDrawable(Context context, int res) {
        return AppCompatDrawableManager.get().getDrawable(context, res);
    }

    private static TypedValue obtainTypedValue() {
        TypedValue value = (TypedValue) typedValueCache.get();
        if(value == null) {
            value = new TypedValue();
            typedValueCache.set(value);
        }

        return value;
    }

    private static void addColorStateListToCache(Context context, int res, ColorStateList colorStateList) {
        synchronized(cacheLock) {
            SparseArray sparseArray = (SparseArray)colorStateListCache.get(context);
            if(sparseArray == null) {
                sparseArray = new SparseArray();
                colorStateListCache.put(context, sparseArray);
            }

            // append is fast when ids arrive in ascending order, and otherwise acts like put,
            // replacing any entry for res.
            sparseArray.append(res, new CompatResources.CacheEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList inflateColorStateList(Context context, int res) {
        // A plain color value has no XML to parse, so null sends the caller to the ContextCompat
        // fallback.
        if(isColorType(context, res)) {
            return null;
        } else {
            Resources resources = context.getResources();
            XmlResourceParser parser = resources.getXml(res);

            try {
                return ColorStateListInflaterCompat.createFromXml(resources, parser, context.getTheme());
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
                return null;
            } finally {
                // Runs on both success and failure, so the parser is always released.
                parser.close();
            }
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int res) {
        synchronized(cacheLock) {
            SparseArray sparseArray = (SparseArray)colorStateListCache.get(context);
            if(sparseArray != null && sparseArray.size() > 0) {
                CacheEntry entry = (CacheEntry)sparseArray.get(res);
                if(entry != null) {
                    // When the configuration differs, for example after a locale or night-mode
                    // change, the stale entry is removed so the next call inflates again.
                    if(entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    }

                    sparseArray.remove(res);
                }
            }

            return null;
        }
    }

    private static boolean isColorType(Context context, int res) {
        Resources resources = context.getResources();
        TypedValue typedValue = obtainTypedValue();
        // Passing true resolves references, so an alias to a color reports the final type.
        resources.getValue(res, typedValue, true);
        int type = typedValue.type;
        // True for any inline color literal type, such as #RGB or #AARRGGBB.
        return type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    public static ColorStateList getColorStateList(Context context, int resid) {
        // Context.getColorStateList handles themed XML on API 23 and later, so the cache is never
        // touched there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resid);
        } else {
            ColorStateList colorStateList = getCachedColorStateList(context, resid);
            if(colorStateList != null) {
                return colorStateList;
            } else {
                colorStateList = inflateColorStateList(context, resid);
                if(colorStateList != null) {
                    addColorStateListToCache(context, resid, colorStateList);
                    return colorStateList;
                } else {
                    // Reached for plain colors and for XML that failed to inflate, and nothing is
                    // cached in this case.
                    return ContextCompat.getColorStateList(context, resid);
                }
            }
        }
    }

    static {
        // Runs on class load, before any static method can use these fields.
        typedValueCache = new ThreadLocal();
        cacheLock = new Object();
        colorStateListCache = new WeakHashMap(0);
    }

    /**
     * The stored configuration is what getCachedColorStateList compares against to decide whether
     * the list is still valid.
     */
    private static class CacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
