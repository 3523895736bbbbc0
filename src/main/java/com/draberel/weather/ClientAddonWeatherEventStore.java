/*
 * Keeps the client's list of addon weather events. accept replaces the whole list with an
 * immutable copy of a sync payload. tick drops null or expired events and advances the rest.
 * events returns a mutable copy, so callers can't change the stored list.
 */
package com.draberel.weather;

import com.draberel.network.AddonWeatherEventSyncPayload;

import java.util.ArrayList;
import java.util.List;

public final class ClientAddonWeatherEventStore {
    private static List<AddonWeatherEvent> events = List.of();

    private ClientAddonWeatherEventStore() {
    }

    public static void accept(AddonWeatherEventSyncPayload payload) {
        events = List.copyOf(payload.events());
    }

    public static void tick(long gameTime) {
        if (events.isEmpty()) {
            return;
        }
        List<AddonWeatherEvent> updated = new ArrayList<>(events.size());
        for (AddonWeatherEvent event : events) {
            if (event == null || event.expired(gameTime)) {
                continue;
            }
            event.tick();
            updated.add(event);
        }
        events = List.copyOf(updated);
    }

    public static List<AddonWeatherEvent> events() {
        return new ArrayList<>(events);
    }
}
