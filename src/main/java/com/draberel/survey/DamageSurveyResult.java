/*
 * Immutable survey summary that is sent over the network and shown to the player. The compact
 * constructor turns null strings into empty ones and truncates them, clamps negative counts to
 * zero, replaces non-finite floats and doubles with zero, and keeps at most 256 non-null map
 * points. `write` and `read` must list fields in the same order with the same string limits, and
 * `read` passes everything back through the constructor. `MapPoint` applies the same finite check
 * to each track sample.
 */
package com.draberel.survey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

public record DamageSurveyResult(
        String tornadoId,
        String efRating,
        int estimatedMph,
        String confidence,
        int scouredSurfaceBlocks,
        int debarkedLogs,
        int damagedColumns,
        int pathWidthBlocks,
        float maxTrackWidthBlocks,
        float maxTrackWindMph,
        long startTick,
        long endTick,
        double surveyX,
        double surveyZ,
        String mergeSummary,
        List<MapPoint> points
) {
    /**
     * Shared placeholder for "no track found", with zeroed figures and no points.
     */
    public static final DamageSurveyResult NONE = new DamageSurveyResult("NO TRACK", "No EF damage", 0, "none", 0, 0, 0, 0, 0.0F, 0.0F, 0, 0, 0.0D, 0.0D, "", List.of());

    /**
     * `startTick` and `endTick` are the only fields left unchecked; every other field is
     * normalised here.
     */
    public DamageSurveyResult {
        tornadoId = limit(tornadoId, 32);
        efRating = limit(efRating, 32);
        estimatedMph = Math.max(0, estimatedMph);
        confidence = limit(confidence, 32);
        scouredSurfaceBlocks = Math.max(0, scouredSurfaceBlocks);
        debarkedLogs = Math.max(0, debarkedLogs);
        damagedColumns = Math.max(0, damagedColumns);
        pathWidthBlocks = Math.max(0, pathWidthBlocks);
        maxTrackWidthBlocks = finite(maxTrackWidthBlocks);
        maxTrackWindMph = finite(maxTrackWindMph);
        surveyX = finite(surveyX);
        surveyZ = finite(surveyZ);
        mergeSummary = limit(mergeSummary, 192);
        points = copyPoints(points);
    }

    public void write(FriendlyByteBuf buf) {
        // These maximum lengths equal the `limit` calls in the constructor, so a constructed value
        // always fits.
        buf.writeUtf(tornadoId, 32);
        buf.writeUtf(efRating, 32);
        buf.writeVarInt(estimatedMph);
        buf.writeUtf(confidence, 32);
        buf.writeVarInt(scouredSurfaceBlocks);
        buf.writeVarInt(debarkedLogs);
        buf.writeVarInt(damagedColumns);
        buf.writeVarInt(pathWidthBlocks);
        buf.writeFloat(maxTrackWidthBlocks);
        buf.writeFloat(maxTrackWindMph);
        buf.writeLong(startTick);
        buf.writeLong(endTick);
        buf.writeDouble(surveyX);
        buf.writeDouble(surveyZ);
        buf.writeUtf(mergeSummary, 192);
        buf.writeVarInt(points.size());
        for (MapPoint point : points) {
            point.write(buf);
        }
    }

    public static DamageSurveyResult read(FriendlyByteBuf buf) {
        String tornadoId = buf.readUtf(32);
        String efRating = buf.readUtf(32);
        int estimatedMph = buf.readVarInt();
        String confidence = buf.readUtf(32);
        int scoured = buf.readVarInt();
        int debarked = buf.readVarInt();
        int damagedColumns = buf.readVarInt();
        int pathWidth = buf.readVarInt();
        float maxWidth = buf.readFloat();
        float maxWind = buf.readFloat();
        long startTick = buf.readLong();
        long endTick = buf.readLong();
        double surveyX = buf.readDouble();
        double surveyZ = buf.readDouble();
        String mergeSummary = buf.readUtf(192);
        // The count is capped at the same 256 that `copyPoints` enforces, which bounds the list
        // allocation.
        int count = Math.min(buf.readVarInt(), 256);
        List<MapPoint> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            points.add(MapPoint.read(buf));
        }
        return new DamageSurveyResult(tornadoId, efRating, estimatedMph, confidence, scoured, debarked, damagedColumns, pathWidth, maxWidth, maxWind, startTick, endTick, surveyX, surveyZ, mergeSummary, points);
    }

    public String widthMiles() {
        // Treats one block as one metre; 805 blocks / 1609.344 gives "0.500".
        return String.format(Locale.ROOT, "%.3f", pathWidthBlocks / 1609.344D);
    }

    private static String limit(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        // Truncation counts UTF-16 chars, the same unit `writeUtf` checks against.
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0.0F;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    private static List<MapPoint> copyPoints(List<MapPoint> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        // Nulls are filtered before the limit, so up to 256 real points survive; `toList` returns
        // an unmodifiable list.
        return source.stream()
                .filter(point -> point != null)
                .limit(256L)
                .toList();
    }

    public record MapPoint(double x, double z, float widthBlocks, float windMph) {
        public MapPoint {
            x = finite(x);
            z = finite(z);
            widthBlocks = DamageSurveyResult.finite(widthBlocks);
            windMph = DamageSurveyResult.finite(windMph);
        }

        /**
         * Copies only the horizontal position, width and wind from a stored track point.
         */
        public static MapPoint from(TornadoSurveySavedData.TrackPoint point) {
            return new MapPoint(point.x(), point.z(), point.widthBlocks(), point.windMph());
        }

        /**
         * Horizontal distance that ignores height: a point at (0, 0) is 5 from a vector at x 3, z
         * 4.
         */
        public double distanceTo(Vec3 vec) {
            double dx = x - vec.x;
            double dz = z - vec.z;
            return Math.sqrt(dx * dx + dz * dz);
        }

        /**
         * Field order here must match `read` below.
         */
        private void write(FriendlyByteBuf buf) {
            buf.writeDouble(x);
            buf.writeDouble(z);
            buf.writeFloat(widthBlocks);
            buf.writeFloat(windMph);
        }

        private static MapPoint read(FriendlyByteBuf buf) {
            return new MapPoint(buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat());
        }
    }
}
