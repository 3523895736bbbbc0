package com.draberel.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draberel.radar.ClientRadarStore;

import host.HostLauncher;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.FallingBlockEntity;

import org.junit.jupiter.api.Test;

import weather2.ServerTickHandler;
import weather2.weathersystem.storm.StormObject;

class AddonEventSyncTest {
    private static List<String> run(HostLauncher host, String... lines) {
        return java.util.Arrays.stream(lines).flatMap(line -> host.run(line).stream()).toList();
    }

    private static Map<StormSubtype, AddonWeatherEvent> events(HostLauncher host) {
        return AddonWeatherEventService.activeEvents(host.level).stream()
                .collect(Collectors.toMap(AddonWeatherEvent::type, Function.identity(), (a, b) -> a));
    }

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
