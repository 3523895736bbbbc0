/*
 * Spawns two storms and checks the client-side stores after the low-pressure scan: there is one
 * low, and its fronts cover types 0, 1 and 2. The set of front ids seen first must match the set
 * after two hundred more ticks. FrontService must also report positive convergence at the first
 * player's position.
 */
package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostLauncher;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LowsAndFrontsTest {
    @Test
    void stormsMakeALowWhoseFrontsReachTheClientAndStayTheSameFronts() {
        HostLauncher host = HostLauncher.start();
        host.run("storm 0 60 3 3");
        host.run("storm 400 60 1 3");
        host.run("tick 101");
        assertEquals(1, ClientLowPressureStore.active().size());
        Set<Integer> types = ClientFrontStore.active().stream().map(ClientFrontStore.FrontState::type).collect(Collectors.toSet());
        assertEquals(Set.of(0, 1, 2), types, "warm, cold and occluded");
        // Ids go into a set, so the later comparison ignores order and duplicates and fails only
        // if a front is added or replaced.
        Set<Long> ids = ClientFrontStore.active().stream().map(ClientFrontStore.FrontState::id).collect(Collectors.toSet());
        host.run("tick 200");
        // Later scans find the same low, so its fronts are moved, not made anew beside the old ones.
        assertEquals(ids, ClientFrontStore.active().stream().map(ClientFrontStore.FrontState::id).collect(Collectors.toSet()));
        assertTrue(FrontService.convergenceAt(host.level, host.level.players().get(0).position()) > 0.0);
    }
}
