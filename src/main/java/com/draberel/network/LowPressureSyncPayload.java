/*
 * Sends up to eight low-pressure systems to the client in one payload. copySystems drops null
 * entries and keeps the first eight, and each LowPressureSnapshot zeroes non-finite numbers and
 * shortens its label, so values built on either side of the connection are sanitized the same way.
 * The wire format is a VarInt count and then, for each system, its id, position, radius,
 * intensity, motion and a label of at most 24 characters.
 */
package com.draberel.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LowPressureSyncPayload(List<LowPressureSnapshot> systems) implements CustomPacketPayload {
    public static final Type<LowPressureSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("expandedweather2dynamics", "low_pressure"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LowPressureSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            LowPressureSyncPayload::read
    );

    public LowPressureSyncPayload {
        systems = copySystems(systems);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(systems.size());
        for (LowPressureSnapshot system : systems) {
            system.write(buf);
        }
    }

    private static LowPressureSyncPayload read(RegistryFriendlyByteBuf buf) {
        // Matches the eight-entry cap that copySystems applies when the payload is built for
        // sending.
        int count = Math.min(buf.readVarInt(), 8);
        List<LowPressureSnapshot> systems = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            systems.add(LowPressureSnapshot.read(buf));
        }
        return new LowPressureSyncPayload(systems);
    }

    private static List<LowPressureSnapshot> copySystems(List<LowPressureSnapshot> source) {
        // A null or empty source gives List.of(). Otherwise nulls are filtered before the limit,
        // so eight non-null entries are kept when that many exist.
        return source == null || source.isEmpty() ? List.of() : source.stream()
                .filter(system -> system != null)
                .limit(8)
                .toList();
    }

    public record LowPressureSnapshot(long id, double x, double z, float radius, float intensity,
                                      double motionX, double motionZ, String label) {
        public LowPressureSnapshot {
            x = finite(x);
            z = finite(z);
            // Radius and intensity are only made finite, not clamped, so negative values pass
            // through unchanged.
            radius = finite(radius);
            intensity = finite(intensity);
            motionX = finite(motionX);
            motionZ = finite(motionZ);
            // Labels longer than 24 characters are cut to their first 24, which keeps write within
            // the 24-character limit it passes to writeUtf; null becomes an empty string.
            label = label == null ? "" : label.length() <= 24 ? label : label.substring(0, 24);
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeLong(id);
            buf.writeDouble(x);
            buf.writeDouble(z);
            buf.writeFloat(radius);
            buf.writeFloat(intensity);
            buf.writeDouble(motionX);
            buf.writeDouble(motionZ);
            buf.writeUtf(label, 24);
        }

        private static LowPressureSnapshot read(RegistryFriendlyByteBuf buf) {
            return new LowPressureSnapshot(buf.readLong(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readDouble(), buf.readDouble(), buf.readUtf(24));
        }

        private static float finite(float value) {
            return Float.isFinite(value) ? value : 0.0F;
        }

        private static double finite(double value) {
            return Double.isFinite(value) ? value : 0.0;
        }
    }
}
