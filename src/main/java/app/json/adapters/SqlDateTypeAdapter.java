/*
 * Converts java.sql.Date to and from JSON strings in the pattern "MMM d, yyyy" (short month name,
 * day, four-digit year) in the default locale, with JSON null for a null value.
 */
package app.json.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class SqlDateTypeAdapter extends TypeAdapter<Date> {
  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override public <T> TypeAdapter<T> create(com.google.gson.Gson gson, TypeToken<T> typeToken) {
      // Matches only the exact class java.sql.Date; for any other type the factory returns null so
      // Gson looks elsewhere.
      return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateTypeAdapter() : null;
    }
  };

  /**
   * SimpleDateFormat keeps mutable state, so every use of this shared instance goes through a
   * synchronized method.
   */
  private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

  @Override public void write(JsonWriter out, Date value) throws IOException {
    writeDate(out, value);
  }

  @Override public synchronized Date read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }

    try {
      // Text that does not match the pattern throws ParseException, rethrown as
      // JsonSyntaxException.
      long utilDate = format.parse(in.nextString()).getTime();
      return new Date(utilDate);
    } catch (ParseException e) {
      throw new com.google.gson.JsonSyntaxException(e);
    }
  }

  public synchronized void writeDate(JsonWriter out, Date value) throws IOException {
    String dateString = (value == null) ? null : format.format(value);
    out.value(dateString);
  }
}
