/*
 * Builds Gson type adapters that read and write an object's fields directly through reflection.
 * create collects a name-to-field map over the class and each superclass up to Object and pairs it
 * with the type's constructor in a BoundFieldsAdapter. Writing walks that map in insertion order
 * and emits each writable field; reading constructs an empty instance first and then fills only
 * the fields whose JSON names appear. Each field's adapter is fixed when the map is built: a
 * @JsonAdapter annotation wins, otherwise Gson's adapter for the resolved field type, wrapped at
 * write time so subclass values use their runtime type.
 */
package app.json.adapters;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.reflect.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Type adapter that reflects over the fields of a class.
 */
public final class ReflectiveTypeAdapterFactory implements TypeAdapterFactory {
    private final com.google.gson.internal.ConstructorConstructor constructorConstructor;
    private final com.google.gson.FieldNamingStrategy fieldNamingPolicy;
    private final com.google.gson.internal.Excluder excluder;
    private final JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory;

    public ReflectiveTypeAdapterFactory(com.google.gson.internal.ConstructorConstructor constructorConstructor, com.google.gson.FieldNamingStrategy fieldNamingPolicy,
                                        com.google.gson.internal.Excluder excluder, JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
        this.constructorConstructor = constructorConstructor;
        this.fieldNamingPolicy = fieldNamingPolicy;
        this.excluder = excluder;
        this.jsonAdapterFactory = jsonAdapterFactory;
    }

    /**
     * True when the excluder accepts both the field's declared type and the field itself for this
     * direction; serialize false asks about reading.
     */
    public boolean includeField(Field field, boolean serialize) {
        return isIncluded(field, serialize, excluder);
    }

    static boolean isIncluded(Field field, boolean serialize, com.google.gson.internal.Excluder excluder) {
        return !excluder.excludeClass(field.getType(), serialize) && !excluder.excludeField(field, serialize);
    }

    /**
     * Interfaces get an empty map. Otherwise each class level's fields are added before its
     * superclass's, with generic types resolved against the concrete type, so a field declared as
     * T in Base<T> reached through Sub extends Base<String> binds as String.
     */
    private Map<String, BoundField> getBoundFields(com.google.gson.Gson context, TypeToken<?> type, Class<?> raw) {
        Map<String, BoundField> result = new LinkedHashMap<>();
        if (raw.isInterface()) {
            return result;
        }

        Type declaredType = type.getType();
        while (raw != Object.class) {
            Field[] fields = raw.getDeclaredFields();
            for (Field field : fields) {
                boolean serialize = includeField(field, true);
                boolean deserialize = includeField(field, false);
                if (!serialize && !deserialize) {
                    continue;
                }
                // Every included field is made accessible before any reflective get or set; the
                // AssertionError handlers below rely on it.
                ReflectionHelper.makeAccessible(field);
                Type fieldType = com.google.gson.internal.$Gson$Types.resolve(type.getType(), raw, field.getGenericType());
                List<String> fieldNames = getFieldNames(field);
                BoundField previous = null;
                for (int i = 0, size = fieldNames.size(); i < size; ++i) {
                    String name = fieldNames.get(i);
                    // @SerializedName(value = "id", alternate = {"uid"}) yields two entries: "id"
                    // is written and read, "uid" is only read.
                    if (i != 0) serialize = false; // only serialize the default name
                    BoundField boundField = createBoundField(context, field, name, TypeToken.get(fieldType), serialize, deserialize);
                    // put returns any entry already stored under that name; the first clash for
                    // this field is kept, and any clash, with a field of this class or of a
                    // subclass bound earlier, throws below.
                    BoundField replaced = result.put(name, boundField);
                    if (previous == null) previous = replaced;
                }
                if (previous != null) {
                    throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.name);
                }
            }
            // Moves one level up, resolving the superclass's type arguments against the current
            // type so resolution keeps working further up.
            type = TypeToken.get(com.google.gson.internal.$Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
            raw = type.getRawType();
        }
        return result;
    }

    private List<String> getFieldNames(Field f) {
        SerializedName annotation = f.getAnnotation(SerializedName.class);
        if (annotation == null) {
            return Collections.singletonList(fieldNamingPolicy.translateName(f));
        }

        String name = annotation.value();
        String[] alternate = annotation.alternate();
        if (alternate.length == 0) {
            return Collections.singletonList(name);
        }

        List<String> result = new ArrayList<>(alternate.length + 1);
        result.add(name);
        for (String alternative : alternate) {
            result.add(alternative);
        }
        return result;
    }

    private BoundField createBoundField(final com.google.gson.Gson context, final Field field, final String name, final TypeToken<?> fieldType, boolean serialized, boolean deserialized) {
        // Marks fields whose raw type is a primitive such as int, which cannot hold null.
        final boolean isPrimitive = com.google.gson.internal.Primitives.isPrimitive(fieldType.getRawType());
        JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
        final TypeAdapter<?> mapped = annotation != null
                ? jsonAdapterFactory.getTypeAdapter(constructorConstructor, context, fieldType, annotation)
                : null;
        final boolean hasMapped = mapped != null;
        final TypeAdapter<?> typeAdapter = (mapped != null) ? mapped : context.getAdapter(fieldType);

        return new BoundField(name, serialized, deserialized) {
            @SuppressWarnings({"unchecked", "rawtypes"}) // the type adapter and field type always agree
            @Override
            void writeField(JsonWriter writer, Object source) throws IOException, IllegalAccessException {
                Object fieldValue = field.get(source);
                // A @JsonAdapter adapter is used as is; otherwise a fresh RuntimeTypeAdapter per
                // write lets a subclass value in a base-typed field use the subclass's adapter.
                TypeAdapter t = hasMapped
                        ? typeAdapter
                        : new RuntimeTypeAdapter(context, typeAdapter, fieldType.getType());
                t.write(writer, fieldValue);
            }

            @Override
            void readField(JsonReader reader, Object source) throws IOException, IllegalAccessException {
                Object fieldValue = typeAdapter.read(reader);
                // A JSON null read into a primitive field is ignored, so the field keeps the
                // constructor's value; reference fields are set to null.
                if (fieldValue != null || !isPrimitive) {
                    field.set(source, fieldValue);
                }
            }

            @Override
            public boolean isWritable(Object value) throws IllegalAccessException {
                // Entries not marked for writing, including alternate names, are never written; a
                // field whose value is the very object being written is skipped too.
                if (!serialized) return false;
                return field.get(value) != value;
            }
        };
    }


    @Override
    public <T> TypeAdapter<T> create(final com.google.gson.Gson context, final TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();

        // Primitive classes such as int.class are not Object subtypes; returning null lets Gson
        // try other factories.
        if (!Object.class.isAssignableFrom(raw)) {
            return null; // it's a primitive!
        }

        com.google.gson.internal.ObjectConstructor<T> constructor = this.constructorConstructor.get(type);
        return new BoundFieldsAdapter<T>(constructor, getBoundFields(context, type, raw));
    }

    /**
     * One JSON name bound to one field, with flags for whether it takes part in writing and
     * reading.
     */
    abstract static class BoundField {
        final String name;
        final boolean serialized;
        final boolean deserialized;

        protected BoundField(String name, boolean serialized, boolean deserialized) {
            this.name = name;
            this.serialized = serialized;
            this.deserialized = deserialized;
        }

        abstract boolean isWritable(Object value) throws IllegalAccessException;

        abstract void writeField(JsonWriter writer, Object value) throws IOException, IllegalAccessException;

        abstract void readField(JsonReader reader, Object target) throws IOException, IllegalAccessException;
    }

    public static final class BoundFieldsAdapter<T> extends TypeAdapter<T> {
        private final com.google.gson.internal.ObjectConstructor<T> constructor;
        private final Map<String, BoundField> boundFields;

        BoundFieldsAdapter(com.google.gson.internal.ObjectConstructor<T> constructor, Map<String, BoundField> boundFields) {
            this.constructor = constructor;
            this.boundFields = boundFields;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }

            out.beginObject();
            try {
                for (BoundField boundField : boundFields.values()) {
                    if (boundField.isWritable(value)) {
                        out.name(boundField.name);
                        boundField.writeField(out, value);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            out.endObject();
        }

        @Override
        public T read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            // The instance exists before the object is opened, so fields absent from the JSON keep
            // the values the constructor set.
            T instance = constructor.construct();

            try {
                in.beginObject();
                while (in.hasNext()) {
                    String name = in.nextName();
                    BoundField field = boundFields.get(name);
                    // Unknown names, and names bound only for writing, are skipped along with
                    // their whole value, nested objects included.
                    if (field == null || !field.deserialized) {
                        in.skipValue();
                    } else {
                        field.readField(in, instance);
                    }
                }
            } catch (IllegalStateException e) {
                // Structural mismatches, such as an array where an object is expected, reach Gson
                // callers as JsonSyntaxException.
                throw new com.google.gson.JsonSyntaxException(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            in.endObject();
            return instance;
        }
    }
}
