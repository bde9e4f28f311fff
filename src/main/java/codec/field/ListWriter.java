/*
 * Writes one list element from its id and value.
 */
package codec.field;

import java.io.IOException;

public interface ListWriter
{
  void write(Object id, Object value) throws IOException;
}
