/*
 * Uses Weather2's forecast block and checks the add-on's readouts: chat lines for the chosen mode,
 * a forecast_snapshot payload, and the display kept in ClientForecastStore. Plain uses alternate
 * between Classic Scan and SPC Risk Outlook, advancing at most once per tick. A sneaking use gives
 * recent tracks instead, and the client draws them as level text. The snapshot is resent only
 * while the player stays near the block.
 */
package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class ForecastReadoutTest {
    /**
     * Host line for a forecast display sent to a client. Repeats within one run show with a count
     * such as x2.
     */
    private static final String PAYLOAD = "[payload] clientbound expandedweather2dynamics:forecast_snapshot";

    @Test
    void usingWeather2sForecastBlockGivesTheReadoutAndTheClientDisplay() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 2 64 2 weather2:weather_forecast");
        host.run("storm 60 60 9 9");
        host.run("tick 20");
        List<String> out = host.run("useon 2 64 2");
        assertEquals("[chat] Dev: Weather Forecast - Classic Scan", out.get(0));
        // The storm is reported by distance, compass direction and stage.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[chat] Dev: Tornado: 80 blocks SE, Stage 9/9")), out.toString());
        host.run("tick 1");
        ClientForecastStore.Display display = ClientForecastStore.active().get(0);
        assertEquals(new BlockPos(2, 64, 2), display.origin());
        // Mode 0 is Classic Scan, the mode of the first use.
        assertEquals(0, display.mode());
        assertEquals("Tornado", display.storms().get(0).label());
    }

    @Test
    void repeatUsesAlternateReadoutsAndTheDisplayIsResentOnlyWhileNear() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 4 64 9 weather2:weather_forecast");
        // Statics of the first test's world remain: another block starts afresh.
        assertEquals("[chat] Dev: Weather Forecast - Classic Scan", host.run("useon 4 64 9").get(0));
        // A second use in the same tick keeps the mode.
        assertEquals("[chat] Dev: Weather Forecast - Classic Scan", host.run("useon 4 64 9").get(0));
        host.run("tick 1");
        // After a tick, the next use advances to SPC Risk Outlook, and the use after that wraps
        // back to Classic Scan.
        assertEquals("[chat] Dev: Weather Forecast - SPC Risk Outlook", host.run("useon 4 64 9").get(0));
        host.run("tick 1");
        assertEquals("[chat] Dev: Weather Forecast - Classic Scan", host.run("useon 4 64 9").get(0));
        // Over four ticks near the block, the display is sent twice.
        assertTrue(host.run("tick 4").contains(PAYLOAD + " x2"));
        host.run("tp 300 64 300");
        // At 300,64,300 the player is too far away, so no snapshot is sent.
        assertFalse(host.run("tick 4").contains(PAYLOAD));
        host.run("tp 4 64 12");
        // Back beside the block, sending resumes within one tick.
        assertTrue(host.run("tick 1").contains(PAYLOAD));
    }

    @Test
    void aSneakingUseGivesTheRecentTracksAndThePlateDrawsThem() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 6 64 6 weather2:weather_forecast");
        host.run("sneak on");
        List<String> none = host.run("useon 6 64 6");
        // Before any storm there is no track, so the reply is a single "none" line.
        assertEquals(List.of("[chat] Dev: Weather Forecast - Recent Tracks", "[chat] Dev: Recent tracks: none near this forecaster."), none.subList(0, 2));
        host.run("storm 60 60 9 9");
        host.run("tick 20");
        List<String> out = host.run("useon 6 64 6");
        assertEquals("[chat] Dev: Weather Forecast - Recent Tracks", out.get(0));
        assertTrue(out.get(1).matches("\\[chat] Dev: TOR-\\d+: Tornado, \\d+ blocks, max \\d+ mph, \\d+ blocks wide"), out.toString());
        List<String> frame = host.run("tick 1");
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("[frame] level text \"Recent Tracks\"")), frame.toString());
        assertTrue(frame.stream().anyMatch(line -> line.matches("\\[frame] level text \"TOR-\\d+ \\d+ blocks max \\d+ MPH\".*")), frame.toString());
        // The recent-tracks plate draws only text and no radar icons.
        assertFalse(frame.stream().anyMatch(line -> line.startsWith("[frame] level drew entity_translucent[weather2:textures/radar/radar_icon_")), frame.toString());
        host.run("sneak off");
        // With sneaking off, a use goes back to Classic Scan.
        assertEquals("[chat] Dev: Weather Forecast - Classic Scan", host.run("useon 6 64 6").get(0));
    }
}
