/*
 * Exposes an uptime reading obtained through a method resolved by reflection. The static
 * initializer builds the single INSTANCE and leaves its provider null when building the
 * ReflectiveInvoker throws UnsupportedOperationException. getUptime returns -1 when there is no
 * provider or the reflective invoke fails.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Uptime {
    public ReflectiveInvoker provider;

    static {
        Uptime uptime = new Uptime();
        try {
            uptime.provider = new ReflectiveInvoker(1);
        } catch (UnsupportedOperationException e) {
            System.err.printf("Defaulting Uptime to NOIMPL due to (%s) %s%n",
                    e.getClass().getName(), e.getMessage());
            uptime.provider = null;
        }
        INSTANCE = uptime;
    }

    public static final Uptime INSTANCE;

    public static long getUptime() {
        long result = -1;
        Uptime uptime = INSTANCE;
        if (uptime != null && uptime.provider != null) {
            ReflectiveInvoker provider = uptime.provider;
            try {
                // A null argument array invokes the method with no arguments, and the returned
                // object is cast to Long and unboxed.
                result = (Long) ((Method) provider.method).invoke(provider.target, (Object[]) null);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // the reflective call failed; report -1
            }
        }
        return result;
    }
}
