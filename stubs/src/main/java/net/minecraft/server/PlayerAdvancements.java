// Stand-in for Minecraft's PlayerAdvancements: a player's advancement progress; each completed advancement
// is recorded to host.HostOutput as ("advancement", player + " " + id).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import host.HostOutput;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder.id(), id -> new AdvancementProgress(holder.value()));
    }

    /** Grants one criterion; true if it was newly granted. Completing the advancement records it. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        if (!wasDone && p.isDone()) {
            HostOutput.add("advancement", player.getGameProfile().getName() + " " + holder.id());
        }
        return true;
    }
}
