package app.json.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;

/**
 * Gives the adapter that a field's {@link JsonAdapter} annotation names: an adapter class is
 * created and used as is, a factory class is asked for the field's type.
 */
public final class JsonAdapterAnnotationTypeAdapterFactory {

    @SuppressWarnings({"unchecked", "rawtypes"})
    TypeAdapter<?> getTypeAdapter(ConstructorConstructor constructorConstructor, Gson gson,
                                  TypeToken<?> type, JsonAdapter annotation) {
        Object instance = constructorConstructor.get(TypeToken.get(annotation.value())).construct();
        TypeAdapter<?> adapter;
        if (instance instanceof TypeAdapter) {
            adapter = (TypeAdapter<?>) instance;
        } else if (instance instanceof TypeAdapterFactory) {
            adapter = ((TypeAdapterFactory) instance).create(gson, type);
        } else {
            throw new IllegalArgumentException("@JsonAdapter value must be a TypeAdapter or TypeAdapterFactory: "
                    + instance.getClass().getName());
        }
        return adapter != null && annotation.nullSafe() ? adapter.nullSafe() : adapter;
    }
}
