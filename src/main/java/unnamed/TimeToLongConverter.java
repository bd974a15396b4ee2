package unnamed;

/**
 * Converts a temporal value to a long, choosing the conversion by {@link #kind}.
 */
public final class TimeToLongConverter implements java.util.function.ToLongFunction {
    /**
     * Selects which conversion {@link #applyAsLong(Object)} performs.
     */
    public final int kind;

    /**
     * Constructor to set the conversion to perform.
     *
     * @param kind selects the source type and the unit of the result
     */
    public TimeToLongConverter(final int kind) {
        this.kind = kind;
    }

    @java.lang.Override
    public final long applyAsLong(final java.lang.Object source) {
        // The kind fixes the required source type: 0 and 1 take an Instant, 2 and 3 an
        // OffsetDateTime, 4 and every other value a ZonedDateTime. A source of any other type
        // throws ClassCastException.
        switch (kind) {
            default: {
                return ((java.time.ZonedDateTime) source).toEpochSecond();
            }
            case 4: {
                return ((java.time.ZonedDateTime) source).toInstant().toEpochMilli();
            }
            case 3: {
                return ((java.time.OffsetDateTime) source).toEpochSecond();
            }
            case 2: {
                return ((java.time.OffsetDateTime) source).toInstant().toEpochMilli();
            }
            case 1: {
                return ((java.time.Instant) source).getEpochSecond();
            }
            case 0: {
                // Milliseconds since the epoch; throws ArithmeticException if the count overflows
                // a long.
                return ((java.time.Instant) source).toEpochMilli();
            }
        }
    }
}
