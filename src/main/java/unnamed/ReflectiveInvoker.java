/*
 * Looks up the JVM uptime getter by reflection and keeps its receiver and Method so that a caller
 * can invoke it later. The constructor throws rather than leave half-filled fields.
 */
package unnamed;

/**
 * A method and the object it is called on, found by reflection. Kind 1 (the only one used): the
 * JVM's RuntimeMXBean.getUptime. Throws UnsupportedOperationException where that is missing
 * (Android has no java.lang.management).
 */
public final class ReflectiveInvoker {
    public Object target;
    public Object method;

    public ReflectiveInvoker(int kind) {
        try {
            target = Class.forName("java.lang.management.ManagementFactory").getMethod("getRuntimeMXBean").invoke(null);
            method = Class.forName("java.lang.management.RuntimeMXBean").getMethod("getUptime");
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new UnsupportedOperationException("Implementation not available in this environment", e);
        }
        if (target == null) throw new UnsupportedOperationException("getRuntimeMXBean() returned null");
    }
}
