// Stand-in for NeoForge's IPayloadContext: the receiving side's player and main-thread work queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The client player for clientbound payloads, the sending ServerPlayer for serverbound ones. */
    Player player();

    /** Queues the work for the receiving side's next tick. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
