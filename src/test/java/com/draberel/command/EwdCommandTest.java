/*
 * Runs the /ewd command as a player. A dust devil spawn reports its place, wind and width in chat
 * and adds one entity. Help, an unknown type, a disabled type, an out-of-range number and a player
 * without permission each get their own answer and spawn nothing.
 */
package com.draberel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draberel.weather.DustDevilEntity;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

class EwdCommandTest {
    @Test
    void spawnsADustDevilAheadOfThePlayer() {
        HostLauncher host = HostLauncher.start();
        List<String> out = host.run("/ewd spawn dust_devil 40 12");
        assertTrue(out.stream().anyMatch(line -> line.matches(
                "\\[chat] Dev: Spawned Dust Devil #\\d+ at 0 6\\d 18 \\| wind 40 mph \\| 24 block width")), out.toString());
        // The chat line shows the wind of 40 as given and the second argument, 12, as a 24 block
        // width; the entity's z above 10 matches the reported z of 18.
        assertEquals(1, host.level.getAllEntities().stream().filter(e -> e instanceof DustDevilEntity && e.getZ() > 10).count());
    }

    @Test
    void answersHelpAndRefusesBadTypesBoundsAndPlainPlayers() {
        HostLauncher host = HostLauncher.start();
        assertTrue(host.run("/ewd help").get(0).startsWith("[chat] Dev: EWD commands: /ewd spawn <dust_devil|"));
        assertTrue(host.run("/ewd spawn tornado").get(0).startsWith("[chat] Dev: Unknown or disabled EWD weather type."));
        assertEquals(List.of("[chat] Dev: Fire weather is currently disabled."), host.run("/ewd spawn wildfire"));
        assertTrue(host.run("/ewd spawn dust_devil 400").get(0).startsWith("[error] Double must not be more than 250.0, found 400.0"));
        host.run("perm 0");
        // At permission level 0 the /ewd command is not offered, so the dispatcher answers as it
        // would for an unknown command.
        assertTrue(host.run("/ewd help").get(0).startsWith("[error] Unknown or incomplete command"));
        assertTrue(host.level.getAllEntities().stream().noneMatch(e -> e instanceof DustDevilEntity));
    }
}
