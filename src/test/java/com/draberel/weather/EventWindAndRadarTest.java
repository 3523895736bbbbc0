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

class EventWindAndRadarTest {
    private static List<String> run(HostLauncher host, String... lines) {
        return java.util.Arrays.stream(lines).flatMap(line -> host.run(line).stream()).toList();
    }

    private static Map<StormSubtype, AddonWeatherEvent> events(HostLauncher host) {
        return AddonWeatherEventService.activeEvents(host.level).stream()
                .collect(Collectors.toMap(AddonWeatherEvent::type, Function.identity(), (a, b) -> a));
    }

    @Test
    void eventWindReachesTheAnemometerAndTheRadar() {
        HostLauncher host = HostLauncher.start();
        run(host, "/ewd spawn gustnado 80 5", "give expandedweather2dynamics:anemometer", "useon 0 63 16", "tick 20",
                "give expandedweather2dynamics:portable_radar", "use", "tick 1");
        String nbt = host.run("block 0 64 16").get(0);
        assertTrue(Double.parseDouble(nbt.replaceAll(".*WindMph:([0-9.]+)d.*", "$1")) > 1.0, nbt);
        assertTrue(ClientRadarStore.allStorms().stream().anyMatch(s -> s.toString().contains("Gustnado")), ClientRadarStore.allStorms().toString());
    }
}
