/*
 * Drives a scripted host through text commands. Each test places a siren, spawns a storm, ticks,
 * and then checks the redstone signal, the logged sound lines or the stored block data. Together
 * they cover a close tornado, a distant one that only sets a watch, turning off the config sound,
 * and the full mode cycle.
 */
package com.draberel.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class WeatherAlertSirenBlockTest {
    /**
     * The same position the setblock commands use, so signal reads hit the siren itself.
     */
    private static final BlockPos SIREN = new BlockPos(3, 64, 3);

    @Test
    void powersUpAndSoundsFauxTonesForANearbyTornado() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 3 64 3 expandedweather2dynamics:weather_alert_siren");
        host.run("storm 60 60 9 9");
        List<String> out = host.run("tick 20");
        // A close tornado drives the siren to the full redstone strength of 15.
        assertEquals(15, host.level.getSignal(SIREN, Direction.NORTH));
        // Both tones are expected at the block's centre, with the exact volume and pitch shown.
        assertTrue(out.contains("[sound] minecraft:block.note_block.pling at 3.5,64.5,3.5 volume 1.00 pitch 0.55"), out.toString());
        assertTrue(out.contains("[sound] minecraft:block.note_block.bell at 3.5,64.5,3.5 volume 0.80 pitch 1.00"), out.toString());
    }

    @Test
    void aTornadoBeyondWarningRangeButWithinWatchRangeSetsAWatch() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 3 64 3 expandedweather2dynamics:weather_alert_siren");
        host.run("storm 1100 0 4 4");
        host.run("tick 20");
        String query = host.run("block 3 64 3").get(0);
        // Out at 1100 blocks the siren stays unpowered but still records a watch in its saved
        // data.
        assertTrue(query.contains(" power 0 ") && query.contains("AlertLevel:\"TORNADO_WATCH\""), query);
    }

    @Test
    void modesCycleAndMutedOrSoundOffSilenceIt() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 3 64 3 expandedweather2dynamics:weather_alert_siren");
        // With the sound turned off in the config, the warning must still power the siren while
        // producing no note block lines.
        host.run("config alerts.fauxSound false");
        host.run("storm 60 60 9 9");
        List<String> out = host.run("tick 20");
        assertEquals(15, host.level.getSignal(SIREN, Direction.NORTH));
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[sound] minecraft:block.note_block")), out.toString());
        // The cycle runs All Alerts, then Warnings Only, then Muted, then back to All Alerts.
        assertEquals("[actionbar] Dev: Siren mode: Warnings Only", host.run("useon 3 64 3").get(0));
        host.run("tick 20");
        // In Warnings Only a nearby tornado still gives full power.
        assertEquals(15, host.level.getSignal(SIREN, Direction.NORTH));
        assertEquals("[actionbar] Dev: Siren mode: Muted", host.run("useon 3 64 3").get(0));
        host.run("tick 20");
        // Muted drops the output to 0 even with the tornado still nearby.
        assertEquals(0, host.level.getSignal(SIREN, Direction.NORTH));
        assertEquals("[actionbar] Dev: Siren mode: All Alerts", host.run("useon 3 64 3").get(0));
    }
}
