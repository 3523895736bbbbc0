/*
 * Checks how tornado tracks are recorded into TornadoSurveySavedData. In the first test, two
 * nearby storms merge and each track keeps its side of the merge history. That history and the
 * point count survive a reload into a fresh saved-data instance. The second test ties recording to
 * the configured tick interval and shows that no points are added once surveys are disabled.
 */
package com.draberel.survey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import org.junit.jupiter.api.Test;

class TornadoTrackServiceTest {
    @Test
    void recordsMergingTornadoesAsTracksThatSurviveASaveAndReload() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 0 40 9 9");
        host.run("storm 12 40 9 9");
        host.run("tick 200");
        TornadoSurveySavedData before = TornadoSurveySavedData.get(host.level);
        assertEquals(java.util.List.of("merged with TOR-0002"), before.trackByDisplayId("TOR-0001").mergeHistory());
        int points = before.trackByDisplayId("TOR-0001").points().size();
        // The first line of the reload output mentions the tornado survey data by name.
        assertTrue(host.run("reload").get(0).contains("expandedweather2dynamics_tornado_surveys"));
        TornadoSurveySavedData after = TornadoSurveySavedData.get(host.level);
        // A new instance shows the data was read back rather than the same object being kept in
        // memory.
        assertNotSame(before, after);
        assertEquals(points, after.trackByDisplayId("TOR-0001").points().size());
        assertEquals(java.util.List.of("merged with TOR-0002"), after.trackByDisplayId("TOR-0001").mergeHistory());
        assertEquals(java.util.List.of("absorbed by TOR-0001"), after.trackByDisplayId("TOR-0002").mergeHistory());
    }

    @Test
    void recordsOnlyOnTheConfiguredIntervalAndNotWithSurveysOff() {
        HostLauncher host = HostLauncher.start();
        host.run("config surveys.trackRecordIntervalTicks 30");
        host.run("storm 40 40 9 9");
        // With an interval of 30, 29 ticks record nothing, the 30th tick adds the first point, and
        // 30 more ticks add the second.
        host.run("tick 29");
        assertTrue(TornadoSurveySavedData.get(host.level).tracks().isEmpty());
        host.run("tick 1");
        assertEquals(1, TornadoSurveySavedData.get(host.level).trackByDisplayId("TOR-0001").points().size());
        host.run("tick 30");
        assertEquals(2, TornadoSurveySavedData.get(host.level).trackByDisplayId("TOR-0001").points().size());
        host.run("config surveys.enabled false");
        host.run("tick 30");
        assertEquals(2, TornadoSurveySavedData.get(host.level).trackByDisplayId("TOR-0001").points().size());
    }
}
