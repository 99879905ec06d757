/*
 * Stateless helpers: one rounds an instant down to the start of its time slice, and the other
 * finds a document property by name regardless of letter case.
 */
package com.mileren.analytics_xtreme.batch_index;

import com.mileren.document.SpaceDocument;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchIndexUtils {
    public static Logger logger = LoggerFactory.getLogger("com.mileren.analytics_xtreme.batch_index");

    public static Instant calculateTimeSlice(Duration sliceDuration, Instant original) {
        // rounds down to the start of the slice, counted in whole minutes from the epoch
        long originalInMinutes = Duration.between(Instant.EPOCH, original).toMinutes();
        long sliceInMinutes = sliceDuration.toMinutes();
        // The slice must be at least one whole minute, or this divides by zero. Example: minute 47
        // with a 15-minute slice gives slice 3, so the result is minute 45.
        long sliceNum = originalInMinutes / sliceInMinutes;
        return Instant.EPOCH.plus(sliceNum * sliceInMinutes, ChronoUnit.MINUTES);
    }

    public static Object getPropertyIgnoreCase(SpaceDocument document, String column) {
        Object property = null;
        // Every entry is scanned, so if several keys match, the value of the last one in iteration
        // order wins; no match gives null.
        for (Map.Entry<String, Object> propertyEntry : document.getProperties().entrySet()) {
            if (propertyEntry.getKey().equalsIgnoreCase(column)) {
                property = propertyEntry.getValue();
            }
        }
        return property;
    }
}
