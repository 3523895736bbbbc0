/*
 * Checks the forecast block's in-world plate through the launcher's frame lines. Using the block
 * draws a plate with storm icons and text, and a second use switches to a risk panel. With no
 * weather it shows idle icons, and removing the block clears both the drawing and
 * ClientForecastStore.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draberel.weather.ClientForecastStore;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

class ForecastIconRendererTest {
    /**
     * Prefix of every radar icon draw; tests append an icon name, or use it bare to match any
     * icon.
     */
    private static final String ICON = "[frame] level drew entity_translucent[weather2:textures/radar/radar_icon_";

    @Test
    void aUsedForecastBlockShowsItsPlateWithTheTornadoAndTheLow() {
        HostLauncher host = HostLauncher.start();
        // A 20-tick scan interval lets a scan fall inside the 20 ticks run before the block is
        // used, so the low is there to mark.
        host.run("config low_pressure.scanIntervalTicks 20");
        host.run("setblock 2 64 2 weather2:weather_forecast");
        host.run("storm 60 60 9 9");
        host.run("tick 20");
        host.run("useon 2 64 2");
        List<String> frame = host.run("tick 1");
        // The plate shows as debug quads; each storm icon is drawn as a single quad.
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("[frame] level drew debug_quads:")), frame.toString());
        assertTrue(frame.stream().anyMatch(line -> line.startsWith(ICON + "tornado.png]: 1 quads")), frame.toString());
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("[frame] level text \"Tornado 80 blocks SE\"")), frame.toString());
        // The low that the storm makes, marked on the plate.
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("[frame] level text \"L\" #FFFF3636")), frame.toString());
    }

    @Test
    void riskModeDrawsItsOwnPanelWithoutStormIcons() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 5 64 5 weather2:weather_forecast");
        host.run("storm 60 60 9 9");
        host.run("tick 20");
        host.run("useon 5 64 5");
        host.run("tick 1");
        // The second use on the same block switches from the plate to the risk panel.
        host.run("useon 5 64 5");
        List<String> risk = host.run("tick 1");
        // An exact match with the position included, so any shift of the panel fails here.
        assertTrue(risk.contains("[frame] level text \"SPC Risk HIGH\" #E8FFFFFF at 4.56,-0.43,4.64"), risk.toString());
        assertTrue(risk.stream().anyMatch(line -> line.startsWith("[frame] level text \"OUTBREAK SETUP\"")), risk.toString());
        assertFalse(risk.stream().anyMatch(line -> line.startsWith(ICON)), risk.toString());
    }

    @Test
    void anEmptyScanShowsIdleIconsAndARemovedBlockLeavesTheStore() {
        HostLauncher host = HostLauncher.start();
        // The add-on's statics outlive a world: a block of its own, so this use starts at the classic scan.
        host.run("setblock -3 64 3 weather2:weather_forecast");
        host.run("useon -3 64 3");
        List<String> frame = host.run("tick 1");
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("[frame] level text \"No weather returns\"")), frame.toString());
        for (String icon : List.of("rain", "rain2", "lightning", "wind")) {
            assertTrue(frame.stream().anyMatch(line -> line.startsWith(ICON + icon + ".png]: 1 quads")), icon + " in " + frame);
        }
        host.run("setblock -3 64 3 minecraft:air");
        frame = host.run("tick 1");
        // After removal, no icon or level text line may be drawn, and the store must be empty.
        assertFalse(frame.stream().anyMatch(line -> line.startsWith(ICON) || line.startsWith("[frame] level text")), frame.toString());
        assertTrue(ClientForecastStore.active().isEmpty());
    }
}
