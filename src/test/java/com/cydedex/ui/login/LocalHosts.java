package com.cydedex.ui.login;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.cydedex.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The setting that points a run at this machine: the program's default hosts (raw default_host,
 * which the e-mail login screen reloads before each sign-in) read as the cloud stand-in's hosts
 * table. Used as @Config(shadows = LocalHosts.class) with {@link #table} set by the test.
 */
@Implements(Resources.class)
public class LocalHosts extends ShadowResources {
    public static String table;

    @RealObject
    private Resources real;

    @Implementation
    protected InputStream openRawResource(int id) {
        if (id == R.raw.default_host && table != null) {
            return new ByteArrayInputStream(table.getBytes(StandardCharsets.UTF_8));
        }
        return reflector(Raw.class, real).openRawResource(id);
    }

    @ForType(Resources.class)
    interface Raw {
        @Direct
        InputStream openRawResource(int id);
    }
}
