/*
 * Checks that the weather data stream keeps one snapshot per Weather2 storm, keyed storm:<id>,
 * plus one per active add-on event, keyed with an addon: prefix.
 */
package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DataStreamTest {
    @Test
    void theDataStreamHoldsOneSnapshotPerStormAndEvent() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 0 60 3 3");
        host.run("/ewd spawn dust_devil 40 12");
        host.run("tick 40");
        List<String> keys = WeatherDataStreamService.snapshots(host.level).stream().map(WeatherPhysicalSnapshot::sourceKey).toList();
        long events = AddonWeatherEventService.activeEvents(host.level).size();
        // The single Weather2 storm plus every event gives the expected count.
        assertEquals(1 + events, keys.size(), keys.toString());
        assertTrue(keys.contains("storm:1"), keys.toString());
        assertTrue(keys.stream().filter(k -> k.startsWith("addon:")).count() == events, keys.toString());
    }
}
