// Stand-in for Minecraft's MinecraftServer: holds the levels, the player list, the advancements
// and the tick count; the host launcher builds it and drives its ticks.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private int tickCount;

    // host: an empty server; levels join it when built (new ServerLevel(server, key, seed)).
    public MinecraftServer() {
    }

    // host: registers a level (done by the ServerLevel constructor).
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        ServerLevel level = levels.get(Level.OVERWORLD);
        return level != null ? level : levels.values().stream().findFirst().orElse(null);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public int getTickCount() {
        return tickCount;
    }

    // host: counts one server tick (call once per tick, around the levels' ticks).
    public void incrementTickCount() {
        tickCount++;
    }

    // host: one whole server tick without events: the tick count and every level's tick.
    public void tickLevels() {
        tickCount++;
        for (ServerLevel level : getAllLevels()) {
            level.tick();
        }
    }

    public boolean isDedicatedServer() {
        return false;
    }

}
