// Stand-in for Minecraft's ServerLevel: the server side of the world model (see Level), with its
// players, saved data storage, chunk source, spawn point, vanilla weather cycle and a host tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private BlockPos spawnPos;
    private float spawnAngle;
    private boolean raining;
    private boolean thundering;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;

    // host: a server level of the given dimension; it registers itself with the server.
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, seed);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(registryAccess());
        this.chunkSource = new ServerChunkCache(this);
        this.spawnPos = new BlockPos(0, surfaceYAt(0, 0) + 1, 0);
        if (server != null) {
            server.addLevel(this);
        }
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    // host: puts a player into this level (and the server's player list).
    public void addNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
            addEntityQuietly(player);
            if (server != null) {
                server.getPlayerList().add(player);
            }
        }
    }

    // host: takes a player out of this level.
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        if (server != null) {
            server.getPlayerList().remove(player);
        }
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    public float getSharedSpawnAngle() {
        return spawnAngle;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.spawnPos = pos.immutable();
        this.spawnAngle = angle;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved() && entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByUUID(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** Sends particles to the players; here they are only counted. Returns how many players got them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        countParticles(count == 0 ? 1 : count);
        return players.size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance,
            double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        countParticles(count == 0 ? 1 : count);
        return true;
    }

    // ---- weather (vanilla's cycle: levels move 0.01 per tick toward the raining/thundering flags) ----
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = weatherTime;
        this.thunderTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    // host: sets the weather at once (flags and levels), as if it had fully faded in.
    public void setWeatherNow(boolean raining, boolean thundering) {
        setWeatherParameters(raining ? 0 : 6000, raining ? 6000 : 0, raining, thundering);
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }

    @Override
    public LevelData getLevelData() {
        return new LevelData(raining, thundering);
    }

    private void advanceWeatherCycle() {
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
        }
        if (rainTime > 0) {
            rainTime--;
        }
        if (thunderTime > 0) {
            thunderTime--;
        }
        oThunderLevel = thunderLevel;
        thunderLevel = Math.max(0.0F, Math.min(1.0F, thunderLevel + (thundering ? 0.01F : -0.01F)));
        oRainLevel = rainLevel;
        rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel + (raining ? 0.01F : -0.01F)));
    }

    // host: one world tick: weather, clocks, block entities, entities. The launcher fires
    // LevelTickEvent.Pre/Post around it.
    public void tick() {
        advanceWeatherCycle();
        tickTime();
        tickBlockEntities();
        tickEntities();
    }
}
