/*
 * Immutable descriptor of a named field that carries annotations keyed by their annotation type.
 * It is created bare through create, or through Builder, which gathers annotations and copies them
 * into an unmodifiable map at build time. Equality and hash code depend on both the name and that
 * map.
 */
package codec.field;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor
{
  public static final class Builder
  {
    private final String name;
    private Map          properties = null;

    Builder(String name)
    {
      this.name = name;
    }

    public FieldDescriptor build()
    {
      // The copy keeps later addAnnotation calls on the same builder from changing descriptors
      // already built; with no annotations the shared empty map is used.
      return new FieldDescriptor(name, properties == null
          ? Collections.EMPTY_MAP
          : Collections.unmodifiableMap(new HashMap(properties)));
    }

    public Builder addAnnotation(Annotation annotation)
    {
      if (properties == null)
      {
        properties = new HashMap();
      }
      // Keyed by annotationType, so a second annotation of the same type replaces the first.
      properties.put(annotation.annotationType(), annotation);
      return this;
    }
  }

  public static FieldDescriptor create(String name)
  {
    return new FieldDescriptor(name, Collections.EMPTY_MAP);
  }

  public static Builder builder(String name)
  {
    return new Builder(name);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof FieldDescriptor))
    {
      return false;
    }
    FieldDescriptor other = (FieldDescriptor) o;
    return name.equals(other.name) && properties.equals(other.properties);
  }

  @Override
  public int hashCode()
  {
    return name.hashCode() * 31 + properties.hashCode();
  }

  public String getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    return "FieldDescriptor{" +
        "name=" + name +
        ", properties=" + properties.values() +
        '}';
  }

  /**
   * Returns null when no annotation of that type was added.
   */
  public Annotation getAnnotation(Class type)
  {
    return (Annotation) properties.get(type);
  }

  private final String name;
  private final Map    properties;

  private FieldDescriptor(String name, Map properties)
  {
    this.name = name;
    this.properties = properties;
  }
}
