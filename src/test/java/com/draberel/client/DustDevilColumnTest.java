/*
 * Spawns a dust devil and checks that its renderer fills the particle engine with a tall, narrow
 * column of pivoting particles around the spawn point. It then moves and turns the camera to see
 * when the entity is drawn and when it is culled.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import extendedrenderer.particle.entity.PivotingParticle;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

class DustDevilColumnTest {
    @Test
    void aSpawnedDustDevilsRendererBuildsItsParticleColumn() {
        HostLauncher host = HostLauncher.start();
        host.run("/ewd spawn dust_devil 40 12"); // at 0.5 63 18.5
        List<String> frame = host.run("tick 1");
        // Needs at least 100 particles added in that frame, since the count must have three or
        // more digits.
        assertTrue(frame.stream().anyMatch(line -> line.matches(
                "\\[frame] entity expandedweather2dynamics:dust_devil #\\d+ rendered by DustDevilRenderer; particle engine \\+\\d{3,}")), frame.toString());
        List<PivotingParticle> column = host.minecraft.particleEngine.getParticles().stream()
                .filter(PivotingParticle.class::isInstance).map(PivotingParticle.class::cast).toList();
        double low = column.stream().mapToDouble(PivotingParticle::getPosY).min().orElse(0.0D);
        double high = column.stream().mapToDouble(PivotingParticle::getPosY).max().orElse(0.0D);
        // The column's bottom is below y 66 and its span over 30 blocks, and the next check keeps
        // every particle within 4 blocks of the spawn's x and z.
        assertTrue(low < 66.0D && high - low > 30.0D, low + ".." + high);
        assertTrue(column.stream().allMatch(p -> Math.abs(p.getPosX() - 0.5D) < 4.0D && Math.abs(p.getPosZ() - 18.5D) < 4.0D));

        // It culls against the column: from further back, looking up at the column over the hitbox, it still renders.
        host.run("tp 0.5 64 -30");
        // Yaw 0 faces +z, toward the dust devil, and pitch -60 tilts the view steeply up.
        host.run("look 0 -60");
        assertTrue(host.run("tick 1").stream().anyMatch(line -> line.contains("rendered by DustDevilRenderer")));
        // Yaw 180 faces -z, away from the dust devil, so it must be culled.
        host.run("look 180 0");
        assertTrue(host.run("tick 1").stream().anyMatch(line -> line.matches("\\[frame] entity expandedweather2dynamics:dust_devil #\\d+ culled")));
    }
}
