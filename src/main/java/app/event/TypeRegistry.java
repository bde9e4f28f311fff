/*
 * Pairs a class with a MapWriter and returns a registry, so calls can chain.
 */
package app.event;

import codec.field.MapWriter;

public interface TypeRegistry {
    public TypeRegistry register(Class type, MapWriter serializer);
}
