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

class GustnadoLiftTest {
    private static List<String> run(HostLauncher host, String... lines) {
        return java.util.Arrays.stream(lines).flatMap(line -> host.run(line).stream()).toList();
    }

    private static Map<StormSubtype, AddonWeatherEvent> events(HostLauncher host) {
        return AddonWeatherEventService.activeEvents(host.level).stream()
                .collect(Collectors.toMap(AddonWeatherEvent::type, Function.identity(), (a, b) -> a));
    }

    @Test
    void aGustnadoLiftsEachBlockOnce() {
        HostLauncher host = HostLauncher.start();
        host.run("/ewd spawn gustnado 110 5");
        for (int tick = 0; tick < 20; tick++) {
            host.tick(1);
            Map<BlockPos, Long> lifted = host.level.getAllEntities().stream()
                    .filter(e -> e instanceof FallingBlockEntity f && f.time == 0)
                    .collect(Collectors.groupingBy(e -> e.blockPosition(), Collectors.counting()));
            assertTrue(lifted.values().stream().allMatch(n -> n == 1), "tick " + tick + ": " + lifted);
        }
    }
}
