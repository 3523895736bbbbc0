// Stand-in for Minecraft's ClientLevel: the client's view of the one server level. Blocks, block entities,
// heights, biomes and time are read from that level (as the chunks would give them); its other entities are the
// client's own copies, made, moved and dropped from the server's each client tick (as the entity packets do); rain and thunder are the client's own (copied from the server when it changes, as the game events
// do, and freely set by the client); particles and local sounds are recorded here.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final Level server;
    private final List<Player> players = new ArrayList<>();
    private final Map<Integer, Entity> copies = new LinkedHashMap<>();
    private float lastServerRain = -1.0F;
    private float lastServerThunder = -1.0F;

    // host: the client's view of this server level.
    public ClientLevel(Level server) {
        super(server.dimension(), true, server.getSeed());
        this.server = server;
        syncWeather();
    }

    // host: the client's own player.
    public void addPlayer(Player player) {
        players.add(player);
        addEntityQuietly(player);
    }

    // host: takes the server's rain and thunder when they changed there (the game events' job).
    public void syncWeather() {
        float rain = server.getRainLevel(1.0F);
        float thunder = server.isRaining() || rain > 0.0F ? server.getThunderLevel(1.0F) / Math.max(rain, 1.0E-6F) : 0.0F;
        if (rain != lastServerRain) {
            setRainLevel(rain);
            lastServerRain = rain;
        }
        if (thunder != lastServerThunder) {
            setThunderLevel(thunder);
            lastServerThunder = thunder;
        }
    }

    // The server's raining and thundering flags (the start and stop raining events' job).
    @Override
    public LevelData getLevelData() {
        return server.getLevelData();
    }

    // host: the client copies of the server's other entities: new ones made (same type and id), each one moved, turned and
    // given the server's motion, tick count and entity data; removed ones dropped.
    public void syncEntities() {
        for (Entity from : server.getAllEntities()) {
            if (from instanceof Player || from.isRemoved()) {
                continue;
            }
            Entity copy = copies.get(from.getId());
            if (copy == null || copy.getType() != from.getType()) {
                copy = from.getType().create(this);
                if (copy == null) {
                    continue;
                }
                copy.setId(from.getId());
                copy.moveTo(from.getX(), from.getY(), from.getZ(), from.getYRot(), from.getXRot());
                copies.put(from.getId(), copy);
            }
            copy.setOldPosAndRot();
            copy.setPos(from.getX(), from.getY(), from.getZ());
            copy.setYRot(from.getYRot());
            copy.setXRot(from.getXRot());
            copy.setDeltaMovement(from.getDeltaMovement());
            copy.tickCount = from.tickCount;
            copy.getEntityData().assignValuesForHost(from.getEntityData());
        }
        copies.values().removeIf(copy -> {
            Entity from = server.getEntity(copy.getId());
            boolean gone = from == null || from.isRemoved() || from.getType() != copy.getType();
            if (gone) {
                copy.discard();
            }
            return gone;
        });
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public List<? extends Player> players() {
        return players;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return server.getFluidState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return server.getBlockEntity(pos);
    }

    @Override
    public Collection<BlockEntity> getBlockEntities() {
        return server.getBlockEntities();
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return server.getHeight(type, x, z);
    }

    @Override
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return server.getHeightmapPos(type, pos);
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return server.canSeeSky(pos);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return server.getBiome(pos);
    }

    @Override
    public int getSeaLevel() {
        return server.getSeaLevel();
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public long getDayTime() {
        return server.getDayTime();
    }

    @Override
    public Entity getEntity(int id) {
        Entity own = super.getEntity(id);
        return own != null ? own : copies.get(id);
    }

    @Override
    public Collection<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(players);
        all.addAll(copies.values());
        return all;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
