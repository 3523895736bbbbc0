/*
 * Drives the damage surveyor from item use to a filed survey. A dust devil is spawned and logged
 * so a track exists, and the screen opens one tick after use. Clicks then pick Submit, a tier and
 * File Survey, and the server's chat reply and the redrawn buttons arrive on the following tick.
 */
package com.draberel.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

class DamageSurveyScreenTest {
    @Test
    void aSurveyOpensTheScreenAndFilesTheChosenTier() {
        HostLauncher host = HostLauncher.start();
        host.run("/ewd spawn dust_devil 40 12");
        host.run("tick 20"); // the track service logs the dust devil every 20 ticks
        host.run("give expandedweather2dynamics:damage_surveyor");
        host.run("use");
        List<String> opened = host.run("tick 1");
        assertTrue(opened.contains("[screen] client shows DamageSurveyScreen \"Damage Survey\""), opened.toString());
        // The clicks go by button label and in this order: Submit, then the tier, then File
        // Survey, which sends the payload.
        host.run("click Submit");
        host.run("click EF3");
        List<String> filed = host.run("click File Survey");
        assertTrue(filed.contains("[payload] serverbound expandedweather2dynamics:submit_survey"), filed.toString());
        List<String> reply = host.run("tick 1");
        assertTrue(reply.stream().anyMatch(line -> line.startsWith("[chat] Dev: Survey filed for TOR-0001: rated EF3, true profile EF0")), reply.toString());
        // The "> " marker follows the chosen tier.
        assertTrue(reply.contains("[frame] screen DamageSurveyScreen buttons: [Track] [DIs] [Submit] [EF0] [EF1] [EF2] [> EF3] [EF4] [EF5] [File Survey]"),
                reply.toString());
    }
}
