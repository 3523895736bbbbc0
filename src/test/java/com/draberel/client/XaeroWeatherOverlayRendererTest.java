/*
 * Checks the tornado markers drawn through Xaero's minimap and world map. With both mods loaded, a
 * tornado gets an icon and a label on the HUD and on the map screen. Without them nothing is drawn
 * and the map refuses to open. Icons past the map's edge are dropped, and the minimap draws
 * nothing when its setting is off.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import net.neoforged.fml.ModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import xaero.common.XaeroMinimapSession;

class XaeroWeatherOverlayRendererTest {
    private static final String ICON = "weather2:textures/radar/radar_icon_tornado.png";

    /**
     * ModList and the current minimap session are shared statics, not per host, so each test ends
     * with both mods unloaded and the minimap setting back on; the third test turns that setting
     * off.
     */
    @AfterEach
    void unloadXaero() {
        List.of("xaerominimap", "xaeroworldmap").forEach(id -> ModList.get().setLoaded(id, false));
        XaeroMinimapSession.getCurrentSession().getModSettings().minimap = true;
    }

    @Test
    void aTornadoShowsOnTheMinimapAndOverTheWorldMap() {
        HostLauncher host = HostLauncher.start();
        host.run("loadmod xaerominimap");
        host.run("loadmod xaeroworldmap");
        host.run("storm 60 60 9 9");
        List<String> hud = host.run("tick 1");
        // The minimap's 72 px square in the top-right corner, 1024 blocks to its 28 px radius.
        assertTrue(hud.contains("[frame] hud blit " + ICON + " at 593,41 10x10"), hud.toString());
        // The label sits 12 px to the right of the 10 px icon, on the same row.
        assertTrue(hud.stream().anyMatch(line -> line.matches("\\[frame] hud text \"Stage 9/9 \\d+mph\" at 605,41 #FFFFFFFF")), hud.toString());
        host.run("worldmap");
        List<String> map = host.run("tick 1");
        // The map is centred on the player at one block per GUI pixel (zoom 3 at GUI scale 3).
        assertTrue(map.contains("[frame] screen GuiMap blit " + ICON + " at 374,234 12x12"), map.toString());
        // On the map, the 12 px icon gets its label 14 px to the right, and the label adds the
        // distance in miles and in blocks.
        assertTrue(map.stream().anyMatch(line -> line.matches("\\[frame] screen GuiMap text \"Stage 9/9 \\d+ mph / 0\\.\\d{3} mi / \\d+b\" at 388,234 #FFFFFFFF")), map.toString());
    }

    @Test
    void withoutXaeroNothingIsDrawnAndTheMapDoesNotOpen() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 60 60 9 9");
        assertFalse(host.run("tick 1").stream().anyMatch(line -> line.startsWith("[frame] hud")));
        // Exactly one output line: the launcher's error for opening the map without its mod.
        assertEquals(List.of("[error] IllegalStateException: Xaero's World Map is not loaded (loadmod xaeroworldmap)"), host.run("worldmap"));
        // The world map alone draws no minimap icons.
        host.run("loadmod xaeroworldmap");
        assertFalse(host.run("tick 1").stream().anyMatch(line -> line.startsWith("[frame] hud")));
    }

    @Test
    void theMapDropsOffScreenTornadoesAndTheMinimapFollowsItsSetting() {
        HostLauncher host = HostLauncher.start();
        host.run("loadmod xaerominimap");
        host.run("loadmod xaeroworldmap");
        host.run("storm 60 60 9 9");
        host.run("storm 500 0 9 9");
        // Both are within the 1024-block range of the minimap.
        List<String> hud = host.run("tick 1");
        assertTrue(hud.contains("[frame] hud blit " + ICON + " at 605,39 10x10"), hud.toString());
        // Each tornado in range gives one HUD blit, so two storms mean exactly two.
        assertEquals(2, hud.stream().filter(line -> line.startsWith("[frame] hud blit")).count(), hud.toString());
        // 500 blocks east lies beyond the map screen's edge at this zoom.
        host.run("worldmap");
        List<String> map = host.run("tick 1");
        assertEquals(1, map.stream().filter(line -> line.startsWith("[frame] screen GuiMap blit")).count(), map.toString());
        // With the map closed and the minimap setting off, no HUD drawing may remain.
        host.run("close");
        XaeroMinimapSession.getCurrentSession().getModSettings().minimap = false;
        assertFalse(host.run("tick 1").stream().anyMatch(line -> line.startsWith("[frame] hud")));
    }
}
