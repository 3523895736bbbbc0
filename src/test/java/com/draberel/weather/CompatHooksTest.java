/*
 * Loads Valkyrien Skies in the host and checks that tornado block damage skips the ship's box
 * unless damage.affectValkyrienShips is set to true.
 */
package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

class CompatHooksTest {
    /** Block changes a stage-5 tornado makes in 10 ticks over a ship of the blocks around its core. */
    private static List<String> changesUnderAShip(String... setup) {
        HostLauncher host = HostLauncher.start();
        host.run("loadmod valkyrienskies");
        for (String line : setup) {
            host.run(line);
        }
        host.run("ship -12 55 18 12 70 42");
        host.run("storm 0 30 9 9");
        host.tick(10);
        // Drops the summary lines that start with "[block] ...", so only real block changes reach
        // the coordinate parsing.
        return host.output().stream().filter(l -> l.startsWith("[block] ") && !l.startsWith("[block] ...")).toList();
    }

    private static boolean onShip(String blockLine) {
        // Reads x,y,z from the second space-separated token and tests the point against the same
        // box the ship command uses, with the bounds inclusive.
        String[] xyz = blockLine.split(" ")[1].split(",");
        int x = Integer.parseInt(xyz[0]), y = Integer.parseInt(xyz[1]), z = Integer.parseInt(xyz[2]);
        return x >= -12 && x <= 12 && y >= 55 && y <= 70 && z >= 18 && z <= 42;
    }

    @Test
    void blocksOnAValkyrienShipAreLeftAloneUnlessTheConfigAllowsIt() {
        List<String> kept = changesUnderAShip();
        // Damage outside the ship shows the storm really acted, so finding no on-ship changes
        // means the ship was skipped.
        assertTrue(kept.stream().anyMatch(l -> !onShip(l)), kept.toString());
        assertTrue(kept.stream().noneMatch(CompatHooksTest::onShip), kept.toString());
        List<String> allowed = changesUnderAShip("config damage.affectValkyrienShips true");
        assertTrue(allowed.stream().anyMatch(CompatHooksTest::onShip), allowed.toString());
    }
}
