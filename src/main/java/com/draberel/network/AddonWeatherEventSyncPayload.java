/*
 * Network payload that syncs a list of addon weather events, encoded as a VarInt count followed by
 * each event's own write form. The compact constructor normalizes the list, so both the sender and
 * the receiver hold at most 128 non-null snapshots.
 */
package com.draberel.network;

import com.draberel.weather.AddonWeatherEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AddonWeatherEventSyncPayload(List<AddonWeatherEvent> events) implements CustomPacketPayload {
    public static final Type<AddonWeatherEventSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("expandedweather2dynamics", "addon_weather_events")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, AddonWeatherEventSyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> payload.write(buf),
                    AddonWeatherEventSyncPayload::read
            );

    public AddonWeatherEventSyncPayload {
        // Runs for every construction, including the one done by read.
        events = copyEvents(events);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(events.size());
        for (AddonWeatherEvent event : events) {
            event.write(buf);
        }
    }

    private static AddonWeatherEventSyncPayload read(RegistryFriendlyByteBuf buf) {
        // Only the first 128 events are decoded; any further events counted by the sender stay
        // unread in the buffer.
        int size = Math.min(buf.readVarInt(), 128);
        List<AddonWeatherEvent> events = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            events.add(AddonWeatherEvent.read(buf));
        }
        return new AddonWeatherEventSyncPayload(events);
    }

    private static List<AddonWeatherEvent> copyEvents(List<AddonWeatherEvent> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        // Drops nulls, keeps the first 128 and snapshots each one; the result is an unmodifiable
        // list.
        return source.stream()
                .filter(event -> event != null)
                .limit(128)
                .map(AddonWeatherEvent::snapshot)
                .toList();
    }
}
