/*
 * Checks that thunder lags a bolt by its distance. With the lightning odds forced, the first tick
 * strikes, and the bolt's spawn line gives its position. The impact sound must play there at once
 * while the thunder comes later, or at once with immersive thunder turned off.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import weather2.config.ConfigStorm;

class DelayedThunderTest {
    /**
     * Captures the bolt's x, y and z as text, so later matches can look for sounds at exactly that
     * position string.
     */
    private static final Pattern BOLT = Pattern.compile("\\[entity] spawned weather2:lightning_bolt #\\d+ at (\\S+),(\\S+),(\\S+)");

    @Test
    void aBoltsThunderIsDelayedByItsDistance() {
        ConfigStorm.Storm_LightningOddsTo1 = 3; // a stage-3 storm strikes every tick
        HostLauncher host = HostLauncher.start();
        host.run("storm 320 0 3 3");
        List<String> strike = host.run("tick 1");
        Matcher bolt = strike.stream().map(BOLT::matcher).filter(Matcher::matches).findFirst().orElseThrow(() -> new AssertionError(strike.toString()));
        String at = bolt.group(1) + "," + bolt.group(2) + "," + bolt.group(3);
        assertTrue(strike.stream().anyMatch(l -> l.startsWith("[sound] minecraft:entity.lightning_bolt.impact at " + at)), "the impact at once");
        assertTrue(strike.stream().noneMatch(l -> l.startsWith("[sound] minecraft:entity.lightning_bolt.thunder at " + at)), "not at the strike");
        // Horizontal distance only, measured from 0.5, 0.5; the y group is not used.
        double distance = Math.hypot(Double.parseDouble(bolt.group(1)) - 0.5, Double.parseDouble(bolt.group(3)) - 0.5);
        // Blocks are taken as metres, turned into miles, at five seconds a mile and 20 ticks a
        // second: a bolt 320 blocks away gives 320 / 1609.344 × 100 ≈ 19.9, so 20 ticks.
        int expected = (int) Math.round(distance / 1609.344 * 5.0 * 20.0);
        int ticks = 0;
        // Gives up after 60 quiet ticks; the tick that plays the thunder is not counted, hence
        // ticks + 1 below, allowed one tick either way.
        while (ticks < 60 && host.run("tick 1").stream().noneMatch(l -> l.startsWith("[sound] minecraft:entity.lightning_bolt.thunder at " + at))) {
            ticks++;
        }
        assertEquals(expected, ticks + 1, 1, "thunder " + (ticks + 1) + " ticks after the strike at " + distance + " blocks");
    }

    @Test
    void withoutImmersiveThunderTheBoltsThunderPlaysAtOnce() {
        ConfigStorm.Storm_LightningOddsTo1 = 3;
        HostLauncher host = HostLauncher.start();
        host.run("config thunder.immersiveThunder false");
        host.run("storm 320 0 3 3");
        List<String> strike = host.run("tick 1");
        Matcher bolt = strike.stream().map(BOLT::matcher).filter(Matcher::matches).findFirst().orElseThrow();
        assertTrue(strike.stream().anyMatch(l -> l.startsWith("[sound] minecraft:entity.lightning_bolt.thunder at " + bolt.group(1) + "," + bolt.group(2) + "," + bolt.group(3) + " volume 10000.00")), strike.toString());
    }
}
