/*
 * Loads the aircraft mod, then places one aircraft in the air and one on the ground near a strong
 * storm. After 6 ticks, the flying one must be pushed fast, turned and pitched negative, and the
 * grounded one must be lifted above y 66.
 */
package com.draberel.compat.immersiveaircraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import immersive_aircraft.entity.AircraftEntity;

import java.util.List;

import org.junit.jupiter.api.Test;

class ImmersiveAircraftStormCompatTest {
    @Test
    void aTornadoPushesAndKicksAFlyingAircraftAndPicksUpAGroundedOne() {
        HostLauncher host = HostLauncher.start();
        host.run("loadmod immersive_aircraft");
        host.run("aircraft 0 80 55");
        host.run("aircraft 0 64 31");
        host.run("storm 0 30 9 9");
        host.run("tick 6");
        List<AircraftEntity> aircraft = host.level.getAllEntities().stream()
                .filter(AircraftEntity.class::isInstance).map(AircraftEntity.class::cast).toList();
        // Relies on the entity list keeping spawn order: the first aircraft is the one placed at y
        // 80.
        AircraftEntity flying = aircraft.get(0);
        AircraftEntity grounded = aircraft.get(1);
        assertTrue(flying.getDeltaMovement().horizontalDistance() > 1.0D, flying.hostDescription());
        assertTrue(Math.abs(flying.getYRot()) > 2.0F && flying.getXRot() < 0.0F, flying.hostDescription());
        assertTrue(grounded.getY() > 66.0D, grounded.hostDescription());
    }
}
