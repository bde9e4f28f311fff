/*
 * Writes one map entry from its key and value.
 */
package codec.field;

import java.io.IOException;

public interface MapWriter
{
  void write(Object key, Object value) throws IOException;
}
