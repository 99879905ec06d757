/*
 * Tests how TimeProvider turns text into instants and back, with and without a pattern, and how it
 * formats a Duration. In these cases instants are read and written at UTC. A null pattern means
 * ISO local date-time with no offset, while yyyy-MM-dd parses to midnight and drops the time of
 * day when formatting. tryParse gives an empty Optional for text that does not fit the pattern
 * instead of throwing.
 */
package com.mileren.analytics_xtreme.internal;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TimeProviderTest {

    @Test
    void parsesAndFormatsIsoTimesWithoutPattern() {
        TimeProvider iso = TimeProvider.of(null);
        Instant instant = Instant.parse("2020-03-04T05:06:07Z");

        assertEquals(instant, iso.parse("2020-03-04T05:06:07"));
        assertEquals("2020-03-04T05:06:07", iso.format(instant));
        assertEquals(Optional.empty(), iso.tryParse("2020-03-04"));
    }

    @Test
    void parsesAndFormatsWithPattern() {
        TimeProvider daily = TimeProvider.of("yyyy-MM-dd");

        assertEquals(Instant.parse("2020-03-04T00:00:00Z"), daily.parse("2020-03-04"));
        assertEquals("2020-03-04", daily.format(Instant.parse("2020-03-04T05:06:07Z")));
        assertEquals(Optional.empty(), daily.tryParse("04/03/2020"));
        // Durations format as lowercased ISO-8601 text, and a null Duration formats as "N/A". The
        // cast is needed so that null selects the Duration overload.
        assertEquals("pt15m", TimeProvider.format(Duration.ofMinutes(15)));
        assertEquals("N/A", TimeProvider.format((Duration) null));
    }
}
