/*
 * Tests the checks in DataLifecyclePolicy's builder, and that an AnalyticsXtremeConfiguration
 * survives a Java serialization round trip. trade() returns a builder that is valid until a case
 * changes one field, and copy() writes an object to bytes and reads it back. The first test
 * expects exact messages for a blank and a null required field, and that an index policy without
 * an index space name is refused. The second test checks that the transient listener is dropped
 * while settings, defaults and nested objects come through.
 */
package com.mileren.analytics_xtreme;

import com.mileren.analytics_xtreme.batch_index.BatchIndexPolicy;
import com.mileren.analytics_xtreme.internal.LogBatchDataEndpoint;
import com.mileren.analytics_xtreme.jdbc.JdbcBatchDataSource;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataLifecyclePolicyTest {

    /**
     * Sets every required field so that each case can break exactly one. The connection string is
     * read back after the copy to show that the nested data source was serialized with its state.
     */
    private static DataLifecyclePolicy.Builder trade() {
        return new DataLifecyclePolicy.Builder().typeName("Trade").timeColumn("ts").speedPeriod("PT1H")
                .batchDataSource(new JdbcBatchDataSource.Builder().connectionString("jdbc:h2:mem:x").build());
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        // The unchecked cast returns the deserialized object typed as the argument; the stream
        // holds only the one object written above.
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    void builderRejectsMissingFields() {
        // A blank string counts as missing, just like null. The message names the type when
        // typeName is set, and leaves out the quoted name when typeName itself is the missing
        // field.
        assertEquals("Builder 'Trade' is missing required field 'speedPeriod'",
                assertThrows(IllegalArgumentException.class, () -> trade().speedPeriod("").build()).getMessage());
        assertEquals("Builder is missing required field 'typeName'",
                assertThrows(IllegalArgumentException.class, () -> trade().typeName(null).build()).getMessage());
        // The index policy is valid on its own, so the failure comes from the builder having no
        // batchIndexSpaceName; the test only matches that field name in the message.
        BatchIndexPolicy index = new BatchIndexPolicy("symbol", Duration.ofHours(1), Duration.ofMinutes(15), false);
        assertTrue(assertThrows(IllegalArgumentException.class, () -> trade().addBatchIndexPolicy(index).build())
                .getMessage().contains("batchIndexSpaceName"));
    }

    @Test
    void configurationCrossesRemotingWithoutItsListener() throws Exception {
        BatchIndexPolicy index = new BatchIndexPolicy("symbol", Duration.ofHours(1), Duration.ofMinutes(15), true);
        // coldStart and mutabilityPeriod are left unset, so the copy also shows how defaults
        // travel.
        AnalyticsXtremeConfiguration config = new AnalyticsXtremeConfiguration.Builder()
                .policies(List.of(trade().batchDataTarget(new LogBatchDataEndpoint()).batchIndexSpaceName("index")
                        .addBatchIndexPolicy(index).batchFeedSize(7).build()))
                .verbose(true).listener(report -> { }).build();

        AnalyticsXtremeConfiguration copied = copy(config);
        // The listener field is transient, so deserialization leaves it null even though one was
        // set.
        assertNull(copied.getListener());
        assertTrue(copied.isVerbose());
        DataLifecyclePolicy policy = copied.getPolicies().get("Trade");
        assertEquals(7, policy.getBatchFeedSize());
        // Never set on the builder, so this is the default value, which arrives after the copy as
        // the string "80%".
        assertEquals("80%", policy.getMutabilityPeriod());
        assertEquals("jdbc:h2:mem:x", ((JdbcBatchDataSource) policy.getBatchDataSource()).getConnectionString());
        assertEquals(Duration.ofMinutes(15), policy.getBatchIndexPolicies().get("symbol").getGranularity());
        assertTrue(policy.getBatchIndexPolicies().get("symbol").isOrdered());
        // The deserialized LogBatchDataEndpoint still answers a query, and here the result is
        // empty.
        assertTrue(((LogBatchDataEndpoint) policy.getBatchDataTarget()).query("SELECT * FROM Trade", "Trade").isEmpty());
    }
}
