/*
 * Checks that add-on logic drives Weather2 storms on each tick: satellite rolls, structure values,
 * promotion of an ocean storm to a cyclone, and movement. The helpers read the host's storm
 * listing or take the newest storm object. The movement test sets Weather2's wind one way and
 * expects the storm to follow WindSteeringManager's direction instead.
 */
package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;


import org.junit.jupiter.api.Test;

import weather2.ServerTickHandler;
import weather2.weathersystem.storm.StormObject;

class DynamicStormsTest {
    static List<String> storms(HostLauncher host) {
        return host.run("storms");
    }

    /**
     * Returns the listing line for that id. The space after the id keeps #1 from matching #10.
     */
    static String storm(HostLauncher host, long id) {
        return storms(host).stream().filter(line -> line.startsWith("[storm] #" + id + " ")).findFirst().orElseThrow();
    }

    /**
     * The newest storm is last in the manager's list, so calling this right after a storm command
     * returns that storm.
     */
    static StormObject last(HostLauncher host) {
        List<?> objects = ServerTickHandler.getWeatherManagerFor(host.level).getStormObjects();
        return (StormObject) objects.get(objects.size() - 1);
    }

    @Test
    void stormsTickTheirOwnStateSatellitesStructureSubtypesAndCyclones() {
        HostLauncher host = HostLauncher.start();
        // An outbreak of tornadic storms far apart: each rolls its own satellite chance on its first tick.
        for (int i = 0; i < 40; i++) {
            host.run("storm " + (i * 3000) + " 3000 7 9");
        }
        host.run("config storm_types.cyclones true");
        host.run("biome 500 500 700 700 ocean");
        host.run("storm 600 600 3 3");
        long cyclone = last(host).ID;
        host.run("tick 1");
        List<String> out = storms(host);
        assertTrue(out.stream().anyMatch(l -> l.contains("| tornado satellites 1 ")), out.toString());
        // Every tornado line must show a structure of 0.5 or 0.6.
        assertTrue(out.stream().filter(l -> l.contains("| tornado ")).allMatch(l -> l.contains("structure 0.5") || l.contains("structure 0.6")), out.toString());
        String promoted = out.stream().filter(l -> l.startsWith("[storm] #" + cyclone + " ")).findFirst().orElseThrow();
        // The storm placed over ocean is promoted to stage 4 with max 5 on water and is labelled a
        // cyclone.
        assertTrue(promoted.contains(" stage 4 max 5 water ") && promoted.contains("| cyclone "), promoted);
    }

    @Test
    void aCycloneKeepsTheMaximumRolledWhenItWasPromoted() {
        HostLauncher host = HostLauncher.start();
        host.run("config storm_types.cyclones true");
        host.run("biome 500 500 700 700 ocean");
        host.run("storm 600 600 3 3");
        StormObject cyclone = last(host);
        host.run("tick 1");
        // The maximum rolled at promotion is read after the first tick and must be unchanged after
        // 200 more.
        int rolledMax = cyclone.levelStormIntensityMax;
        host.run("tick 200");
        assertEquals(rolledMax, cyclone.levelStormIntensityMax, storm(host, cyclone.ID));
    }

    @Test
    void stormPathFollowsTheAddonsSteeringNotWeather2Wind() {
        HostLauncher host = HostLauncher.start();
        host.run("wind 90 0.5");
        host.run("storm 0 3000 5 5");
        StormObject storm = last(host);
        host.run("tick 60");
        // Movement is measured only over ticks 60 to 100, starting from this point.
        double startX = storm.pos.x, startZ = storm.pos.z;
        host.run("tick 40");
        // Heading is atan2 of -dx and dz in degrees, the same convention used for the steering
        // vector, so the two compare directly. For example, a pure move toward -x gives 90.
        double heading = Math.toDegrees(Math.atan2(-(storm.pos.x - startX), storm.pos.z - startZ));
        double steering = Math.toDegrees(Math.atan2(-WindSteeringManager.steeringDirection(storm).x, WindSteeringManager.steeringDirection(storm).z));
        assertTrue(Math.abs(heading - steering) < 15.0D, heading + " vs " + steering + " " + storm(host, storm.ID));
        // The heading must be more than 45 degrees away from 90, the direction given to Weather2's
        // wind.
        assertTrue(Math.abs(heading - 90.0D) > 45.0D, "moved with Weather2's own wind: " + heading);
    }
}
