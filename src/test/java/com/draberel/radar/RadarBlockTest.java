/*
 * Exercises the radar block and the portable radar through launcher commands. It checks three
 * outputs: the redstone signal, the advancement and chat lines the host echoes, and the snapshots
 * the client store keeps for each radar position. Each use of the block advances one mode, and the
 * range changes when the cycle wraps. Once the world panel is turned off, a use opens the menu and
 * sends a snapshot instead. The portable radar's menu stays open only while the item is held.
 */
package com.draberel.radar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class RadarBlockTest {
    private static final BlockPos RADAR = new BlockPos(3, 64, 3);

    @Test
    void scansATornadoIntoPowerAdvancementAndTheClientStore() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 3 64 3 expandedweather2dynamics:radar_block");
        host.run("storm 40 40 9 9");
        List<String> out = host.run("tick 20");
        // A tornado in range drives the signal read on the north side to its maximum of 15.
        assertEquals(15, host.level.getSignal(RADAR, Direction.NORTH));
        assertTrue(out.contains("[advancement] Dev expandedweather2dynamics:detect_tornado"), out.toString());
        List<RadarStormSnapshot> storms = ClientRadarStore.stormsFor(RADAR);
        assertEquals(1, storms.size());
        assertEquals("Tornado", storms.get(0).label());
        assertTrue(storms.get(0).hookEcho());
    }

    @Test
    void usesCycleModesAndStepTheRangeOnTheWrapOrOpenTheMenuWithoutTheWorldPanel() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 3 64 3 expandedweather2dynamics:radar_block");
        // Each use advances one mode. The third use wraps back to Reflectivity, and at that point
        // the range steps from 1024 to 2048 blocks.
        assertEquals(List.of("[actionbar] Dev: Radar mode: Velocity | range 1024 blocks"), host.run("useon 3 64 3").subList(0, 1));
        assertEquals("[actionbar] Dev: Radar mode: SPC Risk | range 1024 blocks", host.run("useon 3 64 3").get(0));
        assertEquals("[actionbar] Dev: Radar mode: Reflectivity | range 2048 blocks", host.run("useon 3 64 3").get(0));
        // With the world panel off, a use opens the menu instead of cycling modes, so the mode
        // stays Reflectivity as checked below.
        host.run("config radar.worldPanel false");
        List<String> out = host.run("useon 3 64 3");
        assertTrue(out.contains("[screen] Dev opened expandedweather2dynamics:radar_menu \"Weather Radar\" (container 1)"), out.toString());
        assertTrue(out.contains("[payload] clientbound expandedweather2dynamics:radar_snapshot"), out.toString());
        assertEquals("Reflectivity", ((RadarBlockEntity) host.level.getBlockEntity(RADAR)).getModeLabel());
    }

    @Test
    void portableRadarSendsASnapshotAndOpensAMenuThatLastsWhileHeld() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 40 40 9 9");
        host.run("give expandedweather2dynamics:portable_radar");
        List<String> out = host.run("use");
        assertTrue(out.contains("[screen] Dev opened expandedweather2dynamics:radar_menu \"Portable Radar\" (container 1)"), out.toString());
        // The snapshot reaches the client store one tick after the use, stored under position
        // 0,64,0.
        host.run("tick 1");
        assertEquals("Tornado", ClientRadarStore.stormsFor(new BlockPos(0, 64, 0)).get(0).label());
        assertTrue(host.player.containerMenu instanceof RadarMenu);
        // Emptying the main hand makes the next tick close the menu, which leaves no open
        // container.
        host.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(host.run("tick 1").contains("[screen] Dev closed container 1"));
        assertNull(host.player.containerMenu);
    }
}
