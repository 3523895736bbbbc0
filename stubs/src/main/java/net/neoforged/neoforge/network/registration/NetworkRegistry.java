// Stand-in for NeoForge's NetworkRegistry: the registered payload types (codec and handler per direction),
// the one simulated connection (server player <-> client player) and the client/server main-thread work queues.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);
    private static final Map<ResourceLocation, Entry<?>> CLIENTBOUND = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> SERVERBOUND = new LinkedHashMap<>();
    private static final ArrayDeque<Runnable> CLIENT_QUEUE = new ArrayDeque<>();
    private static final ArrayDeque<Runnable> SERVER_QUEUE = new ArrayDeque<>();
    private static final List<String> DELIVERED = new ArrayList<>();
    private static ServerPlayer connectedPlayer;
    private static Player clientPlayer;

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(boolean toClient, CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                         IPayloadHandler<T> handler) {
        Map<ResourceLocation, Entry<?>> map = toClient ? CLIENTBOUND : SERVERBOUND;
        if (map.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered for this direction");
        }
        map.put(type.id(), new Entry<>(codec, handler));
    }

    // host: the one connection: this server player's client is played by clientPlayer (may be set later or null).
    public static void connect(ServerPlayer serverPlayer, Player client) {
        connectedPlayer = serverPlayer;
        clientPlayer = client;
    }

    // host: the client-side player handed to clientbound handlers.
    public static void setClientPlayer(Player client) {
        clientPlayer = client;
    }

    // host: run the work clientbound handlers queued; call once per client tick.
    public static void runClientQueue() {
        runQueue(CLIENT_QUEUE);
    }

    // host: run the work serverbound handlers queued; call once per server tick.
    public static void runServerQueue() {
        runQueue(SERVER_QUEUE);
    }

    // host: payload ids delivered since the last call ("clientbound <id>" / "serverbound <id>"), then forgotten.
    public static List<String> drainDelivered() {
        List<String> out = new ArrayList<>(DELIVERED);
        DELIVERED.clear();
        return out;
    }

    // host: forget registrations, queues and the connection (for a fresh start in the same JVM).
    public static void reset() {
        CLIENTBOUND.clear();
        SERVERBOUND.clear();
        CLIENT_QUEUE.clear();
        SERVER_QUEUE.clear();
        DELIVERED.clear();
        connectedPlayer = null;
        clientPlayer = null;
    }

    public static boolean hasChannel(ResourceLocation id) {
        return CLIENTBOUND.containsKey(id) || SERVERBOUND.containsKey(id);
    }

    public static void deliverToClient(ServerPlayer target, CustomPacketPayload payload) {
        Entry<?> entry = lookup(CLIENTBOUND, payload, "clientbound");
        CustomPacketPayload decoded = roundTrip(entry, payload, target);
        if (connectedPlayer != null && target != connectedPlayer) {
            return; // only one client is simulated; other players' connections just take the bytes
        }
        DELIVERED.add("clientbound " + payload.type().id());
        entry.handle(decoded, new Context(clientPlayer, CLIENT_QUEUE));
    }

    public static void deliverToServer(CustomPacketPayload payload) {
        if (connectedPlayer == null) {
            throw new IllegalStateException("No connection to a server: the host has not connected a player");
        }
        Entry<?> entry = lookup(SERVERBOUND, payload, "serverbound");
        CustomPacketPayload decoded = roundTrip(entry, payload, connectedPlayer);
        DELIVERED.add("serverbound " + payload.type().id());
        entry.handle(decoded, new Context(connectedPlayer, SERVER_QUEUE));
    }

    private static Entry<?> lookup(Map<ResourceLocation, Entry<?>> map, CustomPacketPayload payload, String direction) {
        Entry<?> entry = map.get(payload.type().id());
        if (entry == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered as " + direction);
        }
        return entry;
    }

    /** Encodes with the registered STREAM_CODEC into bytes and decodes them again, as the wire would. */
    private static CustomPacketPayload roundTrip(Entry<?> entry, CustomPacketPayload payload, Player player) {
        ByteBuf backing = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(backing, player.registryAccess());
            entry.encode(buf, payload);
            CustomPacketPayload decoded = entry.codec.decode(buf);
            if (backing.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " was larger than expected, found "
                        + backing.readableBytes() + " bytes extra");
            }
            return decoded;
        } finally {
            backing.release();
        }
    }

    private static void runQueue(ArrayDeque<Runnable> queue) {
        int count = queue.size();
        for (int i = 0; i < count && !queue.isEmpty(); i++) {
            queue.poll().run();
        }
    }

    private static final class Entry<T extends CustomPacketPayload> {
        final StreamCodec<? super RegistryFriendlyByteBuf, T> codec;
        final IPayloadHandler<T> handler;

        Entry(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            this.codec = codec;
            this.handler = handler;
        }

        @SuppressWarnings("unchecked")
        void encode(RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
            codec.encode(buf, (T) payload);
        }

        @SuppressWarnings("unchecked")
        void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }

    private record Context(Player player, ArrayDeque<Runnable> queue) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            queue.add(() -> {
                try {
                    task.run();
                    future.complete(null);
                } catch (RuntimeException e) {
                    // as the game's task queue: the failure is logged and the queue goes on
                    LOGGER.error("Error running queued payload work", e);
                    future.completeExceptionally(e);
                }
            });
            return future;
        }
    }
}
