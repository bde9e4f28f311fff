/*
 * Abstract base for writing and reading an object as a series of numbered fields. Each public
 * write method first opens a field with default_ and then stores the value through an abstract
 * primitive hook. Each public read method first calls super_ to seek the field id, and falls back
 * to the caller's value when that field is absent. Nested objects go through a(), which writes a
 * Parcelizer class name and then calls that class's static write on a child parcel from new_().
 * switch_ reverses this through the static read. Reflection lookups are memoized in three maps
 * given to the constructor.
 */
package androidx.versionedparcelable;

import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class VersionedParcel {
    /**
     * Maps a Parcelizer class name to its static read Method, filled by case_.
     */
    protected final androidx.collection.a_2 for_;
    /**
     * Maps a class name to its Parcelizer's static write Method, filled by else_.
     */
    protected final androidx.collection.a_2 new_;
    /**
     * Maps a class name to its Parcelizer class, filled by try_.
     */
    protected final androidx.collection.a_2 try_;

    public VersionedParcel(androidx.collection.a_2 readCache, androidx.collection.a_2 writeCache, androidx.collection.a_2 parcelizerCache) {
        this.for_ = readCache;
        this.new_ = writeCache;
        this.try_ = parcelizerCache;
    }

    public void extends_(boolean allowSerialization, boolean ignoreParcelables) {
    }

    public boolean goto_() {
        return false;
    }

    /**
     * For example, break_(true, 4) returns true untouched when field 4 is not found, and otherwise
     * reads the stored boolean. Every typed read below follows this pattern.
     */
    public boolean break_(boolean defaultAndCurrentValue, int fieldId) {
        if (!super_(fieldId)) {
            return defaultAndCurrentValue;
        }
        return this_();
    }

    public Parcelable public_(Parcelable defaultAndCurrentValue, int fieldId) {
        if (!super_(fieldId)) {
            return defaultAndCurrentValue;
        }
        return native_();
    }

    protected abstract Parcelable native_();

    public String static_(String defaultAndCurrentValue, int fieldId) {
        if (!super_(fieldId)) {
            return defaultAndCurrentValue;
        }
        return return_();
    }

    public int import_(int defaultAndCurrentValue, int fieldId) {
        if (!super_(fieldId)) {
            return defaultAndCurrentValue;
        }
        return while_();
    }

    public byte[] class_(byte[] defaultAndCurrentValue, int fieldId) {
        if (!super_(fieldId)) {
            return defaultAndCurrentValue;
        }
        return catch_();
    }

    public CharSequence final_(CharSequence defaultAndCurrentValue, int fieldId) {
        if (!super_(fieldId)) {
            return defaultAndCurrentValue;
        }
        return const_();
    }

    // Creates a parcel for the nested payload of a versioned object.
    protected abstract VersionedParcel new_();

    /**
     * default_ must come before the value so that the value lands after the field header. Every
     * typed write below follows this pattern.
     */
    public void package_(boolean val, int fieldId) {
        default_(fieldId);
        finally_(val);
    }

    public void transient_(Parcelable val, int fieldId) {
        default_(fieldId);
        protected_(val);
    }

    public void instanceof_(String val, int fieldId) {
        default_(fieldId);
        implements_(val);
    }

    public void interface_(int val, int fieldId) {
        default_(fieldId);
        volatile_(val);
    }

    public void abstract_(byte[] val, int fieldId) {
        default_(fieldId);
        private_(val);
    }

    public void strictfp_(CharSequence val, int fieldId) {
        default_(fieldId);
        continue_(val);
    }

    // Writes the name of the Parcelizer class of the given object.
    private void c(C.a_2 p) {
        Class<?> clz;
        try {
            // try_ throws ClassNotFoundException when no Parcelizer class exists. That exception
            // is rethrown unchecked with the object's simple class name.
            clz = try_(p.getClass());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(p.getClass().getSimpleName()
                    + " does not have a Parcelizer", e);
        }
        implements_(clz.getName());
    }

    /**
     * Returns the caller's value when the field is absent, otherwise the object rebuilt by
     * switch_.
     */
    public C.a_2 throws_(C.a_2 defaultAndCurrentValue, int fieldId) {
        if (!super_(fieldId)) {
            return defaultAndCurrentValue;
        }
        return switch_();
    }

    // Moves to the given field and tells whether it is present.
    protected abstract boolean super_(int fieldId);

    // Starts a new field with the given id.
    protected abstract void default_(int fieldId);

    protected abstract boolean this_();

    protected abstract void finally_(boolean val);

    protected abstract void protected_(Parcelable val);

    protected abstract String return_();

    protected abstract void implements_(String val);

    protected abstract void volatile_(int val);

    protected abstract int while_();

    protected abstract void private_(byte[] val);

    protected abstract byte[] catch_();

    protected abstract CharSequence const_();

    protected abstract void continue_(CharSequence val);

    protected C.a_2 switch_() {
        // A null name is what a() writes for a null object, so the field decodes back to null.
        String name = return_();
        if (name == null) {
            return null;
        }
        // new_() runs after the name is consumed, so in b_2 the child parcel begins at the
        // payload, mirroring the write order in a().
        return throw_(name, new_());
    }

    protected void a(C.a_2 p) {
        if (p == null) {
            // A null object is stored as a null class name with no payload.
            implements_(null);
            return;
        }
        c(p);
        // The child is created after the name is written, so the payload follows the name.
        VersionedParcel payload = new_();
        synchronized_(p, payload);
        // Closes the last field the Parcelizer opened in the child; without it that field's size
        // slot would stay unpatched.
        payload.for_();
    }

    public void b(C.a_2 p, int fieldId) {
        default_(fieldId);
        a(p);
    }

    // Completes the field that is currently being written.
    protected abstract void for_();

    protected void synchronized_(
            C.a_2 p,
            VersionedParcel payload) {
        try {
            // The null receiver means the Parcelizer's write must be static.
            else_(p.getClass()).invoke(null, p, payload);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(
                    "VersionedParcel encountered IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            // A RuntimeException thrown inside the Parcelizer is rethrown as is, so callers see
            // the original error. Other causes are wrapped.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(
                    "VersionedParcel encountered InvocationTargetException", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(
                    "VersionedParcel encountered NoSuchMethodException", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(
                    "VersionedParcel encountered ClassNotFoundException", e);
        }
    }

    protected C.a_2 throw_(
            String name,
            VersionedParcel payload) {
        try {
            return (C.a_2) case_(name).invoke(null, payload);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(
                    "VersionedParcel encountered IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(
                    "VersionedParcel encountered InvocationTargetException", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(
                    "VersionedParcel encountered NoSuchMethodException", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(
                    "VersionedParcel encountered ClassNotFoundException", e);
        }
    }

    // Looks up and caches the static read method of the named Parcelizer class.
    private Method case_(String parcelClassName)
            throws ClassNotFoundException, NoSuchMethodException {
        Method m = (Method) for_.get(parcelClassName);
        if (m == null) {
            System.currentTimeMillis();
            // Loads and initializes the class through VersionedParcel's own class loader. try_
            // instead uses the object's loader and does not initialize.
            Class<?> clz = Class.forName(parcelClassName, true,
                    VersionedParcel.class.getClassLoader());
            // The read method must declare exactly one parameter of type VersionedParcel.
            m = clz.getDeclaredMethod("read", VersionedParcel.class);
            for_.put(parcelClassName, m);
        }
        return m;
    }

    // Looks up and caches the static write method of the Parcelizer for the given class.
    private Method else_(Class<?> clz)
            throws ClassNotFoundException, NoSuchMethodException {
        Method m = (Method) new_.get(clz.getName());
        if (m == null) {
            Class<?> parcelizer = try_(clz);
            System.currentTimeMillis();
            // The first parameter of write must be exactly the object's runtime class; a
            // superclass parameter would raise NoSuchMethodException.
            m = parcelizer.getDeclaredMethod("write", clz, VersionedParcel.class);
            new_.put(clz.getName(), m);
        }
        return m;
    }

    // Finds and caches the Parcelizer class that sits next to the given class.
    private Class try_(Class<?> clz) throws ClassNotFoundException {
        Class parcelizer = (Class) try_.get(clz.getName());
        if (parcelizer == null) {
            // For example, for a class p.q.Foo this loads p.q.FooParcelizer.
            parcelizer = Class.forName(String.format("%s.%sParcelizer",
                    clz.getPackage().getName(), clz.getSimpleName()),
                    false, clz.getClassLoader());
            try_.put(clz.getName(), parcelizer);
        }
        return parcelizer;
    }
}
