/*
 * Converts between instants and text in UTC, using either a caller's pattern or ISO date-time when
 * the pattern is null. Instances come only from of, and parse and format share one formatter.
 */
package com.mileren.analytics_xtreme.internal;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Optional;

public class TimeProvider {

    private final DateTimeFormatter formatter;

    public static TimeProvider of(String pattern) {
        return new TimeProvider(pattern);
    }

    private TimeProvider(String pattern) {
        // Missing hour, minute and second default to zero, so a date-only pattern such as
        // "yyyy-MM-dd" parses to midnight UTC.
        this.formatter = pattern != null ? new DateTimeFormatterBuilder().appendPattern(pattern)
                .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                .toFormatter() :
                DateTimeFormatter.ISO_DATE_TIME;
    }

    public Instant parse(String s) {
        return LocalDateTime.parse(s, formatter).toInstant(ZoneOffset.UTC);
    }

    public Optional<Instant> tryParse(String s) {
        // Only DateTimeParseException becomes an empty result; other exceptions still propagate.
        try {
            return Optional.of(parse(s));
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }

    public String format(Instant instant) {
        return LocalDateTime.ofInstant(instant, ZoneOffset.UTC).format(formatter);
    }

    public static String format(Duration duration) {
        // The ISO text is lowercased, so PT15M becomes "pt15m"; null gives "N/A".
        return duration != null ?  duration.toString().toLowerCase() : "N/A";
    }
}
