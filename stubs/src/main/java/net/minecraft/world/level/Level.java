// Stand-in for Minecraft's Level: the shared world model. Block states are a sparse map over a flat
// generated terrain (bedrock at min Y, stone, dirt, a surface block at the surface Y) whose surface
// block and biome the host sets per region; heightmaps are read from the blocks with vanilla's
// meaning; it holds entities, block entities (made by their EntityBlock, ticked by its ticker),
// game/day time, rain and thunder, a random, and records block changes, sounds and particles.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import host.HostOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Registry<Level>> DIMENSION_REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_end"));
    private static final int WORLD_LIMIT = 30_000_000;

    public final boolean isClientSide;
    public final RandomSource random;
    private final ResourceKey<Level> dimension;
    private final long seed;
    /**
     * The build range is fixed here for every dimension; Minecraft takes it from the dimension
     * type, where the Nether and the End span Y 0 to 255.
     */
    private final int minBuildHeight = -64;
    private final int maxBuildHeight = 320;
    private int surfaceY = 63;
    private int seaLevel = 63;
    private Block defaultSurface = Blocks.GRASS_BLOCK;
    private Holder<Biome> defaultBiome = Biomes.holder(Biomes.PLAINS);
    private final List<Region<Block>> surfaceRegions = new ArrayList<>();
    private final List<Region<Integer>> surfaceHeightRegions = new ArrayList<>();
    private final List<Region<Holder<Biome>>> biomeRegions = new ArrayList<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Long, CompoundTag> lastUpdateTags = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private long gameTime;
    private long dayTime;
    protected float rainLevel;
    protected float oRainLevel;
    protected float thunderLevel;
    protected float oThunderLevel;
    private int particleCount;
    private final java.util.Map<String, Integer> particleKinds = new java.util.TreeMap<>();
    private int neighborUpdates;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, long seed) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.seed = seed;
        this.random = RandomSource.create(seed);
    }

    private record Region<V>(int minX, int minZ, int maxX, int maxZ, V value) {
        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    // ---- identity ----
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public abstract MinecraftServer getServer();

    public long getSeed() {
        return seed;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        // Always the empty registry access here, whereas Minecraft returns the registries the
        // world was loaded with.
        return RegistryAccess.EMPTY;
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    public abstract List<? extends Player> players();

    // ---- host: terrain setup ----
    // host: Y of the generated surface block everywhere no region overrides it (default 63).
    public void setSurfaceY(int y) {
        this.surfaceY = y;
    }

    // host: the generated surface block outside every region (default grass_block).
    public void setDefaultSurface(Block block) {
        this.defaultSurface = block;
    }

    // host: surface block of the columns minX..maxX, minZ..maxZ (inclusive); later regions win.
    public void setSurface(int minX, int minZ, int maxX, int maxZ, Block block) {
        surfaceRegions.add(new Region<>(Math.min(minX, maxX), Math.min(minZ, maxZ), Math.max(minX, maxX), Math.max(minZ, maxZ), block));
    }

    // host: surface block and surface Y of a region (e.g. a sea floor lower than the land).
    public void setSurface(int minX, int minZ, int maxX, int maxZ, Block block, int y) {
        setSurface(minX, minZ, maxX, maxZ, block);
        surfaceHeightRegions.add(new Region<>(Math.min(minX, maxX), Math.min(minZ, maxZ), Math.max(minX, maxX), Math.max(minZ, maxZ), y));
    }

    // host: biome of the columns minX..maxX, minZ..maxZ (inclusive); later regions win.
    public void setBiome(int minX, int minZ, int maxX, int maxZ, Holder<Biome> biome) {
        biomeRegions.add(new Region<>(Math.min(minX, maxX), Math.min(minZ, maxZ), Math.max(minX, maxX), Math.max(minZ, maxZ), biome));
    }

    // host: biome of a region by vanilla name ("desert", "ocean", "snowy_plains"...).
    public void setBiome(int minX, int minZ, int maxX, int maxZ, String biomeName) {
        Holder<Biome> holder = Biomes.holder(biomeName);
        if (holder == null) {
            throw new IllegalArgumentException("Unknown biome " + biomeName);
        }
        setBiome(minX, minZ, maxX, maxZ, holder);
    }

    // host: the biome everywhere no region overrides it (default plains).
    public void setDefaultBiome(Holder<Biome> biome) {
        this.defaultBiome = biome;
    }

    private static <V> V lookup(List<Region<V>> regions, int x, int z, V fallback) {
        for (int i = regions.size() - 1; i >= 0; i--) {
            Region<V> region = regions.get(i);
            if (region.contains(x, z)) {
                return region.value();
            }
        }
        return fallback;
    }

    // host: the generated surface Y of a column.
    public int surfaceYAt(int x, int z) {
        return lookup(surfaceHeightRegions, x, z, surfaceY);
    }

    /** The block the flat generator puts at a position (before any change). */
    public BlockState generatedState(int x, int y, int z) {
        int top = surfaceYAt(x, z);
        if (y > top) {
            return Blocks.AIR.defaultBlockState();
        }
        if (y == minBuildHeight) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        Block surface = lookup(surfaceRegions, x, z, defaultSurface);
        if (y == top) {
            return surface.defaultBlockState();
        }
        if (y >= top - 3) {
            boolean sandy = surface == Blocks.SAND || surface == Blocks.RED_SAND || surface == Blocks.WATER;
            return (sandy ? Blocks.SAND : Blocks.DIRT).defaultBlockState();
        }
        return Blocks.STONE.defaultBlockState();
    }

    // ---- blocks ----
    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < minBuildHeight || y >= maxBuildHeight;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < WORLD_LIMIT && Math.abs(pos.getZ()) < WORLD_LIMIT;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    private BlockState getBlockState(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) {
            // Minecraft returns void air outside the build range rather than plain air.
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = blocks.get(key(x, y, z));
        return state != null ? state : generatedState(x, y, z);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        long k = key(x, y, z);
        blocks.put(k, state);
        columnTop.merge(columnKey(x, z), y, Math::max);
        BlockEntity oldEntity = blockEntities.get(k);
        if (oldEntity != null && old.getBlock() != state.getBlock()) {
            oldEntity.setRemoved();
            blockEntities.remove(k);
            oldEntity = null;
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            if (oldEntity == null) {
                BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
                if (created != null) {
                    created.setLevel(this);
                    blockEntities.put(k, created);
                }
            } else {
                oldEntity.setBlockState(state);
            }
        }
        HostOutput.add("block", x + "," + y + "," + z + " " + blockId(old) + " -> " + blockId(state));
        // Only the neighbour flag is acted on here. With the client flag set, Minecraft also sends
        // the change to clients through sendBlockUpdated. Unless told not to, it updates neighbour
        // shapes, spending recursionLeft. It also runs the old and new blocks' remove and place
        // hooks.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            blockUpdated(pos, old.getBlock());
        }
        return true;
    }

    private static String blockId(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id == null ? String.valueOf(state.getBlock()) : id.toString();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        if (getBlockState(pos).liquid()) {
            return false;
        }
        // A waterlogged block becomes plain air here; Minecraft puts the block form of its fluid
        // in its place, so the water stays.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Breaks the block (a liquid stays, as in vanilla); drops are not simulated. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir() || state.liquid()) {
            return false;
        }
        // A waterlogged block also becomes plain air, and no break sound or particles are
        // recorded; Minecraft leaves the water and plays the break effects.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    /** Neighbour updates have no effect in the stand-in (no redstone); they are only counted. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        neighborUpdates++;
    }

    // host: how many neighbour updates were asked for.
    public int getNeighborUpdateCount() {
        return neighborUpdates;
    }

    /** Records the block entity's update tag as the packet a client would get. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity entity = getBlockEntity(pos);
        if (entity != null) {
            lastUpdateTags.put(key(pos.getX(), pos.getY(), pos.getZ()), entity.getUpdateTag(registryAccess()));
        }
    }

    // host: the last block entity update tag sent for this position (what the client would load), or null.
    public CompoundTag getLastUpdateTag(BlockPos pos) {
        return lastUpdateTags.get(key(pos.getX(), pos.getY(), pos.getZ()));
    }

    /** Redstone power a block at pos emits toward the given direction. */
    public int getSignal(BlockPos pos, net.minecraft.core.Direction direction) {
        // Only the block's own signal counts here; for a block that conducts redstone, Minecraft
        // also takes the strongest direct signal its neighbours feed into it.
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    // ---- block entities ----
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.get(key(pos.getX(), pos.getY(), pos.getZ()));
        return entity == null || entity.isRemoved() ? null : entity;
    }

    // host: puts a block entity (e.g. one loaded from a saved tag) at its position.
    public void setBlockEntity(BlockEntity entity) {
        // Nothing checks that the block at this position takes a block entity; Minecraft's chunk
        // does not store one when the block has none.
        BlockPos pos = entity.getBlockPos();
        entity.setLevel(this);
        entity.clearRemoved();
        blockEntities.put(key(pos.getX(), pos.getY(), pos.getZ()), entity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(key(pos.getX(), pos.getY(), pos.getZ()));
        if (entity != null) {
            entity.setRemoved();
        }
    }

    // host: every live block entity.
    public Collection<BlockEntity> getBlockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** Ticks each block entity through its block's ticker. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            if (entity.isRemoved()) {
                continue;
            }
            BlockPos pos = entity.getBlockPos();
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntityTicker ticker = entityBlock.getTicker(this, state, entity.getType());
                if (ticker != null) {
                    ticker.tick(this, pos, state, entity);
                }
            }
        }
    }

    // ---- heights ----
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    public int getMaxBuildHeight() {
        return maxBuildHeight;
    }

    public int getHeight() {
        return maxBuildHeight - minBuildHeight;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    // host: sea level (default 63).
    public void setSeaLevel(int seaLevel) {
        this.seaLevel = seaLevel;
    }

    /** First free Y above the top block the heightmap type counts (min build height if none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Predicate<BlockState> counts = type.isOpaque();
        int top = Math.min(maxBuildHeight - 1, Math.max(surfaceYAt(x, z), columnTop.getOrDefault(columnKey(x, z), minBuildHeight)));
        for (int y = top; y >= minBuildHeight; y--) {
            if (counts.test(getBlockState(x, y, z))) {
                return y + 1;
            }
        }
        return minBuildHeight;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public boolean canSeeSky(BlockPos pos) {
        // Judged by the motion-blocking heightmap here; Minecraft judges it by full sky light, so
        // under glass the two answers differ.
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    // ---- chunks ----
    public boolean isLoaded(BlockPos pos) {
        // Every position inside the horizontal limit counts as loaded here, as hasChunkAt and
        // hasChunk also assume; Minecraft answers from the chunks actually loaded.
        return isInWorldBounds(pos);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return Math.abs(pos.getX()) < WORLD_LIMIT && Math.abs(pos.getZ()) < WORLD_LIMIT;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return Math.abs(chunkX) < (WORLD_LIMIT >> 4) && Math.abs(chunkZ) < (WORLD_LIMIT >> 4);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // A new chunk object is built on every call, where Minecraft returns the one it holds
        // loaded.
        return new LevelChunk(this, chunkX, chunkZ);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    // ---- biomes ----
    public Holder<Biome> getBiome(BlockPos pos) {
        // The biome depends only on X and Z here; Minecraft keeps biomes per cell of four blocks
        // along all three axes, so they can change with height.
        return lookup(biomeRegions, pos.getX(), pos.getZ(), defaultBiome);
    }

    // ---- time ----
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    // host: sets the game time.
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** One tick of the clocks (game time and day time). */
    protected void tickTime() {
        gameTime++;
        // The day clock always advances here; Minecraft's server stops it while the daylight-cycle
        // game rule is off.
        dayTime++;
    }

    public boolean isDay() {
        // Day is judged from the clock alone here; Minecraft uses sky darkening, which rain and
        // thunder also raise, and never counts a fixed-time dimension as day.
        long time = Math.floorMod(dayTime, 24000L);
        return time < 12300L || time > 23850L;
    }

    public boolean isNight() {
        return !isDay();
    }

    // ---- weather ----
    public float getRainLevel(float partialTick) {
        return oRainLevel + (rainLevel - oRainLevel) * partialTick;
    }

    public void setRainLevel(float level) {
        float clamped = Math.max(0.0F, Math.min(1.0F, level));
        this.oRainLevel = clamped;
        this.rainLevel = clamped;
    }

    public float getThunderLevel(float partialTick) {
        return (oThunderLevel + (thunderLevel - oThunderLevel) * partialTick) * getRainLevel(partialTick);
    }

    public void setThunderLevel(float level) {
        float clamped = Math.max(0.0F, Math.min(1.0F, level));
        this.oThunderLevel = clamped;
        this.thunderLevel = clamped;
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    public boolean isThundering() {
        return getThunderLevel(1.0F) > 0.9F;
    }

    /** The level's own weather flags. */
    public abstract LevelData getLevelData();

    /** Raining here: raining, open to the sky, and the biome rains (not snows) at this height. */
    public boolean isRainingAt(BlockPos pos) {
        if (!isRaining() || !canSeeSky(pos)) {
            return false;
        }
        if (getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos).getY() > pos.getY()) {
            return false;
        }
        return getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    // ---- entities ----
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) {
            return false;
        }
        entity.setLevel(this);
        if (!isClientSide && NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.put(entity.getId(), entity);
        HostOutput.add("entity", "spawned " + entityTypeId(entity) + " #" + entity.getId()
                + " at " + fmt(entity.getX()) + "," + fmt(entity.getY()) + "," + fmt(entity.getZ()));
        return true;
    }

    private static String fmt(double value) {
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    private static String entityTypeId(Entity entity) {
        ResourceLocation id = entity.getType() == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id == null ? entity.getClass().getSimpleName() : id.toString();
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    // host: every entity in the level (players included).
    public Collection<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    // host: adds an entity without the spawn record (e.g. the host's own player).
    protected void addEntityQuietly(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
    }

    /** Ticks each live entity that is not a player, then drops the removed ones. */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.isRemoved() && !(entity instanceof Player)) {
                entity.tick();
            }
        }
        removeDiscardedEntities();
    }

    // host: drops entities that were removed (discarded, killed) and records them.
    public void removeDiscardedEntities() {
        entities.values().removeIf(entity -> {
            if (entity.isRemoved()) {
                HostOutput.add("entity", "removed " + entityTypeId(entity) + " #" + entity.getId());
                return true;
            }
            return false;
        });
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) {
                    found.add(cast);
                }
            }
        }
        return found;
    }

    // ---- sounds and particles ----
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The excluded player makes no difference to the record; a Minecraft server level sends
        // the sound to every nearby player except that one.
        recordSound(sound, x, y, z, volume, pitch);
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        recordSound(sound, entity.getX(), entity.getY(), entity.getZ(), volume, pitch);
    }

    /** Plays on this side only: recorded on a client level, nothing on a server level (as in vanilla). */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        if (isClientSide) {
            recordSound(sound, x, y, z, volume, pitch);
        }
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    protected void recordSound(SoundEvent sound, double x, double y, double z, float volume, float pitch) {
        ResourceLocation id = sound == null ? null : sound.getLocation();
        HostOutput.add("sound", id + " at " + fmt(x) + "," + fmt(y) + "," + fmt(z)
                + String.format(java.util.Locale.ROOT, " volume %.2f pitch %.2f", volume, pitch));
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        // Counted on either side; in Minecraft a server level's addParticle does nothing, and
        // server particles go out through sendParticles instead.
        countParticleKind(particle);
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        countParticleKind(particle);
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        countParticleKind(particle);
    }

    private void countParticleKind(ParticleOptions particle) {
        particleCount++;
        ResourceLocation id = particle == null ? null : net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getKey(particle.getType());
        String kind = id == null ? "?" : id.toString();
        if (particle instanceof net.minecraft.core.particles.ItemParticleOption item) {
            kind += " " + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item.getItem().getItem());
        }
        particleKinds.merge(kind, 1, Integer::sum);
    }

    // host: how many vanilla particles of each type (an item particle: with its item) were added since the last call.
    public java.util.Map<String, Integer> drainParticleKindsForHost() {
        java.util.Map<String, Integer> copy = new java.util.TreeMap<>(particleKinds);
        particleKinds.clear();
        return copy;
    }

    // host: how many particles were spawned or sent in this level.
    public int getParticleCount() {
        return particleCount;
    }

    protected void countParticles(int count) {
        particleCount += Math.max(0, count);
    }
}
