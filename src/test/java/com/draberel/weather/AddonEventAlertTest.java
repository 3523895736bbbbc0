/*
 * Spawns a squall line near the player and checks that a fictional severe thunderstorm warning
 * goes out once in chat and in the action bar. It also checks that the warning does not repeat
 * while the event's cooldown lasts.
 */
package com.draberel.weather;

import static com.draberel.weather.EventLines.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;

import org.junit.jupiter.api.Test;

class AddonEventAlertTest {
    @Test
    void alertsNearADangerousEventOnceAPerEventCooldown() {
        HostLauncher host = HostLauncher.start();
        host.run("/ewd spawn squall_line 70");
        List<String> out = host.run("tick 40");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] Dev: [Expanded Weather Fictional In-Game Alert] SVR / Severe Thunderstorm Warning: Damaging straight-line wind")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[actionbar] Dev: Severe Thunderstorm Warning - ")), out.toString());
        // No alert line appears in the next 80 ticks, because the cooldown still holds.
        assertTrue(host.run("tick 80").stream().noneMatch(l -> l.contains("Alert")));
    }
}
