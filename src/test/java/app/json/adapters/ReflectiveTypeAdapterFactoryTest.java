package app.json.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.ReflectionAccessFilter;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.sql.Date;
import java.util.Collections;

/** Objects go to JSON and back through the project's reflective adapters. */
public class ReflectiveTypeAdapterFactoryTest {

    static class Base<T> {
        T payload;
    }

    static class Clip extends Base<String> {
        @SerializedName(value = "id", alternate = {"uid"})
        int id;
        @JsonAdapter(SqlDateTypeAdapter.class)
        Date day;
        transient String skipped = "kept";
    }

    private static TypeAdapter<Clip> adapter() {
        ConstructorConstructor cc = new ConstructorConstructor(Collections.emptyMap(), true,
                Collections.<ReflectionAccessFilter>emptyList());
        ReflectiveTypeAdapterFactory f = new ReflectiveTypeAdapterFactory(cc, FieldNamingPolicy.IDENTITY,
                Excluder.DEFAULT, new JsonAdapterAnnotationTypeAdapterFactory());
        return f.create(new Gson(), TypeToken.get(Clip.class));
    }

    @Test
    public void roundTripsFieldsOfClassAndSuperclass() throws Exception {
        Clip c = new Clip();
        c.id = 7;
        c.payload = "door";
        c.day = Date.valueOf("2024-03-05");
        String json = adapter().toJson(c);
        assertEquals(-1, json.indexOf("skipped"));
        Clip back = adapter().fromJson(json);
        assertEquals(7, back.id);
        assertEquals("door", back.payload);
        assertEquals(c.day.toString(), back.day.toString());
    }

    @Test
    public void alternateNameReadsAndNullsAndUnknownsAreHandled() throws Exception {
        Clip back = adapter().fromJson("{\"uid\":3,\"extra\":{\"a\":[1]},\"day\":null,\"payload\":null}");
        assertEquals(3, back.id);
        assertNull(back.day);
        assertNull(back.payload);
        assertNull(adapter().fromJson("null"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void duplicateJsonNamesAreRefused() {
        class Twice {
            @SerializedName("a") int x;
            @SerializedName("a") int y;
        }
        ConstructorConstructor cc = new ConstructorConstructor(Collections.emptyMap(), true,
                Collections.<ReflectionAccessFilter>emptyList());
        new ReflectiveTypeAdapterFactory(cc, FieldNamingPolicy.IDENTITY, Excluder.DEFAULT,
                new JsonAdapterAnnotationTypeAdapterFactory()).create(new Gson(), TypeToken.get(Twice.class));
    }
}
