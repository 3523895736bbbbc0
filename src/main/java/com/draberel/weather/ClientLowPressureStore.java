/*
 * Holds the latest low-pressure snapshots from the server and keeps them for twelve seconds after
 * each sync. A null payload or list stores an empty list.
 */
package com.draberel.weather;

import com.draberel.network.LowPressureSyncPayload;

import java.util.List;

public final class ClientLowPressureStore {
    private static final long EXPIRE_MILLIS = 12_000L;
    private static List<LowPressureSyncPayload.LowPressureSnapshot> systems = List.of();
    private static long expiresAtMillis;

    private ClientLowPressureStore() {
    }

    public static void accept(LowPressureSyncPayload payload) {
        systems = payload == null || payload.systems() == null ? List.of() : payload.systems();
        expiresAtMillis = System.currentTimeMillis() + EXPIRE_MILLIS;
    }

    public static List<LowPressureSyncPayload.LowPressureSnapshot> active() {
        // Once past the deadline the list is replaced with an empty one and stays empty until the
        // next accept.
        if (System.currentTimeMillis() > expiresAtMillis) {
            systems = List.of();
        }
        return systems;
    }
}
