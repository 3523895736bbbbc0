/*
 * Sends one storm's state, keyed by a numeric id, as an NBT compound inside a custom network
 * payload. The codec writes the id as a long and then the compound, and read takes them back in
 * that same order. Both direct construction and decoding pass through the compact constructor, so
 * a payload never holds a null state.
 */
package com.draberel.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record StormStateSyncPayload(long stormId, CompoundTag state) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StormStateSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("expandedweather2dynamics", "storm_state_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StormStateSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            StormStateSyncPayload::read
    );

    /**
     * Copying the tag means later edits by the sender cannot change a payload that is already
     * built, and a null tag becomes an empty compound.
     */
    public StormStateSyncPayload {
        state = state == null ? new CompoundTag() : state.copy();
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeLong(stormId);
        buf.writeNbt(state);
    }

    private static StormStateSyncPayload read(RegistryFriendlyByteBuf buf) {
        long stormId = buf.readLong();
        CompoundTag state = buf.readNbt();
        return new StormStateSyncPayload(stormId, state == null ? new CompoundTag() : state);
    }
}
