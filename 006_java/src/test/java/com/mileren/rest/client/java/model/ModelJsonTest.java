/*
 * Checks that Gson maps JSON onto SpaceInstance and ProcessingUnitSLA and back. Each test parses a
 * literal, checks getters, then compares the serialized object with the input as parsed JSON
 * trees, so key order and spacing do not matter.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModelJsonTest {

    private final Gson gson = new Gson();

    @Test
    void spaceInstanceWithSuspendInfoRoundTrips() {
        String json = "{\"id\":\"space~1_1\",\"mode\":\"primary\",\"partitionId\":1,\"backupId\":0,"
                + "\"hostId\":\"host1\",\"containerId\":\"gsc-1\",\"suspendInfo\":{\"suspendType\":\"NONE\"}}";
        SpaceInstance instance = gson.fromJson(json, SpaceInstance.class);

        assertEquals("primary", instance.getMode());
        assertEquals(1, instance.getPartitionId());
        assertEquals("NONE", instance.getSuspendInfo().getSuspendType());
        assertEquals(new SpaceInstance().id("space~1_1").mode("primary").partitionId(1).backupId(0).hostId("host1")
                .containerId("gsc-1").suspendInfo(new SuspendInfo().suspendType("NONE")), instance);
        // Gson leaves null fields out by default, so tree equality also shows that no unset field
        // is written.
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(gson.toJson(instance)));
    }

    @Test
    void processingUnitSlaWithZonesRoundTrips() {
        String json = "{\"requiresIsolation\":true,\"zones\":[\"z1\",\"z2\"],\"maxInstancesPerVM\":2}";
        ProcessingUnitSLA sla = gson.fromJson(json, ProcessingUnitSLA.class);

        assertEquals(List.of("z1", "z2"), sla.getZones());
        assertEquals(true, sla.isRequiresIsolation());
        // A key absent from the input stays null.
        assertEquals(null, sla.getPrimaryZones());
        // addZonesItem("z3") is overwritten by zones(List.of("z1", "z2")), so the output again
        // holds only z1 and z2.
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(gson.toJson(sla.addZonesItem("z3").zones(List.of("z1", "z2")))));
    }
}
