/*
 * Keeps one Platform, chosen by PlatformDefaults.CURRENT when the class loads, behind getPlatform.
 * DEFAULT is a serializable Platform whose getVersion forwards to that chosen instance.
 */
package app.platform;

import defaults.PlatformDefaults;
import runtime.ConstructorMarker;

import java.io.Serializable;

public abstract class Platform {
    /**
     * Static fields initialize in order, so DEFAULT is built before instance, but building it
     * reads nothing from instance.
     */
    public static final DefaultPlatform DEFAULT = new DefaultPlatform(null);
    private static final Platform instance = PlatformDefaults.CURRENT.defaultPlatform();

    public static final class DefaultPlatform extends Platform implements Serializable {
        private DefaultPlatform() {
            super();
        }

        public DefaultPlatform(ConstructorMarker marker) {
            this();
        }

        @Override
        public int getVersion() {
            return Platform.getPlatform().getVersion();
        }
    }

    public abstract int getVersion();

    public static final Platform getPlatform() {
        return instance;
    }
}
