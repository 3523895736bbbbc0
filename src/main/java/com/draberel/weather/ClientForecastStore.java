/*
 * Keeps forecast displays on the client, one per origin block position. Each accepted payload
 * replaces any earlier display at that origin and lives for ten minutes of wall-clock time. active
 * removes expired displays before it returns a snapshot, and discard lets a caller drop one early.
 */
package com.draberel.weather;

import com.draberel.network.ForecastPolygonSnapshot;
import com.draberel.network.ForecastRiskSnapshot;
import com.draberel.network.ForecastSnapshotPayload;
import com.draberel.network.ForecastTrackSnapshot;
import com.draberel.radar.RadarStormSnapshot;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

public final class ClientForecastStore {
    /**
     * 600,000 ms is ten minutes of wall-clock time, counted from arrival on the client and not
     * from game ticks.
     */
    private static final long DISPLAY_MILLIS = 600000L;
    private static final Map<BlockPos, Display> DISPLAYS = new ConcurrentHashMap<>();

    private ClientForecastStore() {
    }

    public static void accept(ForecastSnapshotPayload payload) {
        if (payload == null || payload.origin() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        DISPLAYS.put(payload.origin(), new Display(
                payload.origin(),
                payload.range(),
                payload.mode(),
                payload.storms(),
                payload.tracks(),
                payload.polygons(),
                payload.risk(),
                now + DISPLAY_MILLIS
        ));
    }

    public static List<Display> active() {
        long now = System.currentTimeMillis();
        // Expired entries are pruned only when active is called, so stale displays stay in memory
        // until the next read.
        DISPLAYS.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() < now);
        return List.copyOf(DISPLAYS.values());
    }

    public static void discard(BlockPos origin) {
        if (origin != null) {
            DISPLAYS.remove(origin);
        }
    }

    /**
     * Immutable view of one payload plus the wall-clock time at which it stops being returned.
     */
    public record Display(BlockPos origin, int range, int mode, List<RadarStormSnapshot> storms,
                          List<ForecastTrackSnapshot> tracks, List<ForecastPolygonSnapshot> polygons,
                          ForecastRiskSnapshot risk, long expiresAtMillis) {
    }
}
