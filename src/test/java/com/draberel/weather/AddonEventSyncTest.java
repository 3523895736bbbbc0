/*
 * Spawns a dust devil whose maximum wind is 40 mph. Checks that the client store receives it with
 * the same type, wind and id as the server's active event.
 */
package com.draberel.weather;

import static com.draberel.weather.EventLines.events;
import static com.draberel.weather.EventLines.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.HostLauncher;

import org.junit.jupiter.api.Test;

class AddonEventSyncTest {
    @Test
    void eventsSyncIntoTheClientStore() {
        HostLauncher host = HostLauncher.start();
        host.run("/ewd spawn dust_devil 40 12");
        host.run("tick 20");
        AddonWeatherEvent synced = ClientAddonWeatherEventStore.events().get(0);
        assertEquals(StormSubtype.DUST_DEVIL, synced.type());
        assertEquals(40.0F, synced.maxWindMph());
        assertEquals(AddonWeatherEventService.activeEvents(host.level).get(0).id(), synced.id());
    }
}
