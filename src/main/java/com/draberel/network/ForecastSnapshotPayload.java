/*
 * Forecast screen payload: origin, range, display mode, up to 24 radar storms, 8 tracks, 32
 * polygons and a risk summary. The compact constructor normalizes every field. write emits the
 * sections in a fixed order. read tries the current layout first, then a storms-only layout
 * without a mode, and finally falls back to an empty live payload. The current-layout reader stops
 * at any section boundary where the buffer is exhausted and fills in defaults for the sections
 * after it.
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

public record ForecastSnapshotPayload(
        BlockPos origin,
        int range,
        int mode,
        List<RadarStormSnapshot> storms,
        List<ForecastTrackSnapshot> tracks,
        List<ForecastPolygonSnapshot> polygons,
        ForecastRiskSnapshot risk
) implements CustomPacketPayload {
    /**
     * Display modes; the constructor maps any unknown value to MODE_LIVE.
     */
    public static final int MODE_LIVE = 0;
    public static final int MODE_TRACKS = 1;
    public static final int MODE_RISK = 2;
    public static final Type<ForecastSnapshotPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("expandedweather2dynamics", "forecast_snapshot")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ForecastSnapshotPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> payload.write(buf),
                    ForecastSnapshotPayload::read
            );

    public ForecastSnapshotPayload {
        origin = origin == null ? BlockPos.ZERO : origin.immutable();
        // Range is clamped to 128..8192, e.g. 50 becomes 128 and 10000 becomes 8192.
        range = Math.max(128, Math.min(range, 8192));
        mode = switch (mode) {
            case MODE_TRACKS -> MODE_TRACKS;
            case MODE_RISK -> MODE_RISK;
            default -> MODE_LIVE;
        };
        storms = copyStorms(storms);
        tracks = copyTracks(tracks);
        polygons = copyPolygons(polygons);
        risk = risk == null ? ForecastRiskSnapshot.EMPTY : risk;
    }

    /**
     * Live-only form: no tracks, no polygons and the empty risk summary.
     */
    public ForecastSnapshotPayload(BlockPos origin, int range, List<RadarStormSnapshot> storms) {
        this(origin, range, MODE_LIVE, storms, List.of(), List.of(), ForecastRiskSnapshot.EMPTY);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Order is origin, range, mode, storms, tracks, polygons, then risk, with each list preceded
     * by a VarInt count.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(origin);
        buf.writeVarInt(range);
        buf.writeVarInt(mode);
        buf.writeVarInt(storms.size());
        for (RadarStormSnapshot snapshot : storms) {
            snapshot.write(buf);
        }
        buf.writeVarInt(tracks.size());
        for (ForecastTrackSnapshot track : tracks) {
            track.write(buf);
        }
        buf.writeVarInt(polygons.size());
        for (ForecastPolygonSnapshot polygon : polygons) {
            polygon.write(buf);
        }
        risk.write(buf);
    }

    private static ForecastSnapshotPayload read(RegistryFriendlyByteBuf buf) {
        BlockPos origin = buf.readBlockPos();
        int range = buf.readVarInt();
        // Records the position just after origin and range so the fallback can re-read from that
        // point.
        int payloadStart = buf.readerIndex();
        try {
            return readCurrent(origin, range, buf);
        } catch (RuntimeException currentDecodeFailed) {
            // Rewinds so the storms-only reader starts from the same bytes.
            buf.readerIndex(payloadStart);
        }

        try {
            // The storms-only layout has the storm count directly after range and no mode.
            return readLegacyStormsOnly(origin, range, buf);
        } catch (RuntimeException legacyDecodeFailed) {
            // When both layouts fail, origin and range are kept and everything else is empty.
            return new ForecastSnapshotPayload(origin, range, MODE_LIVE, List.of(), List.of(), List.of(), ForecastRiskSnapshot.EMPTY);
        }
    }

    private static ForecastSnapshotPayload readCurrent(BlockPos origin, int range, RegistryFriendlyByteBuf buf) {
        // Each isReadable check lets a shorter message decode with its missing later sections left
        // at their defaults.
        if (!buf.isReadable()) {
            return new ForecastSnapshotPayload(origin, range, MODE_LIVE, List.of(), List.of(), List.of(), ForecastRiskSnapshot.EMPTY);
        }
        int mode = buf.readVarInt();
        if (!buf.isReadable()) {
            return new ForecastSnapshotPayload(origin, range, mode, List.of(), List.of(), List.of(), ForecastRiskSnapshot.EMPTY);
        }
        // Negative counts become 0 and counts are capped at 24; storms beyond the cap stay unread.
        int size = Math.min(Math.max(0, buf.readVarInt()), 24);
        List<RadarStormSnapshot> storms = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            storms.add(RadarStormSnapshot.read(buf));
        }
        if (!buf.isReadable()) {
            return new ForecastSnapshotPayload(origin, range, mode, storms, List.of(), List.of(), ForecastRiskSnapshot.EMPTY);
        }
        // Tracks are capped at 8, matching copyTracks.
        int trackSize = Math.min(Math.max(0, buf.readVarInt()), 8);
        List<ForecastTrackSnapshot> tracks = new ArrayList<>(trackSize);
        for (int i = 0; i < trackSize; i++) {
            tracks.add(ForecastTrackSnapshot.read(buf));
        }
        if (!buf.isReadable()) {
            return new ForecastSnapshotPayload(origin, range, mode, storms, tracks, List.of(), ForecastRiskSnapshot.EMPTY);
        }
        // Polygons are capped at 32, matching copyPolygons.
        int polygonSize = Math.min(Math.max(0, buf.readVarInt()), 32);
        List<ForecastPolygonSnapshot> polygons = new ArrayList<>(polygonSize);
        for (int i = 0; i < polygonSize; i++) {
            polygons.add(ForecastPolygonSnapshot.read(buf));
        }
        // Risk is optional at the end of the buffer.
        ForecastRiskSnapshot risk = buf.isReadable() ? ForecastRiskSnapshot.read(buf) : ForecastRiskSnapshot.EMPTY;
        return new ForecastSnapshotPayload(origin, range, mode, storms, tracks, polygons, risk);
    }

    private static ForecastSnapshotPayload readLegacyStormsOnly(BlockPos origin, int range, RegistryFriendlyByteBuf buf) {
        if (!buf.isReadable()) {
            return new ForecastSnapshotPayload(origin, range, List.of());
        }
        int size = Math.min(Math.max(0, buf.readVarInt()), 24);
        List<RadarStormSnapshot> storms = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            storms.add(RadarStormSnapshot.read(buf));
        }
        return new ForecastSnapshotPayload(origin, range, MODE_LIVE, storms, List.of(), List.of(), ForecastRiskSnapshot.EMPTY);
    }

    private static List<RadarStormSnapshot> copyStorms(List<RadarStormSnapshot> source) {
        if (source == null || source.isEmpty()) return List.of();
        // Each copy helper keeps the first non-null entries up to the same cap the reader uses and
        // returns an unmodifiable list.
        return source.stream().filter(snapshot -> snapshot != null).limit(24).toList();
    }

    private static List<ForecastTrackSnapshot> copyTracks(List<ForecastTrackSnapshot> source) {
        if (source == null || source.isEmpty()) return List.of();
        return source.stream().filter(track -> track != null).limit(8).toList();
    }

    private static List<ForecastPolygonSnapshot> copyPolygons(List<ForecastPolygonSnapshot> source) {
        if (source == null || source.isEmpty()) return List.of();
        return source.stream().filter(polygon -> polygon != null).limit(32).toList();
    }
}
