/*
 * With snow devil spawn chance 1, no snow devil appears on the default ground within 40 ticks.
 * Once the biome and surface commands make the area snowy plains on snow blocks, 40 more ticks
 * bring one.
 */
package com.draberel.weather;

import static com.draberel.weather.EventLines.events;
import static com.draberel.weather.EventLines.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import org.junit.jupiter.api.Test;

class SnowDevilTest {
    @Test
    void snowDevilsNeedColdSnowyGround() {
        HostLauncher host = HostLauncher.start();
        run(host, "config storm_types.snowDevilSpawnChance 1", "tick 40");
        assertFalse(events(host).containsKey(StormSubtype.SNOW_DEVIL));
        run(host, "biome -300 -300 300 300 snowy_plains", "surface -300 -300 300 300 minecraft:snow_block", "tick 40");
        assertTrue(events(host).containsKey(StormSubtype.SNOW_DEVIL));
    }
}
