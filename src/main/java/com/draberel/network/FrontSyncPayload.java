/*
 * Carries a list of weather fronts from server to client as one custom payload. The payload
 * constructor drops null entries and keeps at most 24, and each FrontSnapshot constructor replaces
 * non-finite numbers and out-of-range values, so a payload built for sending and one rebuilt by
 * read hold the same sanitized data. STREAM_CODEC sends encoding to write and decoding to read,
 * which use a VarInt count followed by each snapshot's fields in a fixed order.
 */
package com.draberel.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FrontSyncPayload(List<FrontSnapshot> fronts) implements CustomPacketPayload {
    public static final Type<FrontSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("expandedweather2dynamics", "weather_fronts"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FrontSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            FrontSyncPayload::read
    );

    public FrontSyncPayload {
        // Null becomes an empty list, and toList returns an unmodifiable list, so the record's
        // list can't be changed after construction.
        fronts = fronts == null ? List.of() : fronts.stream().filter(front -> front != null).limit(24).toList();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(fronts.size());
        for (FrontSnapshot front : fronts) {
            front.write(buf);
        }
    }

    private static FrontSyncPayload read(RegistryFriendlyByteBuf buf) {
        // Caps the decoded count at the same 24 entries the constructor enforces.
        int count = Math.min(buf.readVarInt(), 24);
        List<FrontSnapshot> fronts = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            fronts.add(FrontSnapshot.read(buf));
        }
        return new FrontSyncPayload(fronts);
    }

    public record FrontSnapshot(long id, int type, double x, double z, float angle, float length,
                                float strength, double motionX, double motionZ) {
        public static final int WARM = 0;
        public static final int COLD = 1;
        public static final int OCCLUDED = 2;

        public FrontSnapshot {
            x = finite(x);
            z = finite(z);
            angle = finite(angle);
            // A non-finite length becomes the minimum, so 3000 becomes 2400 and NaN becomes 64;
            // strength is held between 0 and 1 the same way.
            length = clampFinite(length, 64.0F, 2400.0F);
            strength = clampFinite(strength, 0.0F, 1.0F);
            motionX = finite(motionX);
            motionZ = finite(motionZ);
            // Any code other than WARM, COLD or OCCLUDED falls back to WARM, so 7 becomes 0; this
            // keeps the value within the single byte that write sends.
            type = (type < WARM || type > OCCLUDED) ? WARM : type;
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeLong(id);
            buf.writeByte(type);
            buf.writeDouble(x);
            buf.writeDouble(z);
            buf.writeFloat(angle);
            buf.writeFloat(length);
            buf.writeFloat(strength);
            buf.writeDouble(motionX);
            buf.writeDouble(motionZ);
        }

        private static FrontSnapshot read(RegistryFriendlyByteBuf buf) {
            // Fields are read in exactly the order write emits them, so reordering either side
            // shifts every later field.
            return new FrontSnapshot(buf.readLong(), buf.readByte(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readDouble(), buf.readDouble());
        }

        private static float clampFinite(float value, float min, float max) {
            return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
        }

        private static float finite(float value) {
            return Float.isFinite(value) ? value : 0.0F;
        }

        private static double finite(double value) {
            return Double.isFinite(value) ? value : 0.0;
        }
    }
}
