package coroutine;

import kotlin.coroutines.jvm.internal.DebugMetadata;

import java.lang.reflect.Field;

/**
 * Location of a suspended frame, read from the {@link DebugMetadata} that the compiler puts on
 * its class; null when the class has none.
 */
final class StackTraceHelper {
    private StackTraceHelper() {
    }

    static StackTraceElement getStackTraceElement(BaseContinuation continuation) {
        DebugMetadata metadata = continuation.getClass().getAnnotation(DebugMetadata.class);
        if (metadata == null) {
            return null;
        }
        int label = getLabel(continuation);
        int lineNumber = label < 0 ? -1 : metadata.l()[label];
        String moduleName = ModuleNameResolver.INSTANCE.getModuleName(continuation);
        String className = moduleName == null ? metadata.c() : moduleName + "/" + metadata.c();
        return new StackTraceElement(className, metadata.m(), metadata.f(), lineNumber);
    }

    /**
     * The suspension point the frame stopped at: its "label" field minus one, -1 when unknown.
     */
    private static int getLabel(BaseContinuation continuation) {
        try {
            Field field = continuation.getClass().getDeclaredField("label");
            field.setAccessible(true);
            Object value = field.get(continuation);
            return (value instanceof Integer ? (Integer) value : 0) - 1;
        } catch (Exception e) {
            return -1;
        }
    }
}
