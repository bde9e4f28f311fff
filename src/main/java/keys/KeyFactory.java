package keys;

import H0.c_2;
import H0.r_2;

import android.content.Context;

public abstract class KeyFactory {

    public static c_2 keyOf(String first, String second) {
        return c_2.final_(NamedKey.of(first, second), NamedKey.class);
    }

    /**
     * Unlike keyOf, the second part comes from extractor applied to what the container yields for
     * Context.class.
     */
    public static c_2 keyFor(final String first, final KeyExtractor extractor) {
        return c_2.super_(NamedKey.class).new_(r_2.class_(Context.class))
                .else_(container -> NamedKey.of(first, extractor.extract(container.for_(Context.class))))
                .case_();
    }

    public interface KeyExtractor {
        String extract(Object arg);
    }

}
