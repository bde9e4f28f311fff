package app.json.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Writes a value with the adapter for its runtime type when that type is more specific than the declared one.
 */
final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
    private final com.google.gson.Gson gson;
    private final TypeAdapter<T> delegate;
    private final Type type;

    RuntimeTypeAdapter(com.google.gson.Gson gson, TypeAdapter<T> delegate, Type type) {
        this.gson = gson;
        this.delegate = delegate;
        this.type = type;
    }

    /**
     * Only Object, type variables and plain classes are replaced by the value's class.
     * Parameterized types such as List<String> keep their declared form so their type arguments
     * are not lost. A null value keeps the declared type.
     */
    private Type getRuntimeTypeIfMoreSpecific(Type type, Object value) {
        if (value != null
                && (type == Object.class || type instanceof TypeVariable || type instanceof Class)) {
            type = value.getClass();
        }
        return type;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void write(JsonWriter out, T value) throws IOException {
        // Order of preference for choosing type adapters
        // First preference: a type adapter registered for the runtime type
        // Second preference: a type adapter registered for the declared type
        // Third preference: reflective type adapter for the runtime type (if it is a sub class of the declared type)
        // Fourth preference: reflective type adapter for the declared type

        TypeAdapter chosen = delegate;
        Type runtimeType = getRuntimeTypeIfMoreSpecific(type, value);
        // If the value's class equals the declared class, getClass returns that same Class object
        // and no extra adapter lookup happens.
        if (runtimeType != type) {
            TypeAdapter runtimeTypeAdapter = gson.getAdapter(TypeToken.get(runtimeType));
            // Any adapter other than the reflective one counts as user-registered for the runtime
            // type.
            if (!(runtimeTypeAdapter instanceof ReflectiveTypeAdapterFactory.BoundFieldsAdapter)) {
                // The user registered a type adapter for the runtime type, so we will use that
                chosen = runtimeTypeAdapter;
            } else if (!(delegate instanceof ReflectiveTypeAdapterFactory.BoundFieldsAdapter)) {
                // The user registered a type adapter for Base class, so we prefer it over the
                // reflective type adapter for the runtime type
                chosen = delegate;
            } else {
                // Use the type adapter for runtime type
                chosen = runtimeTypeAdapter;
            }
        }
        chosen.write(out, value);
    }

    @Override
    public T read(JsonReader in) throws IOException {
        // Reading has no value to inspect, so it always uses the declared type's adapter.
        return delegate.read(in);
    }

}
