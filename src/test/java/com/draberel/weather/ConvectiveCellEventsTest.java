/*
 * Forces every convective-cell spawn chance to 1 and checks which add-on events and entities the
 * storms produce. Landspouts, gustnadoes and waterspouts appear at once. A hurricane forms only
 * after the clock moves into its window, and then it forces thunder and marks a helper storm. The
 * second test switches the biome under a landspout so it swaps with a waterspout in each
 * direction.
 */
package com.draberel.weather;

import static com.draberel.weather.EventLines.events;
import static com.draberel.weather.EventLines.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

import weather2.ServerTickHandler;
import weather2.weathersystem.storm.StormObject;

class ConvectiveCellEventsTest {
    @Test
    void cellsGiveLandspoutsGustnadoesWaterspoutsAndInTheWindowAHurricaneThatForcesThunder() {
        HostLauncher host = HostLauncher.start();
        // The ocean biome and water surface cover the second storm at 0,600, which gives
        // waterspouts and a hurricane somewhere to form. The first storm at 0,-150 stays on land.
        List<String> out = run(host, "config storm_types.landspoutSpawnChance 1", "config storm_types.gustnadoSpawnChance 1",
                "config storm_types.waterspoutSpawnChance 1", "config storm_types.hurricaneSpawnChance 1", "config storm_types.hurricanes true",
                "config daily_spc_outlook.spawnMultiplierScale 8",
                "biome -600 300 600 900 ocean", "surface -600 300 600 900 minecraft:water", "storm 0 -150 1 3", "storm 0 600 1 3", "tick 40");
        for (String type : List.of("landspout", "gustnado", "waterspout")) {
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity] spawned expandedweather2dynamics:" + type)), type + " " + out);
        }
        assertFalse(events(host).containsKey(StormSubtype.HURRICANE), "day 0 is outside the hurricane window");
        // Setting the time moves the world into the hurricane window, and the following ticks let
        // a hurricane form.
        out = run(host, "time 1254000", "tick 41");
        assertTrue(events(host).containsKey(StormSubtype.HURRICANE));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[weather] thunder")), out.toString());
        // Storm object 1 is the ocean storm, and it now counts as the hurricane's helper.
        assertTrue(AddonWeatherEventService.isHurricaneHelperStorm((StormObject) ServerTickHandler.getWeatherManagerFor(host.level).getStormObjects().get(1)));
    }

    @Test
    void aLandspoutOverWaterTurnsIntoAWaterspoutAndBackOnLand() {
        HostLauncher host = HostLauncher.start();
        run(host, "/ewd spawn landspout 60 6");
        // Turning the ground to ocean makes the next tick swap the landspout entity for a
        // waterspout.
        List<String> out = run(host, "biome -200 -200 200 200 ocean", "tick 1");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity] removed expandedweather2dynamics:landspout")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity] spawned expandedweather2dynamics:waterspout")), out.toString());
        // Switching back to plains reverses the swap on the next tick.
        out = run(host, "biome -200 -200 200 200 plains", "tick 1");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity] removed expandedweather2dynamics:waterspout")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity] spawned expandedweather2dynamics:landspout")), out.toString());
    }
}
