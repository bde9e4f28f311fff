/*
 * Writes boolean and string values, each call returning a StructWriter.
 */
package codec.field;

import java.io.IOException;

public interface StructWriter
{
  StructWriter writeBoolean(boolean b) throws IOException;
  StructWriter writeString(String s) throws IOException;
}
