/*
 * Carries a radar view to the client: an origin block position and up to 96 storm snapshots. The
 * constructor normalizes both, and write and read handle the origin first, then a VarInt count,
 * then each storm in the format that RadarStormSnapshot defines.
 */
package com.draberel.network;

import com.draberel.radar.RadarStormSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RadarSnapshotPayload(BlockPos origin, List<RadarStormSnapshot> storms) implements CustomPacketPayload {
    public static final Type<RadarSnapshotPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("expandedweather2dynamics", "radar_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RadarSnapshotPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            RadarSnapshotPayload::read
    );

    public RadarSnapshotPayload {
        // immutable() stops a mutable position still held by the caller from changing this payload
        // after construction; null becomes BlockPos.ZERO.
        origin = origin == null ? BlockPos.ZERO : origin.immutable();
        storms = copyStorms(storms);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(origin);
        buf.writeVarInt(storms.size());
        for (RadarStormSnapshot storm : storms) {
            storm.write(buf);
        }
    }

    public static RadarSnapshotPayload read(RegistryFriendlyByteBuf buf) {
        BlockPos origin = buf.readBlockPos();
        // Capped at 96, the same limit copyStorms applies on construction.
        int size = Math.min(buf.readVarInt(), 96);
        List<RadarStormSnapshot> storms = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            storms.add(RadarStormSnapshot.read(buf));
        }
        return new RadarSnapshotPayload(origin, storms);
    }

    private static List<RadarStormSnapshot> copyStorms(List<RadarStormSnapshot> source) {
        // Nulls are filtered before the limit, so up to 96 non-null storms are kept.
        return source == null || source.isEmpty() ? List.of() : source.stream()
                .filter(storm -> storm != null)
                .limit(96)
                .toList();
    }
}
