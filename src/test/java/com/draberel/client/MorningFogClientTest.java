/*
 * Compares fog far distance and colour across a dry morning, the same morning with a water surface
 * laid from -12 to 12, and noon. Water pulls the fog in by more than 10 blocks and lowers green
 * and blue, and after 200 ticks at noon the far distance is back to exactly 192.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

class MorningFogClientTest {
    @Test
    void morningFogNearWaterIsTintedAndCloserAndGoneByNoon() {
        HostLauncher host = HostLauncher.start(); // morning, time 1000
        double dry = FrameLines.fogFar(host.run("tick 40"));
        host.run("surface -12 -12 12 12 minecraft:water");
        List<String> wet = host.run("tick 40");
        assertTrue(FrameLines.fogFar(wet) < dry - 10.0, FrameLines.fogFar(wet) + " vs " + dry);
        // Tinted toward 0.74 0.80 0.88 from vanilla's morning sky 0.75 0.85 1.00.
        double[] colour = FrameLines.fogColour(wet);
        assertTrue(colour[1] < 0.85 && colour[2] < 1.0, FrameLines.line(wet, "fog colour"));
        host.run("time 6000");
        List<String> noon = host.run("tick 200");
        assertEquals(192.0, FrameLines.fogFar(noon));
    }
}
