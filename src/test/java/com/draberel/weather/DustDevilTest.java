/*
 * Sets a fixed time with a certain dust devil spawn, then follows the event and its entity. The
 * entity must move, the event must sit at ground level, and rain must remove both the entity and
 * the event.
 */
package com.draberel.weather;

import static com.draberel.weather.EventLines.events;
import static com.draberel.weather.EventLines.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

class DustDevilTest {
    @Test
    void dustDevilFormsOnAfternoonGroundMovesAndEndsWithItsEntityInRain() {
        HostLauncher host = HostLauncher.start();
        // With the time set to 6000 and a spawn chance of 1, a devil forms within 240 ticks.
        List<String> out = run(host, "time 6000", "config storm_types.dustDevilSpawnChance 1", "tick 240");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity] spawned expandedweather2dynamics:dust_devil")), out.toString());
        AddonWeatherEvent devil = events(host).get(StormSubtype.DUST_DEVIL);
        DustDevilEntity entity = (DustDevilEntity) host.level.getAllEntities().stream().filter(e -> e instanceof DustDevilEntity).findFirst().orElseThrow();
        double x = entity.getX();
        double z = entity.getZ();
        host.run("tick 40");
        // More than half a block of horizontal travel over 40 ticks counts as moving.
        assertTrue(Math.hypot(entity.getX() - x, entity.getZ() - z) > 0.5, "the devil moves");
        // The event's y must be exactly 64, on the ground surface rather than inside it.
        assertEquals(64.0, devil.position().y, "it stands on the ground, not in it");
        // A single tick of rain removes the entity and clears every active event.
        out = run(host, "weather rain", "tick 1");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity] removed expandedweather2dynamics:dust_devil")), out.toString());
        assertTrue(AddonWeatherEventService.activeEvents(host.level).isEmpty());
    }
}
