/*
 * Writes one value as text to the given Writer.
 */
package codec.field;

import java.io.IOException;
import java.io.Writer;

public interface ObjectWriter
{
  void writeValue(Object value, Writer writer) throws IOException;
}
