/*
 * Loads the tree mod and checks how a vortex acts on a felled tree. A violent tornado lifts and
 * flings it, starts breaking its leaves and knocks out at least one of the planks beside it. A
 * weak landspout only drags it, with no lift and no leaves broken.
 */
package com.draberel.compat.treephysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class TreePhysicsStormCompatTest {
    @Test
    void aViolentVortexFlingsAFallingTreeBreaksItsLeavesAndTheTreeCrushesAWall() {
        HostLauncher host = HostLauncher.start();
        host.run("loadmod treephysics");
        host.run("setblock -1 64 55 minecraft:oak_planks");
        host.run("setblock 1 64 55 minecraft:oak_planks");
        host.run("tree 0 66 55");
        host.run("storm 0 30 9 9");
        List<String> out = host.run("tick 8");
        assertTrue(out.contains("[tree] felled tree #1 starts breaking its leaves"), out.toString());
        // Violent band: lift and outward fling up to 1.85 blocks per tick.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[tree] felled tree #1 at .* pushed -?\\d\\.\\d+ 1\\.\\d+ -?\\d\\.\\d+, velocity now .*")), out.toString());
        // Either plank flanking the tree, at x -1 or at x 1, may be the one it crushes.
        assertTrue(host.level.getBlockState(new BlockPos(-1, 64, 55)).getBlock() != Blocks.OAK_PLANKS
                || host.level.getBlockState(new BlockPos(1, 64, 55)).getBlock() != Blocks.OAK_PLANKS);
    }

    @Test
    void aWeakVortexDragsATreeWithoutLiftOrLeafBreaking() {
        HostLauncher host = HostLauncher.start();
        host.run("loadmod treephysics");
        // The add-on's weather snapshots are static per dimension: five ticks drop the other test's tornado.
        host.run("tick 5");
        host.run("tree 0 64 20");
        host.run("/ewd spawn landspout 80 10");
        List<String> out = host.run("tick 6");
        List<String> pushes = out.stream().filter(l -> l.startsWith("[tree] felled tree #1 at")).toList();
        assertTrue(!pushes.isEmpty(), out.toString());
        // Every push of tree #1 must have a vertical part of exactly 0.000, as printed to three
        // places.
        pushes.forEach(l -> assertTrue(l.matches(".* pushed -?\\d\\.\\d+ 0\\.000 -?\\d\\.\\d+, .*"), l));
        // No output line may mention leaves at all.
        assertEquals(0, out.stream().filter(l -> l.contains("leaves")).count(), out.toString());
    }
}
