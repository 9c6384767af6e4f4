/*
 * Returns the Random held in its RandomStorage, checking through NullChecks that the stored object
 * is not null before casting it.
 */
package app.platform;

import runtime.NullChecks;

import java.util.Random;

public final class ThreadRandom extends PlatformBase {
    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getRandom() {
        Object obj = this.storage.get();
        NullChecks.checkNotNullValue(obj, "implStorage.get()");
        return (Random) obj;
    }
}
