/*
 * Converts between Instant and a set of supported time types, using a pair of functions chosen by
 * the time class. of picks the pair: identity for Instant, epoch milliseconds for long and Long,
 * the from and toInstant methods for Timestamp and Date, and a Calendar builder for Calendar.
 * ofObject uses the runtime class of a value to turn it into an Instant.
 */
package com.mileren.analytics_xtreme.internal;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Function;

public class TimeAdapter<T extends Comparable> {
    private final Function<Instant, T> importFunction;
    private final Function<T, Instant> exportFunction;

    /**
     * Matching is on the exact class, but for Calendar, whose subclasses such as GregorianCalendar
     * are accepted too.
     */
    public static TimeAdapter<?> of(Class<?> timeClass) {
        if (timeClass.equals(Instant.class))
            return new TimeAdapter<Instant>(Function.identity(), Function.identity());
        // Going to epoch millis drops anything below a millisecond, so 1500 ms plus 999999 ns
        // becomes 1500.
        if (timeClass.equals(long.class) || timeClass.equals(Long.class))
            return new TimeAdapter<Long>(Instant::toEpochMilli, Instant::ofEpochMilli);
        if (timeClass.equals(Timestamp.class))
            return new TimeAdapter<Timestamp>(Timestamp::from, Timestamp::toInstant);
        if (timeClass.equals(Date.class))
            return new TimeAdapter<Date>(Date::from, Date::toInstant);
        // Builds the Calendar through Calendar.Builder with the default time zone and locale,
        // keeping millisecond precision.
        if (Calendar.class.isAssignableFrom(timeClass))
            return new TimeAdapter<Calendar>(i -> new Calendar.Builder().setInstant(i.toEpochMilli()).build(), Calendar::toInstant);
        // Any other class, such as LocalDateTime, ends up here.
        throw new IllegalStateException("Unsupported time class: " + timeClass.getName());
    }

    public static <T extends Comparable> Instant ofObject(T obj) {
        // obj must not be null, since getClass is called on it. A boxed long reports Long.class,
        // which matches the long branch.
        TimeAdapter<T> adapter = (TimeAdapter<T>) of(obj.getClass());
        return adapter.toInstant(obj);
    }

    public TimeAdapter(Function<Instant, T> importFunction, Function<T, Instant> exportFunction) {
        this.importFunction = importFunction;
        this.exportFunction = exportFunction;
    }

    public T fromInstant(Instant instant) {
        return importFunction.apply(instant);
    }

    public Instant toInstant(T time) {
        return exportFunction.apply(time);
    }
}
