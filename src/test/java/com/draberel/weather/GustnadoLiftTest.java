/*
 * Spawns a gustnado and, over twenty single ticks, groups the falling blocks whose time is still 0
 * (those lifted this tick) by block position. No position may hold more than one, so the gustnado
 * never lifts the same block twice at once.
 */
package com.draberel.weather;

import static com.draberel.weather.EventLines.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.FallingBlockEntity;

import org.junit.jupiter.api.Test;

class GustnadoLiftTest {
    @Test
    void aGustnadoLiftsEachBlockOnce() {
        HostLauncher host = HostLauncher.start();
        host.run("/ewd spawn gustnado 110 5");
        for (int tick = 0; tick < 20; tick++) {
            host.tick(1);
            // Each pass counts only blocks from the tick just run, so a repeat lift in any one
            // tick shows up as a count of 2 at that position.
            Map<BlockPos, Long> lifted = host.level.getAllEntities().stream()
                    .filter(e -> e instanceof FallingBlockEntity f && f.time == 0)
                    .collect(Collectors.groupingBy(e -> e.blockPosition(), Collectors.counting()));
            assertTrue(lifted.values().stream().allMatch(n -> n == 1), "tick " + tick + ": " + lifted);
        }
    }
}
