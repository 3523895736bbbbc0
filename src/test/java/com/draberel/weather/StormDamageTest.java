/*
 * Runs tornadoes and thunderstorms in a fresh host world and checks the marks they leave: debarked
 * logs, dirt paths, coarse dirt, knocked-out blocks and sticks from planks. It also checks merges
 * noted in tornado survey tracks, earned advancements, and pushes from satellite tornadoes. Each
 * test sets wind and config by text commands, spawns storms with x and z coordinates, ticks, then
 * reads blocks back through count or reads printed lines. Tests aimed at one effect first switch
 * off the other paths that could make the same block.
 */
package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draberel.survey.TornadoSurveySavedData;

import host.HostLauncher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import weather2.ServerTickHandler;
import weather2.weathersystem.storm.StormObject;

class StormDamageTest {
    /**
     * Counts one block type in the inclusive box x0..x1 by z0..z1 over the fixed layers y 60 to
     * 71, which hold the layers 63 to 65 the tests build on. For example, the box -30..30 by
     * 2980..3040 scans 61 x 61 x 12 = 44652 positions.
     */
    private static int count(HostLauncher host, Block block, int x0, int z0, int x1, int z1) {
        int found = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = 60; y < 72; y++) {
                    if (host.level.getBlockState(new BlockPos(x, y, z)).is(block)) {
                        found++;
                    }
                }
            }
        }
        return found;
    }

    @Test
    void aViolentTornadoDebarksTreesAndMarksTheGround() {
        HostLauncher host = HostLauncher.start();
        host.run("wind 0 0.3");
        // A grove of single trunks (every other column) in the path.
        for (int x = -20; x <= 20; x += 2) {
            for (int z = 2990; z <= 3030; z += 2) {
                host.run("setblock " + x + " 64 " + z + " minecraft:oak_log");
                host.run("setblock " + x + " 65 " + z + " minecraft:oak_log");
            }
        }
        host.run("storm 0 3000 9 9");
        host.run("tick 120");
        // Stripped logs show debarking. The dirt-path box is wider than the grove because ground
        // marks can land outside it.
        assertTrue(count(host, Blocks.STRIPPED_OAK_LOG, -30, 2980, 30, 3040) > 0);
        assertTrue(count(host, Blocks.DIRT_PATH, -60, 2940, 60, 3060) > 0);
    }

    @Test
    void trunksTwoLogsThickNeedTheHeavyDebarkWind() {
        HostLauncher host = HostLauncher.start();
        host.run("wind 0 0.3");
        // At 500 mph the heavy threshold is out of this storm's reach, so the paired trunks must
        // stay unstripped while single trunks still strip.
        host.run("config damage.heavyTreeDebarkMph 500");
        // Single trunks west of the path, trunks two logs thick east of it.
        for (int z = 2990; z <= 3030; z += 2) {
            for (int x = -20; x <= -2; x += 2) {
                host.run("setblock " + x + " 64 " + z + " minecraft:oak_log");
            }
            // Steps of 3 with logs at x and x+1 leave one air block between pairs: 2-3, 5-6, and
            // so on up to 20-21, seven pairs per row.
            for (int x = 2; x <= 20; x += 3) {
                host.run("setblock " + x + " 64 " + z + " minecraft:oak_log");
                host.run("setblock " + (x + 1) + " 64 " + z + " minecraft:oak_log");
            }
        }
        host.run("storm 0 3000 9 9");
        host.run("tick 120");
        // The boxes split at x 0: -30..-1 holds only single trunks and 1..30 only the pairs.
        assertTrue(count(host, Blocks.STRIPPED_OAK_LOG, -30, 2980, -1, 3040) > 0);
        assertEquals(0, count(host, Blocks.STRIPPED_OAK_LOG, 1, 2980, 30, 3040));
    }

    @Test
    void tornadoesMergeWithTrackNotesAndThunderstormsMergeOnTheLevelTick() {
        HostLauncher host = HostLauncher.start();
        // Two tornadoes 12 apart and two thunderstorms 15 apart, the pairs 3000 apart, so each
        // storm can only merge within its own pair.
        host.run("storm 0 3000 7 9");
        host.run("storm 12 3000 7 9");
        host.run("storm 3000 3000 3 3");
        host.run("storm 3015 3000 3 3");
        host.run("tick 200");
        List<String> storms = host.run("storms");
        // Either tornado may end up absorbed, so both of the first two lines are accepted. Index 3
        // is the later thunderstorm, which must still be listed as a thunderstorm and be absorbed.
        assertTrue(storms.get(0).matches(".* absorbed by #\\d+") || storms.get(1).matches(".* absorbed by #\\d+"), storms.toString());
        assertTrue(storms.get(3).contains("| thunderstorm ") && storms.get(3).matches(".* absorbed by #\\d+"), storms.toString());
        // The tornado merge must also be written into a survey track's merge history in the
        // level's saved data.
        assertTrue(TornadoSurveySavedData.get(host.level).tracks().stream()
                .anyMatch(track -> track.mergeHistory().stream().anyMatch(note -> note.startsWith("absorbed by "))));
    }

    @Test
    void playersNearAStormEarnItsAdvancements() {
        HostLauncher host = HostLauncher.start();
        host.run("wind 0 0.3");
        // Chance 1 and a fixed 20-tick attempt interval make a multi-vortex episode start early in
        // the first 200 ticks.
        host.run("config multi_vortex.episodeChance 1");
        host.run("config multi_vortex.minAttemptIntervalTicks 20");
        host.run("config multi_vortex.maxAttemptIntervalTicks 20");
        host.run("storm 0 -60 8 9");
        // Copied into a mutable list so the output of the second phase can be added.
        List<String> out = new ArrayList<>(host.run("tick 200"));
        // Faster wind and scans: the add-on lifts storms a stage (Weather2's own slow growth may win the race for one).
        host.run("wind 0 1.2");
        host.run("config dynamics.environmentScanIntervalTicks 20");
        // Two fresh storms under the faster wind and scans give two chances at a
        // reintensification.
        host.run("storm 200 0 7 9");
        host.run("storm -200 0 7 9");
        out.addAll(host.run("tick 200"));
        // Each of the four advancements may come from either phase; only the combined output is
        // searched.
        for (String id : List.of("delayed_thunder", "multivortex", "cycloidal_marks", "reintensification")) {
            assertTrue(out.contains("[advancement] Dev expandedweather2dynamics:" + id), id + " " + out);
        }
    }

    @Test
    void subVorticesScourTheGroundToCoarseDirt() {
        HostLauncher host = HostLauncher.start();
        host.run("wind 0 0.3");
        // Other paths that change the ground are off: only the sub-vortices' circulation damage remains.
        host.run("config cycloidal_marks.enabled false");
        host.run("config damage.flyingBlockImpactDamage false");
        host.run("config multi_vortex.episodeChance 1");
        host.run("config multi_vortex.minAttemptIntervalTicks 20");
        host.run("config multi_vortex.maxAttemptIntervalTicks 20");
        host.run("storm 0 3000 9 9");
        // 22 ticks is just past the first 20-tick multi-vortex attempt, so the coarse dirt comes
        // from the earliest sub-vortices.
        host.run("tick 22");
        assertTrue(count(host, Blocks.COARSE_DIRT, -100, 2900, 100, 3100) > 0);
    }

    @Test
    void aSatelliteTornadoPushesEntitiesOnTheGroundAndDamagesBlocks() {
        HostLauncher host = HostLauncher.start();
        // Multi-vortex, cycloidal marks and debris impacts are off, so a dirt path near the
        // satellite can only come from the tornadoes' own circulation.
        host.run("config multi_vortex.enabled false");
        host.run("config cycloidal_marks.enabled false");
        host.run("config damage.flyingBlockImpactDamage false");
        // Satellites are rare (at most 8% of tornadoes, rolled on a storm's first tick): an outbreak far apart.
        StormObject parent = null;
        // Up to 5 batches of 20 tornadoes, 3000 apart along x, 100 in all. Each batch gets one
        // tick for its first-tick roll, and the loop stops at the first storm that has a
        // satellite.
        for (int batch = 0; parent == null && batch < 5; batch++) {
            for (int i = 0; i < 20; i++) {
                host.run("storm " + ((batch * 20 + i) * 3000) + " 3000 7 9");
            }
            host.run("tick 1");
            parent = ServerTickHandler.getWeatherManagerFor(host.level).getStormObjects().stream().map(o -> (StormObject) o)
                    .filter(s -> !DynamicStormController.stateFor(s).satelliteTornadoes().isEmpty()).findFirst().orElse(null);
        }
        // The boat is placed 3 blocks east of the first satellite's centre, at y 64.
        Vec3 center = DynamicStormController.satelliteCenter(parent, DynamicStormController.stateFor(parent).satelliteTornadoes().get(0), 64.0);
        Boat boat = new Boat(host.level, center.x + 3.0, 64.0, center.z);
        host.level.addFreshEntity(boat);
        host.run("tick 8");
        // The boat is added with no motion, so any horizontal speed above 0.01 after 8 ticks comes
        // from the satellite's push.
        assertTrue(boat.getDeltaMovement().horizontalDistance() > 0.01, boat.getDeltaMovement().toString());
        int x = (int) center.x, z = (int) center.z;
        // Dirt paths are looked for in a 41 by 41 box around the satellite centre.
        assertTrue(count(host, Blocks.DIRT_PATH, x - 20, z - 20, x + 20, z + 20) > 0);
    }

    @Test
    void flyingDebrisKnocksOutLooseBlocksBeyondTheFunnel() {
        HostLauncher host = HostLauncher.start();
        host.run("wind 0 0.3");
        host.run("surface -200 2800 200 3200 minecraft:sand");
        host.run("storm 0 3000 9 9");
        host.run("tick 4");
        // Weather2's own rip takes only top blocks under the young funnel (a few blocks across); impacts reach far beyond.
        int knockedOut = 0;
        for (int x = -100; x <= 100; x++) {
            for (int z = 2900; z <= 3100; z++) {
                // The sand surface filled the layer at y 63, so air there more than 30 blocks from
                // the spawn point 0, 3000 counts as knocked out.
                if (Math.hypot(x, z - 3000) > 30 && host.level.getBlockState(new BlockPos(x, 63, z)).isAir()) {
                    knockedOut++;
                }
            }
        }
        assertTrue(knockedOut > 0);
    }

    @Test
    void flyingDebrisCrushesAPlankDeckIntoSplinters() {
        HostLauncher host = HostLauncher.start();
        host.run("wind 0 0.3");
        host.run("surface -200 2800 200 3200 minecraft:oak_planks");
        host.run("storm 0 3000 9 9");
        List<String> out = host.run("tick 4");
        // Debris hitting planks drops exactly one stick, which the host prints as a dropped-entity
        // line.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[entity] dropped 1 minecraft:stick at ")), out.toString());
    }
}
