package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class FloodingTest {
    @Test
    void aHailCoreFloodsTheGroundUnderItOneBlockDeep() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 0 -150 3 3");
        List<String> out = host.run("tick 20");
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[block] -?\\d+,64,-?\\d+ minecraft:air -> minecraft:water")), out.toString());
        // Water lands on the grass at Y 64, never in the ground or on top of other flood water.
        assertTrue(host.level.getBlockState(new BlockPos(0, 63, -150)).is(Blocks.GRASS_BLOCK));
        out = host.run("tick 200");
        assertTrue(out.stream().noneMatch(l -> l.matches("\\[block] -?\\d+,(63|65),-?\\d+ .*water")), out.toString());
    }
}
