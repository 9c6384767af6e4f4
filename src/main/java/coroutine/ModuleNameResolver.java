/*
 * Finds the name of the Java module that a continuation's class belongs to, through reflection so
 * the code also loads where java.lang.Module is absent. The three reflected methods are looked up
 * once, on first use, and kept in the static cache. If any lookup fails, the shared emptyCache is
 * stored instead and every later call returns null.
 */
package coroutine;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

final class ModuleNameResolver {
    private static MethodCache cache;
    public static final ModuleNameResolver INSTANCE = new ModuleNameResolver();
    private static final MethodCache emptyCache = new MethodCache(null, null, null);

    private static final class MethodCache {
        public final Method getDescriptorMethod;
        public final Method getModuleMethod;
        public final Method nameMethod;

        public MethodCache(Method method, Method method2, Method method3) {
            this.getModuleMethod = method;
            this.getDescriptorMethod = method2;
            this.nameMethod = method3;
        }
    }

    private ModuleNameResolver() {
    }

    private final MethodCache buildCache(BaseContinuation baseContinuation) {
        try {
            // Looks up Class.getModule, Module.getDescriptor and ModuleDescriptor.name, the last
            // two through the continuation's class loader; any exception selects emptyCache.
            MethodCache methodCache = new MethodCache(Class.class.getDeclaredMethod("getModule", new Class[0]), baseContinuation.getClass().getClassLoader().loadClass("java.lang.Module").getDeclaredMethod("getDescriptor", new Class[0]), baseContinuation.getClass().getClassLoader().loadClass("java.lang.module.ModuleDescriptor").getDeclaredMethod("name", new Class[0]));
            cache = methodCache;
            return methodCache;
        } catch (Exception unused) {
            cache = emptyCache;
            return emptyCache;
        }
    }

    public final String getModuleName(BaseContinuation baseContinuation) {
        try {
            Object obj;
            Intrinsics.checkNotNullParameter(baseContinuation, "continuation");
            MethodCache methodCache = cache;
            if (methodCache == null) {
                methodCache = buildCache(baseContinuation);
            }
            MethodCache methodCache2 = emptyCache;
            // Identity check against emptyCache: an earlier lookup failed, so no module name can
            // be found.
            if (methodCache == methodCache2) {
                return null;
            }
            Method method = methodCache.getModuleMethod;
            Object obj2 = null;
            Object invoke = method != null ? method.invoke(baseContinuation.getClass(), new Object[0]) : null;
            // Each step returns null as soon as a result is null; for example, a class in an
            // unnamed module has a null descriptor, so its name is null.
            if (invoke == null) {
                return null;
            }
            Method method2 = methodCache.getDescriptorMethod;
            if (method2 != null) {
                obj = method2.invoke(invoke, new Object[0]);
            } else {
                obj = null;
            }
            if (obj == null) {
                return null;
            }
            Method method3 = methodCache.nameMethod;
            if (method3 != null) {
                obj2 = method3.invoke(obj, new Object[0]);
            }
            // Only a String result is returned; any other value gives null.
            return obj2 instanceof String ? (String) obj2 : null;
        } catch (Throwable thrown) {
            // Reflection exceptions such as InvocationTargetException are rethrown as they are,
            // not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked reflection exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
