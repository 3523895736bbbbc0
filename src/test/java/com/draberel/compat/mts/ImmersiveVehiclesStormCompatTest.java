/*
 * Loads the vehicle mod and puts a car with an open or a closed top near a strong tornado. After
 * 10 ticks it checks what the storm did to the car, using both the launcher's [vehicle] lines and
 * the car's own fields: motion, position, tilt, damage, engine state and who is still seated.
 */
package com.draberel.compat.mts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import mcinterface1211.BuilderEntityExisting;
import minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics;
import minecrafttransportsimulator.entities.instances.PartEngine;
import minecrafttransportsimulator.entities.instances.PartSeat;

import org.junit.jupiter.api.Test;

class ImmersiveVehiclesStormCompatTest {
    /** A car 25 blocks from the core of a stage-5 tornado, after 10 ticks; open says whether its top is open. */
    private static EntityVehicleF_Physics carNearTornado(boolean open, List<String> out) {
        HostLauncher host = HostLauncher.start();
        host.run("loadmod mts");
        host.run("vehicle 0 64 55" + (open ? " open" : ""));
        host.run("storm 0 30 9 9");
        out.addAll(host.run("tick 10"));
        // The host entity wraps the mod's vehicle; its entity field is the physics vehicle whose
        // fields the asserts read.
        BuilderEntityExisting builder = (BuilderEntityExisting) host.level.getAllEntities().stream()
                .filter(BuilderEntityExisting.class::isInstance).findFirst().orElseThrow();
        return builder.entity;
    }

    @Test
    void tornadoDragsLiftsTiltsStressesAndStallsACarAndThrowsOutItsOpenTopRider() {
        // Collects the output of the 10 ticks, since the helper returns only the car.
        List<String> out = new java.util.ArrayList<>();
        EntityVehicleF_Physics car = carNearTornado(true, out);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[vehicle] Dev is thrown out of the seat of mts vehicle #\\d+")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[vehicle] mts vehicle #\\d+ engine stalled")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[vehicle] mts vehicle #\\d+ takes \\d\\.\\d\\d damage .*")), out.toString());
        assertTrue(Math.hypot(car.motion.x, car.motion.z) > 0.5D && car.motion.y > 0.0D, "motion " + car.motion.x + " " + car.motion.y + " " + car.motion.z);
        // Lifted above the y 64 it was placed at, and moved more than 2 blocks away from x 0, z
        // 55.
        assertTrue(car.position.y > 64.0D && Math.hypot(car.position.x, car.position.z - 55.0D) > 2.0D);
        assertTrue(car.orientation.angles.x != 0.0D && car.orientation.angles.z != 0.0D);
        assertTrue(car.damageAmount > 0.0D);
        // Part 1 is the engine and part 0 the seat, as the casts here and below assume.
        assertFalse(((PartEngine) car.allParts.get(1)).running);
    }

    @Test
    void aClosedTopKeepsItsRiderInTheSameTornado() {
        List<String> out = new java.util.ArrayList<>();
        EntityVehicleF_Physics car = carNearTornado(false, out);
        assertNotNull(((PartSeat) car.allParts.get(0)).rider);
        assertTrue(out.stream().noneMatch(l -> l.contains("thrown out")), out.toString());
        // Exactly one stall line: the rider stays seated, yet the engine still stalls, and only
        // once.
        assertEquals(1, out.stream().filter(l -> l.endsWith("engine stalled")).count(), out.toString());
    }
}
