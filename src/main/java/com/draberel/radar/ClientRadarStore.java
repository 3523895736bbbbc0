/*
 * Keeps, on the client, the latest radar snapshot for each origin position in a concurrent map,
 * and a new arrival replaces the older one. Lookups return either one origin's storms or every
 * stored storm together.
 */
package com.draberel.radar;

import com.draberel.network.RadarSnapshotPayload;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

public final class ClientRadarStore {
    private static final Map<BlockPos, RadarSnapshotPayload> SNAPSHOTS = new ConcurrentHashMap<>();

    private ClientRadarStore() {
    }

    public static void accept(RadarSnapshotPayload payload) {
        SNAPSHOTS.put(payload.origin(), payload);
    }

    public static List<RadarStormSnapshot> stormsFor(BlockPos origin) {
        RadarSnapshotPayload payload = SNAPSHOTS.get(origin);
        return payload == null ? List.of() : payload.storms();
    }

    public static List<RadarStormSnapshot> allStorms() {
        // A storm reported by two origins appears once for each origin.
        return SNAPSHOTS.values().stream().flatMap(payload -> payload.storms().stream()).toList();
    }
}
