/*
 * Drives the daily outlook with Serene Seasons marked as loaded. In mid spring over an ocean area,
 * the profile carries the season label, the hurricane multiplier is 0 and no hurricane event
 * exists. After a switch to late summer and a jump to a new day, the refreshed outlook is day 1
 * with higher CAPE and an active hurricane. The output from those ticks includes a thunder weather
 * line.
 */
package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class SereneSeasonsOutlookTest {
    @Test
    void theSeasonShapesTheDailyOutlookAndOpensTheHurricaneWindow() {
        HostLauncher host = HostLauncher.start();
        // Serene Seasons must count as loaded before the compat class is first read (at the first tick).
        for (String line : List.of("loadmod sereneseasons", "season mid_spring", "config storm_types.hurricaneSpawnChance 1",
                "config storm_types.hurricanes true", "config daily_spc_outlook.spawnMultiplierScale 8",
                "biome -600 300 600 900 ocean", "surface -600 300 600 900 minecraft:water", "storm 0 600 1 3", "tick 40")) {
            host.run(line);
        }
        DailySpcOutlook spring = DailySpcOutlookService.current(host.level, BlockPos.ZERO);
        assertTrue(spring.profile().sereneSeasons());
        assertEquals("MID_SPRING", spring.profile().seasonLabel());
        // Exactly 0.0 in mid spring, so with chance 1 the only thing blocking the hurricane event
        // below is the season.
        assertEquals(0.0, spring.hurricaneSpawnMultiplier());
        assertTrue(AddonWeatherEventService.activeEvents(host.level).stream().noneMatch(e -> e.type() == StormSubtype.HURRICANE));
        // A new day refreshes the outlook: late summer is warmer and opens the hurricane window on day 1.
        host.run("season late_summer");
        // 30000 is past the first 24000-tick day (30000 / 24000 = 1), so the next ticks build a
        // new outlook with day() equal to 1.
        host.run("time 30000");
        List<String> out = host.run("tick 41");
        DailySpcOutlook summer = DailySpcOutlookService.current(host.level, BlockPos.ZERO);
        assertEquals(1L, summer.day());
        assertTrue(summer.profile().capeJkg() > spring.profile().capeJkg());
        assertTrue(AddonWeatherEventService.activeEvents(host.level).stream().anyMatch(e -> e.type() == StormSubtype.HURRICANE));
        // Only the output of the ticks after the day change is searched, so the thunder line must
        // come from the new day.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[weather] thunder")), out.toString());
    }
}
