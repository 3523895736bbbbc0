/*
 * Record of one tornado track: id, label, peak wind in mph, peak width in blocks, age in ticks,
 * and path points in x/z, with its own buffer encoding. The compact constructor trims the strings
 * to the lengths write and read use, replaces a non-finite float with 0, floors the age at 0 and
 * keeps at most 48 points.
 */
package com.draberel.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public record ForecastTrackSnapshot(
        String tornadoId,
        String label,
        float maxWindMph,
        float maxWidthBlocks,
        long ageTicks,
        List<Point> points
) {
    public ForecastTrackSnapshot {
        tornadoId = limit(tornadoId, 24);
        label = limit(label, 48);
        maxWindMph = finite(maxWindMph);
        maxWidthBlocks = finite(maxWidthBlocks);
        // A negative age is raised to 0.
        ageTicks = Math.max(0L, ageTicks);
        points = copyPoints(points);
    }

    /**
     * read consumes the fields in exactly this order.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(tornadoId, 24);
        buf.writeUtf(label, 48);
        buf.writeFloat(maxWindMph);
        buf.writeFloat(maxWidthBlocks);
        buf.writeVarLong(ageTicks);
        buf.writeVarInt(points.size());
        for (Point point : points) {
            point.write(buf);
        }
    }

    public static ForecastTrackSnapshot read(FriendlyByteBuf buf) {
        String tornadoId = buf.readUtf(24);
        String label = buf.readUtf(48);
        float maxWindMph = buf.readFloat();
        float maxWidthBlocks = buf.readFloat();
        long ageTicks = buf.readVarLong();
        // Only the first 48 points are decoded, matching the cap in copyPoints.
        int size = Math.min(buf.readVarInt(), 48);
        List<Point> points = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            points.add(Point.read(buf));
        }
        return new ForecastTrackSnapshot(tornadoId, label, maxWindMph, maxWidthBlocks, ageTicks, points);
    }

    private static String limit(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    private static float finite(float value) {
        // NaN and infinity become 0.
        return Float.isFinite(value) ? value : 0.0F;
    }

    private static List<Point> copyPoints(List<Point> source) {
        if (source == null || source.isEmpty()) return List.of();
        return source.stream().filter(point -> point != null).limit(48).toList();
    }

    public record Point(double x, double z) {
        public Point {
            x = Double.isFinite(x) ? x : 0.0D;
            z = Double.isFinite(z) ? z : 0.0D;
        }

        private void write(FriendlyByteBuf buf) {
            // Each point is two doubles, x then z, which Point.read reads back in the same order.
            buf.writeDouble(x);
            buf.writeDouble(z);
        }

        private static Point read(FriendlyByteBuf buf) {
            return new Point(buf.readDouble(), buf.readDouble());
        }
    }
}
