/*
 * Buffers storm state tags received from the server, keyed by storm id, until a consumer takes
 * them. Each tag is copied on arrival. consume removes and returns the entry, so each state is
 * handed out once, and a newer payload for the same id replaces one not yet consumed.
 */
package com.draberel.weather;

import com.draberel.network.StormStateSyncPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;

public final class ClientStormStateStore {
    private static final Map<Long, CompoundTag> PENDING_STATES = new ConcurrentHashMap<>();

    private ClientStormStateStore() {
    }

    public static void accept(StormStateSyncPayload payload) {
        PENDING_STATES.put(payload.stormId(), payload.state().copy());
    }

    public static CompoundTag consume(long stormId) {
        return PENDING_STATES.remove(stormId);
    }
}
