/*
 * Checks the add-on's runtime reactions through host output. A strong storm near the player brings
 * a tornado emergency chat line, an action bar message and note-block sounds, then a cooldown.
 * Alerts stay silent when faux sound is off, and a far player gets none. Placing a radar or
 * anemometer awards advancements, and villagers walk to a roofed spot only while the shelter AI is
 * on.
 */
package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import net.minecraft.world.entity.npc.Villager;

import org.junit.jupiter.api.Test;

class WeatherRuntimeEventsTest {
    /**
     * Only this fixed prefix is compared; the rest of the chat line is not checked.
     */
    private static final String CHAT = "[chat] Dev: [Expanded Weather Fictional In-Game Alert] TOR / Tornado Emergency: Tornado OBSERVED, ";

    @Test
    void aWarnedStormAlertsNearbyPlayersOnceAWhile() {
        HostLauncher host = HostLauncher.start();
        host.run("config damage.grabPlayers false");
        host.run("storm 60 60 9 9");
        List<String> out = host.run("tick 40");
        assertTrue(out.stream().anyMatch(line -> line.startsWith(CHAT)), out.toString());
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[actionbar] Dev: Tornado Emergency - ")), out.toString());
        // Both sounds play at the player's position, 0.5 64.0 0.5, and only to that player.
        assertTrue(out.contains("[sound] minecraft:block.note_block.pling at 0.5 64.0 0.5 (to Dev, volume 0.8, pitch 0.55)"), out.toString());
        assertTrue(out.contains("[sound] minecraft:block.note_block.bell at 0.5 64.0 0.5 (to Dev, volume 0.7, pitch 1.0)"), out.toString());
        // The cooldown (900 ticks) holds back the next scans.
        out = host.run("tick 80");
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[chat]") || line.startsWith("[sound] minecraft:block.note_block")), out.toString());
    }

    @Test
    void withoutFauxSoundAlertsAreSilentAndFarPlayersAreNotAlerted() {
        HostLauncher host = HostLauncher.start();
        host.run("config alerts.fauxSound false");
        host.run("storm 60 60 9 9");
        List<String> out = host.run("tick 40");
        assertTrue(out.stream().anyMatch(line -> line.startsWith(CHAT)), out.toString());
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[sound] minecraft:block.note_block")), out.toString());
        // After the teleport, the second storm spawns near the origin, about 3000 blocks from the
        // player on each axis.
        host.run("tp 3000 64 3000");
        host.run("storm 60 -60 9 9");
        out = host.run("tick 40");
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[chat]")), out.toString());
    }

    @Test
    void placingARadarOrAnemometerAwardsItsAdvancement() {
        HostLauncher host = HostLauncher.start();
        host.run("give expandedweather2dynamics:radar_block");
        assertTrue(host.run("useon 3 63 3").contains("[advancement] Dev expandedweather2dynamics:use_radar"));
        host.run("give expandedweather2dynamics:anemometer");
        assertTrue(host.run("useon 5 63 5").contains("[advancement] Dev expandedweather2dynamics:use_anemometer"));
    }

    @Test
    void villagersWalkToARoofedSpotWhileATornadoIsNear() {
        HostLauncher host = HostLauncher.start();
        // The stone at 3 67 6 roofs the spot 3.5 64 6.5, 3 blocks east of the first villager's
        // spawn.
        host.run("setblock 3 67 6 minecraft:stone");
        host.run("storm 250 0 9 9");
        host.run("summon minecraft:villager 0.5 64 6.5");
        host.run("tick 30");
        // The second villager is summoned after the shelter AI is switched off, so it must stay at
        // 0.5 64 9.5.
        host.run("config ai.villagerTornadoShelter false");
        host.run("summon minecraft:villager 0.5 64 9.5");
        host.run("tick 30");
        List<Villager> villagers = host.level.getAllEntities().stream().filter(Villager.class::isInstance).map(Villager.class::cast).toList();
        assertEquals("3.5 64.0 6.5", pos(villagers.get(0)));
        assertEquals("0.5 64.0 9.5", pos(villagers.get(1)));
    }

    private static String pos(Villager villager) {
        return villager.getX() + " " + villager.getY() + " " + villager.getZ();
    }
}
