/*
 * Spawns a storm, places the SPC risk block by using its item on a block, and after 20 ticks
 * checks that the block's data names a Damaging Wind hazard.
 */
package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SpcHazardTest {
    @Test
    void theSpcRiskBlockNamesTheHazardOfANearbyHailCore() {
        HostLauncher host = HostLauncher.start();
        for (String line : List.of("storm 0 60 3 3", "give expandedweather2dynamics:spc_risk_block", "useon 2 63 2", "tick 20")) {
            host.run(line);
        }
        // The item is used on the block at y 63, so the placed block is read one above, at y 64.
        assertTrue(host.run("block 2 64 2").get(0).contains("Hazard:\"Damaging Wind\""));
    }
}
