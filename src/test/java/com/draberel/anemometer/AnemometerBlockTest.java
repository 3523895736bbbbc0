/*
 * Places anemometers at chosen distances from a storm centred at 5,5 and ticks the host. It then
 * checks the measured wind, the redstone output and whether the player earns the anemometer
 * advancement. The advancement needs both a player within eight blocks and a reading of at least
 * 95 mph.
 */
package com.draberel.anemometer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class AnemometerBlockTest {
    /**
     * Fifteen blocks east of the storm centre; the player is teleported three blocks from it.
     */
    private static final BlockPos NEAR = new BlockPos(20, 64, 5);
    private static final BlockPos CENTRE = new BlockPos(5, 64, 5);

    @Test
    void measuresTheStrongestWindAsPowerAndAwardsPlayersCloseBy() {
        HostLauncher host = HostLauncher.start();
        // Player grabbing is turned off so the storm cannot carry the player out of range.
        host.run("config damage.grabPlayers false");
        host.run("setblock 20 64 5 expandedweather2dynamics:anemometer");
        host.run("tp 20 64 8");
        host.run("storm 5 5 9 9");
        List<String> out = host.run("tick 10");
        AnemometerBlockEntity anemometer = (AnemometerBlockEntity) host.level.getBlockEntity(NEAR);
        // 95 mph is the reading the advancement requires.
        assertTrue(anemometer.getWindMph() >= 95.0, "wind " + anemometer.getWindMph());
        // For example, 110 mph gives 5.5, which Math.round takes to 6.
        assertEquals(Math.round(anemometer.getWindMph() / 20.0), host.level.getSignal(NEAR, Direction.NORTH));
        assertTrue(out.contains("[advancement] Dev expandedweather2dynamics:use_anemometer"), out.toString());
    }

    @Test
    void awardsNothingBeyondEightBlocksOrBelowNinetyFiveMph() {
        HostLauncher host = HostLauncher.start();
        host.run("config damage.grabPlayers false");
        // Under the storm's centre the wind rises from calm: below 95 mph, beside the player.
        host.run("setblock 5 64 5 expandedweather2dynamics:anemometer");
        // Forty blocks out, this anemometer reads a strong wind, but the player stands about forty
        // blocks away.
        host.run("setblock 45 64 5 expandedweather2dynamics:anemometer");
        host.run("tp 5 64 7");
        host.run("storm 5 5 9 9");
        List<String> out = host.run("tick 10");
        AnemometerBlockEntity centre = (AnemometerBlockEntity) host.level.getBlockEntity(CENTRE);
        AnemometerBlockEntity far = (AnemometerBlockEntity) host.level.getBlockEntity(new BlockPos(45, 64, 5));
        assertTrue(centre.getWindMph() > 0.0 && centre.getWindMph() < 95.0, "wind " + centre.getWindMph());
        assertTrue(far.getWindMph() >= 95.0, "wind " + far.getWindMph());
        // One anemometer is too weak and the other too far, so neither earns the advancement.
        assertFalse(out.toString().contains("use_anemometer"), out.toString());
    }
}
