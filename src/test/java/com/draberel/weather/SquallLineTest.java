/*
 * Three thunder cells over a water-surfaced desert area must not form a squall line while the
 * day's first outlook stands. After 60 more ticks the outlook is moderate and a squall-line event
 * exists as a line longer than 320 blocks. At least two helper storms must back it.
 */
package com.draberel.weather;

import static com.draberel.weather.EventLines.events;
import static com.draberel.weather.EventLines.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import weather2.ServerTickHandler;
import weather2.weathersystem.storm.StormObject;

class SquallLineTest {
    @Test
    void groupedThunderCellsUnderAModerateOutlookMakeASquallLineWithHelperCells() {
        HostLauncher host = HostLauncher.start();
        run(host, "weather thunder", "biome -400 -400 400 400 desert", "surface -400 -400 400 400 minecraft:water",
                "storm -150 100 1 3", "storm 0 110 1 3", "storm 150 100 1 3", "tick 200");
        assertFalse(events(host).containsKey(StormSubtype.SQUALL_LINE), "the day's first outlook saw no moving cells: no QLCS yet");
        host.run("tick 60");
        assertEquals(SpcRisk.MODERATE, DailySpcOutlookService.current(host.level, BlockPos.ZERO).risk());
        AddonWeatherEvent line = events(host).get(StormSubtype.SQUALL_LINE);
        assertTrue(line.isLine() && line.lineStart().distanceTo(line.lineEnd()) > 320.0);
        // Helper storms are told apart by AddonWeatherEventService, and only StormObject instances
        // are counted.
        assertTrue(ServerTickHandler.getWeatherManagerFor(host.level).getStormObjects().stream()
                .filter(o -> o instanceof StormObject s && AddonWeatherEventService.isSquallLineHelperStorm(s)).count() >= 2);
    }
}
