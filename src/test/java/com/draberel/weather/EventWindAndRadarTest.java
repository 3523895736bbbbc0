/*
 * Spawns a gustnado and places an anemometer by using it on the ground. After some ticks it checks
 * the wind stored in the block and looks for the event in the portable radar's client list.
 */
package com.draberel.weather;

import static com.draberel.weather.EventLines.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draberel.radar.ClientRadarStore;

import host.HostLauncher;

import org.junit.jupiter.api.Test;

class EventWindAndRadarTest {
    @Test
    void eventWindReachesTheAnemometerAndTheRadar() {
        HostLauncher host = HostLauncher.start();
        run(host, "/ewd spawn gustnado 80 5", "give expandedweather2dynamics:anemometer", "useon 0 63 16", "tick 20",
                "give expandedweather2dynamics:portable_radar", "use", "tick 1");
        // Using the item on 0,63,16 places the anemometer above it at 0,64,16, which is the block
        // read here.
        String nbt = host.run("block 0 64 16").get(0);
        // Extracts WindMph from the block's NBT text and requires more than 1 mph.
        assertTrue(Double.parseDouble(nbt.replaceAll(".*WindMph:([0-9.]+)d.*", "$1")) > 1.0, nbt);
        assertTrue(ClientRadarStore.allStorms().stream().anyMatch(s -> s.toString().contains("Gustnado")), ClientRadarStore.allStorms().toString());
    }
}
