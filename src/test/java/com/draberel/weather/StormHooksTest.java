/*
 * Checks how the add-on hooks into Weather2 storms: where the funnel anchors at spawn, how natural
 * storms roll stages and aim, and whether add-on state survives reload and client sync. It also
 * covers the add-on's wind field moving entities, grab rules, smoothing of the base size, and the
 * rule that stops the funnel from ripping soil. Storms are read back either as the last entry in
 * the weather manager or through their printed line in the storms output, matched by id.
 */
package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import host.HostLauncher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;

class StormHooksTest {
    /**
     * The newest storm is last in the manager's list, so this returns the one the previous storm
     * command spawned. An empty list makes get(-1) throw.
     */
    private static StormObject last(HostLauncher host) {
        List<?> objects = ServerTickHandler.getWeatherManagerFor(host.level).getStormObjects();
        return (StormObject) objects.get(objects.size() - 1);
    }

    /**
     * The space after the id stops #1 from matching #12. orElseThrow fails the test when the storm
     * is not listed.
     */
    private static String line(HostLauncher host, long id) {
        return host.run("storms").stream().filter(l -> l.startsWith("[storm] #" + id + " ")).findFirst().orElseThrow();
    }

    @Test
    void funnelAnchorsOnTheGroundAndNaturalStormsRollWeightedAndAimAtNobody() {
        HostLauncher host = HostLauncher.start();
        // A seven-log trunk from y 64 to 70, topped by leaves at 71, stands right under the storm
        // spawned at 0.5, 3000.5.
        for (int y = 64; y <= 70; y++) {
            host.run("setblock 0 " + y + " 3000 minecraft:oak_log");
        }
        host.run("setblock 0 71 3000 minecraft:oak_leaves");
        // Weather2 alone would anchor the funnel on the canopy (72).
        assertTrue(host.run("storm 0.5 3000.5 7 9").get(0).contains(" ground 64 "));

        int tornadoCapable = 0;
        for (int i = 0; i < 20; i++) {
            // Twenty storms 2000 apart along x, spawned with one argument fewer than elsewhere, so
            // their peak stage comes from the natural roll.
            String spawned = host.run("storm " + (i * 2000) + " 6000 4").get(0);
            assertTrue(!spawned.contains(" aimed "), spawned);
            if (last(host).maxIntensityStage >= StormObject.STATE_STAGE1) {
                tornadoCapable++;
            }
        }
        // Weather2's own roll makes about 1 in 14 of these reach stage 1; the add-on's weights about half.
        assertTrue(tornadoCapable >= 6, "tornado-capable: " + tornadoCapable);
        // With the no-aim-on-spawn rule off, a spawned storm is aimed at a player again.
        host.run("config dynamics.noPlayerAimOnSpawn false");
        assertTrue(host.run("storm 0 9000 4").get(0).contains(" aimed "));
    }

    @Test
    void aStormKeepsItsAddonStateThroughSaveLoadAndSync() {
        HostLauncher host = HostLauncher.start();
        List<StormObject> clientStorms = new ArrayList<>();
        // Acts as a client: each update payload is loaded into a new StormObject through
        // nbtSyncFromServer, and these are collected so the last one can be checked.
        WeatherManagerServer.clientSync = (from, kind, data) -> {
            if (kind.equals("update")) {
                StormObject client = new StormObject(null);
                client.getNbtCache().setNewNBT(data);
                client.nbtSyncFromServer();
                clientStorms.add(client);
            }
        };
        // The finally block clears the static hook so later tests don't feed this listener.
        try {
            host.run("storm 0 200 7 9");
            StormObject storm = last(host);
            host.run("tick 40");
            String before = line(host, storm.ID);
            host.run("reload");
            String after = line(host, storm.ID);
            assertNotEquals(storm, last(host));
            // The text from " satellites " onward holds the add-on's state. It must read the same
            // after reload, even though reload built a new storm object.
            assertEquals(before.substring(before.indexOf(" satellites ")), after.substring(after.indexOf(" satellites ")));

            StormObject client = clientStorms.get(clientStorms.size() - 1);
            float syncedPath = DynamicStormController.stateFor(client).damagePathWidth();
            assertTrue(syncedPath > 24.0F, "client path " + syncedPath);
            // consume hands back the payload stored for this id; null would mean none arrived.
            CompoundTag payload = ClientStormStateStore.consume(storm.ID);
            assertNotNull(payload);
            assertTrue(payload.getFloat("DamagePathWidth") > 24.0F && payload.getFloat("LiveMaxWindMph") > 100.0F, payload.toString());
        } finally {
            WeatherManagerServer.clientSync = null;
        }
    }

    @Test
    void entitiesNearATornadoAreMovedByTheAddonsWindField() {
        double[] moved = new double[2];
        // Two identical runs, the second with the wind field off. The villager must move more than
        // 2 blocks in the first, and the two distances must differ by more than 1.
        for (int run = 0; run < 2; run++) {
            HostLauncher host = HostLauncher.start();
            host.run("wind 0 0.3");
            if (run == 1) {
                host.run("config windfield.enabled false");
            }
            host.run("summon minecraft:villager 4 64 40");
            // The villager is the only entity apart from the player.
            Entity villager = host.level.getAllEntities().stream().filter(e -> e != host.player).findFirst().orElseThrow();
            host.run("storm 0 40 7 9");
            host.run("tick 20");
            moved[run] = villager.position().distanceTo(new Vec3(4, 64, 40));
        }
        assertTrue(moved[0] > 2.0D && Math.abs(moved[0] - moved[1]) > 1.0D, moved[0] + " vs " + moved[1]);
    }

    @Test
    void tornadoGrabsFollowTheAddonsRulesAndItsBaseSizeIsSmoothed() {
        HostLauncher host = HostLauncher.start();
        host.run("wind 0 0.3");
        host.run("config damage.grabLivingEntities false");
        host.run("summon minecraft:villager 4 64 3000");
        host.run("summon minecraft:boat -4 64 3000");
        List<Entity> entities = host.level.getAllEntities().stream().filter(e -> e != host.player).toList();
        host.run("storm 0 3000 7 9");
        StormObject storm = last(host);
        int base = storm.tornadoHelper.getTornadoBaseSize();
        // Ten single ticks, each reading the base size from the printed line. Growth of at most 2
        // per tick is allowed, so a jump from 10 to 13 fails.
        for (int i = 0; i < 10; i++) {
            host.run("tick 1");
            int next = Integer.parseInt(line(host, storm.ID).replaceAll(".* base (\\d+) .*", "$1"));
            assertTrue(next - base <= 2, base + " -> " + next);
            base = next;
        }
        assertTrue(base > 10, "base " + base);
        host.run("tick 10");
        // With living grabs off, the villager stays exactly where it was summoned while the boat
        // is lifted above y 66.
        assertEquals(new Vec3(4, 64, 3000), entities.get(0).position());
        assertTrue(entities.get(1).position().y > 66.0D, entities.get(1).position().toString());
        // Weather2 would tear up the grass; the add-on never lets the funnel lift soil.
        assertTrue(line(host, storm.ID).contains(" ripped 0 "));
        // With the add-on's damage handling off, the funnel's own ripping comes back, so the
        // ripped count leaves 0 within 20 ticks.
        host.run("config damage.enabled false");
        host.run("tick 20");
        assertTrue(!line(host, storm.ID).contains(" ripped 0 "));
    }
}
