/*
 * Converts java.sql.Time to and from JSON strings on a 12-hour clock with an AM/PM marker, for
 * example "03:15:00 PM", with JSON null for a null value.
 */
package app.json.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SqlTimeTypeAdapter extends TypeAdapter<Time> {
  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
    @Override public <T> TypeAdapter<T> create(com.google.gson.Gson gson, TypeToken<T> typeToken) {
      // Matches only the exact class java.sql.Time; other types get null.
      return typeToken.getRawType() == Time.class ? (TypeAdapter<T>) new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * hh runs from 01 to 12, so the a marker is what tells 03:00 from 15:00; the shared instance is
   * only used inside synchronized methods.
   */
  private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

  @Override public void write(JsonWriter out, Time value) throws IOException {
    writeTime(out, value);
  }

  @Override public synchronized Time read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }

    try {
      // The pattern has no date fields, so the resulting Time's date part comes from the parser's
      // defaults rather than the JSON.
      Date date = format.parse(in.nextString());
      return new Time(date.getTime());
    } catch (ParseException e) {
      throw new com.google.gson.JsonSyntaxException(e);
    }
  }

  public synchronized void writeTime(JsonWriter out, Time value) throws IOException {
    String timeString = (value == null) ? null : format.format(value);
    out.value(timeString);
  }
}
