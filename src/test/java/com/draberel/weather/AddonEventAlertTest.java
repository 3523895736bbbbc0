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

class AddonEventAlertTest {
    private static List<String> run(HostLauncher host, String... lines) {
        return java.util.Arrays.stream(lines).flatMap(line -> host.run(line).stream()).toList();
    }

    private static Map<StormSubtype, AddonWeatherEvent> events(HostLauncher host) {
        return AddonWeatherEventService.activeEvents(host.level).stream()
                .collect(Collectors.toMap(AddonWeatherEvent::type, Function.identity(), (a, b) -> a));
    }

    @Test
    void alertsNearADangerousEventOnceAPerEventCooldown() {
        HostLauncher host = HostLauncher.start();
        host.run("/ewd spawn squall_line 70");
        List<String> out = host.run("tick 40");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] Dev: [Expanded Weather Fictional In-Game Alert] SVR / Severe Thunderstorm Warning: Damaging straight-line wind")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[actionbar] Dev: Severe Thunderstorm Warning - ")), out.toString());
        assertTrue(host.run("tick 80").stream().noneMatch(l -> l.contains("Alert")));
    }
}
