// Stand-in for NeoForge's PacketDistributor: sends payloads over the simulated connection (encoded to bytes,
// decoded, handed to the other side's registered handler; see NetworkRegistry).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliverToClient(player, payload);
        for (CustomPacketPayload extra : payloads) {
            NetworkRegistry.deliverToClient(player, extra);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.deliverToServer(payload);
        for (CustomPacketPayload extra : payloads) {
            NetworkRegistry.deliverToServer(extra);
        }
    }
}
