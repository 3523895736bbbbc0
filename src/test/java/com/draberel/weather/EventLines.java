package com.draberel.weather;

import host.HostLauncher;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Runs launcher lines in a row, and finds the add-on's active events by type. */
final class EventLines {
    private EventLines() {
    }

    static List<String> run(HostLauncher host, String... lines) {
        return Arrays.stream(lines).flatMap(line -> host.run(line).stream()).toList();
    }

    static Map<StormSubtype, AddonWeatherEvent> events(HostLauncher host) {
        return AddonWeatherEventService.activeEvents(host.level).stream()
                .collect(Collectors.toMap(AddonWeatherEvent::type, Function.identity(), (a, b) -> a));
    }
}
