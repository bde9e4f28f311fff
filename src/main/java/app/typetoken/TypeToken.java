/*
 * Captures a generic Java Type at runtime and fixes its canonical form, raw Class and hash at
 * construction. Subclassing with a type argument, e.g. new TypeToken<List<String>>(){}, lets the
 * protected constructor read List<String> from the generic superclass. get and fromType wrap a
 * given Class or Type directly. Equality compares the stored types with $Gson$Types.equals.
 */
package app.typetoken;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T>
{

    protected TypeToken()
    {
        type = getSuperclassTypeParameter(getClass());
        rawType = $Gson$Types.getRawType(type);
        hash = type.hashCode();
    }

    TypeToken(Type t)
    {
        type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(t));
        rawType = $Gson$Types.getRawType(type);
        hash = type.hashCode();
    }

    static Type getSuperclassTypeParameter(Class subclass)
    {
        Type superclass = subclass.getGenericSuperclass();
        // A subclass with no type argument reports a plain Class as its superclass and is
        // rejected.
        if (superclass instanceof Class)
            throw new RuntimeException("Missing type parameter.");
        else
            return $Gson$Types.canonicalize(((ParameterizedType)superclass).getActualTypeArguments()[0]);
    }

    public static TypeToken get(Class cls)
    {
        return new TypeToken(cls);
    }

    public static TypeToken fromType(Type t)
    {
        return new TypeToken(t);
    }

    public final Type getType()
    {
        return type;
    }

    public final boolean equals(Object obj)
    {
        return (obj instanceof TypeToken) && $Gson$Types.equals(type, ((TypeToken)obj).type);
    }

    public final int hashCode()
    {
        return hash;
    }

    public final String toString()
    {
        return $Gson$Types.typeToString(type);
    }

    public final Class getRawType()
    {
        return rawType;
    }

    final Type type;
    final Class rawType;
    final int hash;
}
