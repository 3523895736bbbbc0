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

class SnowDevilTest {
    private static List<String> run(HostLauncher host, String... lines) {
        return java.util.Arrays.stream(lines).flatMap(line -> host.run(line).stream()).toList();
    }

    private static Map<StormSubtype, AddonWeatherEvent> events(HostLauncher host) {
        return AddonWeatherEventService.activeEvents(host.level).stream()
                .collect(Collectors.toMap(AddonWeatherEvent::type, Function.identity(), (a, b) -> a));
    }

    @Test
    void snowDevilsNeedColdSnowyGround() {
        HostLauncher host = HostLauncher.start();
        run(host, "config storm_types.snowDevilSpawnChance 1", "tick 40");
        assertFalse(events(host).containsKey(StormSubtype.SNOW_DEVIL));
        run(host, "biome -300 -300 300 300 snowy_plains", "surface -300 -300 300 300 minecraft:snow_block", "tick 40");
        assertTrue(events(host).containsKey(StormSubtype.SNOW_DEVIL));
    }
}
