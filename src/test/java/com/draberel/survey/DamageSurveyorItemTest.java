/*
 * Uses the damage surveyor item and checks what the server reports in chat and what the client
 * builds from the result payload. It also checks that the nearest track is marked as surveyed.
 * With no track, the ground alone is rated. With surveys disabled, the result still reaches the
 * client as a SURVEYS OFF report.
 */
package com.draberel.survey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

class DamageSurveyorItemTest {
    @Test
    void ratesTheDamageAgainstTheNearestTrackInChatAndTheClientStore() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 40 40 9 9");
        host.run("tick 20");
        // Two stripped logs stacked near the survey point show up as debarked logs=2 in the
        // indicator line.
        host.run("setblock 32 64 30 minecraft:stripped_oak_log");
        host.run("setblock 32 65 30 minecraft:stripped_oak_log");
        host.run("give expandedweather2dynamics:damage_surveyor");
        host.run("tp 30 64 28");
        List<String> out = host.run("useon 30 63 30");
        // The EF rating and mph depend on the storm's damage, so only the shape of the line is
        // matched.
        assertTrue(out.get(0).matches("\\[chat] Dev: Damage Survey TOR-0001: EF[0-5] estimate, \\d+\\+ mph, confidence \\w+"), out.toString());
        assertTrue(out.get(1).matches("\\[chat] Dev: Indicators: scoured=\\d+, debarked logs=2, damaged columns=\\d+, path width ~\\d+ blocks \\(.*"), out.toString());
        assertTrue(out.get(2).startsWith("[chat] Dev: In-game estimate only"), out.toString());
        // The client opens the survey screen from the decoded result.
        List<String> client = host.run("tick 1");
        assertTrue(client.contains("[screen] client shows DamageSurveyScreen \"Damage Survey\""), client.toString());
        // Splitting the first chat line on spaces, token 5 is the EF estimate (for example EF3
        // after "TOR-0001:"), and the screen must show it beside the track id.
        assertTrue(client.stream().anyMatch(line -> line.endsWith("text \"TOR-0001  Auto " + out.get(0).split(" ")[5] + "\" at 84,39 #FFFF7DFF")), client.toString());
        assertTrue(TornadoSurveySavedData.get(host.level).trackByDisplayId("TOR-0001").surveyed());
    }

    @Test
    void withoutATrackRatesTheGroundAloneAndWithSurveysOffSaysSo() {
        HostLauncher host = HostLauncher.start();
        host.run("setblock 3 64 3 minecraft:stripped_oak_log");
        host.run("give expandedweather2dynamics:damage_surveyor");
        List<String> out = host.run("use");
        // One stripped log and no track give an EF2 rating at 111+ mph with medium confidence.
        assertEquals("[chat] Dev: Damage Survey NO TRACK: EF2 estimate, 111+ mph, confidence medium", out.get(0));
        assertTrue(out.get(1).startsWith("[chat] Dev: Indicators: scoured=0, debarked logs=1, damaged columns=1, path width ~1 blocks"), out.toString());
        host.run("config surveys.enabled false");
        out = host.run("use");
        assertEquals("[chat] Dev: Damage Survey SURVEYS OFF: No EF damage estimate, 0+ mph, confidence disabled", out.get(0));
        // Even with surveys off, the result payload is still sent to the client.
        assertTrue(out.contains("[payload] clientbound expandedweather2dynamics:damage_survey_result"), out.toString());
    }
}
