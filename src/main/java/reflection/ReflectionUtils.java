package reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.fensatix.FensaTix;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReflectionUtils
{
    /**
     * Loads class.
     *
     * @param className name of class
     * @return loaded Class object or <code>null</code> if class was not loaded
     */
    @Nullable
    public static final Class<?> loadClass(@NotNull String className)
    {
        // When FensaTix marks this class as shielded, every method returns null without any
        // reflection, so null can mean "disabled" as well as "not found".
        if (FensaTix.isShielded(ReflectionUtils.class)) {
            return null;
        }

        try {
            // Class.forName also initializes the class. Errors from static initializers go to the
            // Throwable branch and are reported, while a missing class just yields null.
            return Class.forName(className);
        } catch (ClassNotFoundException cnfex) {
            //ignore
        } catch (Throwable t) {
            FensaTix.report(t, ReflectionUtils.class);
        }
        return null;
    }

    /**
     * Returns {@link Method} object of specified class.
     *
     * @param clazz      specified class
     * @param methodName name of method
     * @param paramTypes parameters types of method
     * @return {@link Method} object or <code>null</code> if method doesn't exist
     */
    @Nullable
    public static final Method findMethod(@NotNull Class<?> clazz, @NotNull String methodName, @NotNull Class<?>... paramTypes)
    {
        if (FensaTix.isShielded(ReflectionUtils.class)) {
            return null;
        }

        try {
            Method method = null;
            try {
                // getMethod sees only public methods, including inherited ones. Absent or
                // non-public methods give null.
                method = clazz.getMethod(methodName, paramTypes);
            } catch (NoSuchMethodException ex) {
                //ignore
            }
            return method;
        } catch (Throwable t) {
            FensaTix.report(t, ReflectionUtils.class);
        }
        return null;
    }

    /**
     * Invokes specified method.
     *
     * @param clazz  target clazz
     * @param method method to invoke
     * @return result of method invocation or <code>null</code> if
     * any exception occurs during the invocation or the result of
     * the invocation is <code>null</code>
     */
    @Nullable
    public static final Object invokeMethod(@NotNull Class<?> clazz, @NotNull Method method, @Nullable Object object, @NotNull Object... params)
    {
        if (FensaTix.isShielded(ReflectionUtils.class)) {
            return null;
        }

        try {
            Object o;

            if (object != null) {
                // If a non-null object is not an instance of clazz, the cast throws and the call
                // is reported and returns null. A null object is passed as-is, as for a static
                // method.
                o = clazz.cast(object);
            } else {
                o = object;
            }

            try {
                // Wrong argument types throw IllegalArgumentException, which is reported.
                // Exceptions from the invoked method itself are dropped, so a failed call looks
                // like a null result.
                return method.invoke(o, params);
            }
            catch (IllegalAccessException | InvocationTargetException iaex) {
                //ignore
            }
            return null;
        } catch (Throwable t) {
            FensaTix.report(t, ReflectionUtils.class);
        }
        return null;
    }
}
