package com.obvetra.miniatlas;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-only override of chosen bool resources (the shipped values stay as they are): a test registers it with
 * {@code @Config(shadows = FlagsShadow.class)} and sets {@code FlagsShadow.set(R.bool.X, value)}.
 */
@Implements(Resources.class)
public class FlagsShadow extends ShadowResources {

    private static final Map<Integer, Boolean> FLAGS = new HashMap<>();
    /** Robolectric calls no @Resetter of a shadow given in @Config, so the flags are kept per test application. */
    private static Object owner;

    @RealObject
    private Resources realResources;

    public static void set(int id, boolean value) {
        if (owner != RuntimeEnvironment.getApplication()) {
            FLAGS.clear();
            owner = RuntimeEnvironment.getApplication();
        }
        FLAGS.put(id, value);
    }

    @Implementation
    protected boolean getBoolean(int id) {
        Boolean flag = owner == RuntimeEnvironment.application ? FLAGS.get(id) : null;
        return flag != null ? flag : reflector(ResourcesReflector.class, realResources).getBoolean(id);
    }

    @Resetter
    public static void reset() {
        FLAGS.clear();
        ShadowResources.reset();
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
