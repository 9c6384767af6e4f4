package com.taltano.tasks;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stubs.ShadowGoogleSignIn;

/**
 * Resets, before every Robolectric test, the static state that Robolectric does not reset itself
 * and that one test would otherwise leave to the next in the same JVM: FileProvider's roots
 * (cached per authority, while each test has new app folders) and the stand-in's signed-in Google
 * account (Robolectric runs no @Resetter of a test's own shadows). Registered in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class StaticStateReset implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowGoogleSignIn.reset();
    }
}
