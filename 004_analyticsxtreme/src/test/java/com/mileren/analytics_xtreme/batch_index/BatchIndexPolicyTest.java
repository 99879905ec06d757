/*
 * Tests BatchIndexPolicy's builder: it parses ISO-8601 durations and the ordered flag from text,
 * and it rejects bad period and granularity pairs and missing fields. It also tests how
 * BatchIndexUtils.calculateTimeSlice rounds an instant. builder() sets the column and both
 * durations, so each case changes only those or one more field.
 */
package com.mileren.analytics_xtreme.batch_index;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchIndexPolicyTest {

    private BatchIndexPolicy.Builder builder(String period, String granularity) {
        return new BatchIndexPolicy.Builder().columnName("symbol").period(period).granularity(granularity);
    }

    @Test
    void buildsPolicyWhosePeriodIsAMultipleOfGranularity() {
        // The text "TRUE" parses to true. When ordered is left unset, the built policy is not
        // ordered.
        BatchIndexPolicy policy = builder("PT1H", "PT15M").ordered("TRUE").build();

        assertEquals("symbol", policy.getColumnName());
        assertEquals(Duration.ofHours(1), policy.getPeriod());
        assertEquals(Duration.ofMinutes(15), policy.getGranularity());
        assertTrue(policy.isOrdered());
        assertFalse(builder("PT1H", "PT15M").build().isOrdered());
    }

    @Test
    void rejectsInvalidPolicies() {
        // PT1H is 60 minutes, and 7 does not divide 60 (60 / 7 leaves a remainder of 4), so the
        // build fails. PT15M divides it exactly four times and passes.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> builder("PT1H", "PT7M").build())
                .getMessage().contains("not divisible"));
        // PT30S divides PT1M evenly, yet the build is still refused because the granularity is
        // under one minute.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> builder("PT1M", "PT30S").build())
                .getMessage().contains("less then the 1 minute"));
        // A blank period counts as missing, and the message names the column because columnName is
        // already set.
        assertEquals("Builder 'symbol' is missing required field 'period'",
                assertThrows(IllegalArgumentException.class, () -> builder("", "PT15M").build()).getMessage());
        assertEquals("Builder is missing required field 'columnName'",
                assertThrows(IllegalArgumentException.class, () -> builder("PT1H", "PT15M").columnName(null).build()).getMessage());
    }

    @Test
    void timeSliceRoundsDownToItsStart() {
        // With 15-minute slices, 10:47:30 lies in the slice that starts at 10:45. An instant
        // already on a boundary, as in the next assertion, maps to itself.
        assertEquals(Instant.parse("2020-01-01T10:45:00Z"),
                BatchIndexUtils.calculateTimeSlice(Duration.ofMinutes(15), Instant.parse("2020-01-01T10:47:30Z")));
        assertEquals(Instant.parse("2020-01-01T10:45:00Z"),
                BatchIndexUtils.calculateTimeSlice(Duration.ofMinutes(15), Instant.parse("2020-01-01T10:45:00Z")));
    }
}
