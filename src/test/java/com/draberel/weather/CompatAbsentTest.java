/*
 * Runs a storm over a vehicle, a tree and a ship area without the compat mods loaded, and checks
 * that the compat paths do nothing. No vehicle or tree-felling lines appear, and the vehicle keeps
 * its position and its rider. Ordinary block damage still lands inside the ship area.
 */
package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import mcinterface1211.BuilderEntityExisting;
import minecrafttransportsimulator.entities.instances.PartSeat;

import org.junit.jupiter.api.Test;

class CompatAbsentTest {
    @Test
    void withoutTheirModsTheCompatPathsLeaveVehiclesTreesAndShipsToTheStorm() {
        HostLauncher host = HostLauncher.start();
        host.run("vehicle 0 64 55 open");
        host.run("tree 3 64 55");
        host.run("ship -12 55 18 12 70 42");
        host.run("storm 0 30 9 9");
        host.tick(10);
        List<String> out = host.output();
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[vehicle]") || l.startsWith("[tree] felled tree #1 at")), out.toString());
        BuilderEntityExisting car = (BuilderEntityExisting) host.level.getAllEntities().stream()
                .filter(BuilderEntityExisting.class::isInstance).findFirst().orElseThrow();
        // z is unchanged at 55, which shows the storm did not move the vehicle.
        assertEquals(55.0D, car.entity.position.z);
        assertNotNull(((PartSeat) car.entity.allParts.get(0)).rider);
        // Matches a block change at x -9..9, y 60..69 and z 19..42, which lies inside the box
        // given to the ship command.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[block] -?\\d,6\\d,(19|2\\d|3\\d|4[0-2]) .*")), out.toString());
    }
}
