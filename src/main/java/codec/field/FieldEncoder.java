/*
 * Writes int, long and object fields, each tagged by a FieldDescriptor; every call returns a
 * FieldEncoder, so calls can chain.
 */
package codec.field;

import java.io.IOException;

public interface FieldEncoder
{
  FieldEncoder writeInt(FieldDescriptor type, int value) throws IOException;
  FieldEncoder writeLong(FieldDescriptor type, long value) throws IOException;
  FieldEncoder writeObject(FieldDescriptor type, Object value) throws IOException;
}
