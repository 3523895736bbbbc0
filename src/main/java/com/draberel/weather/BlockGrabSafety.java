/*
 * Wraps the block reads and writes used for wind damage in exception guards and a per-level cache
 * that lives for one tick. sample builds a BlockSample snapshot through createSample and stores it
 * in that level's TickCache under the packed position. The cache is cleared whenever the level's
 * game time differs from the time stored with it. The write helpers invalidate the touched entry
 * after every attempt, even a failed one, so a later sample in the same tick reads the block
 * again. The can* checks and resistanceMph combine sample flags with Config switches, and the two
 * surface methods find column heights.
 */
package com.draberel.weather;

import com.draberel.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public final class BlockGrabSafety {
    /**
     * Keyed weakly by Level, so a cache does not by itself keep a level reachable. WeakHashMap is
     * not thread-safe, so every access below locks on this map.
     */
    private static final Map<Level, TickCache> CACHES = new WeakHashMap<>();

    private BlockGrabSafety() {
    }

    /**
     * Reuses a sample made earlier in the same tick when knownState is null or is the same
     * instance as the cached state; otherwise it builds a new sample and replaces the entry. A
     * null level or pos gives an invalid sample at the origin, which is never cached.
     */
    public static BlockSample sample(Level level, BlockPos pos, BlockState knownState) {
        if (level == null || pos == null) {
            return BlockSample.invalid(BlockPos.ZERO);
        }

        long gameTime = safeGameTime(level);
        synchronized (CACHES) {
            TickCache cache = CACHES.computeIfAbsent(level, ignored -> new TickCache());
            // Samples are only reused within the same game tick
            if (cache.gameTime != gameTime) {
                cache.gameTime = gameTime;
                cache.samples.clear();
            }

            long key = pos.asLong();
            BlockSample cached = cache.samples.get(key);
            // Block states are shared instances, so identity comparison is enough. A caller
            // passing a state that differs from the cached one forces a rebuild, which catches a
            // change made without invalidate.
            if (cached != null && (knownState == null || cached.state() == knownState)) {
                return cached;
            }

            BlockSample sample = createSample(level, pos, knownState);
            cache.samples.put(key, sample);
            return sample;
        }
    }

    /**
     * Removes only this position's entry. It does nothing when the level has no cache yet.
     */
    public static void invalidate(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }

        synchronized (CACHES) {
            TickCache cache = CACHES.get(level);
            if (cache != null) {
                cache.samples.remove(pos.asLong());
            }
        }
    }

    /**
     * Acts on any block whose state has an OPEN property that is currently false. The check uses
     * the sample's state, which may be from earlier in this tick. On success it writes the opened
     * state with UPDATE_ALL, notifies neighbours and drops the cached entry.
     */
    public static boolean tryOpenDoor(Level level, BlockSample sample) {
        if (level == null || sample == null || !sample.valid()) {
            return false;
        }

        BlockState state = sample.state();
        try {
            if (!state.hasProperty(BlockStateProperties.OPEN) || state.getValue(BlockStateProperties.OPEN)) {
                return false;
            }
            level.setBlock(sample.pos(), state.setValue(BlockStateProperties.OPEN, true), Block.UPDATE_ALL);
            level.updateNeighborsAt(sample.pos(), state.getBlock());
            invalidate(level, sample.pos());
            return true;
        } catch (RuntimeException ignored) {
            // Also invalidated on failure, because setBlock may already have changed the block
            // before throwing.
            invalidate(level, sample.pos());
            return false;
        }
    }

    /**
     * Returns setBlock's own result. It returns false on null input or an exception, and the cache
     * entry is dropped in both cases.
     */
    public static boolean safeSetBlock(Level level, BlockPos pos, BlockState state, int flags) {
        if (level == null || pos == null || state == null) {
            return false;
        }

        try {
            boolean changed = level.setBlock(pos, state, flags);
            invalidate(level, pos);
            return changed;
        } catch (RuntimeException ignored) {
            invalidate(level, pos);
            return false;
        }
    }

    /**
     * Same pattern as safeSetBlock, around destroyBlock with the caller's drop flag.
     */
    public static boolean safeDestroyBlock(Level level, BlockPos pos, boolean dropBlock) {
        if (level == null || pos == null) {
            return false;
        }

        try {
            boolean destroyed = level.destroyBlock(pos, dropBlock);
            invalidate(level, pos);
            return destroyed;
        } catch (RuntimeException ignored) {
            invalidate(level, pos);
            return false;
        }
    }

    /**
     * Returns the first free position above the heightmap, or null when the column is not loaded
     * or a read fails. On a ServerLevel it uses only a chunk already in memory (getChunkNow) whose
     * heightmap is primed. Other levels fall back to getHeightmapPos.
     */
    public static BlockPos safeSurface(Level level, BlockPos column, Heightmap.Types type) {
        if (level == null || column == null || type == null || !safeLoaded(level, column)) {
            return null;
        }

        if (level instanceof ServerLevel serverLevel) {
            try {
                // Shifting right by four floors toward negative infinity, so x = 31 gives chunk 1
                // and x = -1 gives chunk -1.
                int chunkX = SectionPos.blockToSectionCoord(column.getX());
                int chunkZ = SectionPos.blockToSectionCoord(column.getZ());
                ChunkAccess chunk = serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null || !chunk.hasPrimedHeightmap(type)) {
                    return null;
                }
                // Local column inside the chunk. For x = -17 the chunk index is -2 and the local x
                // is -17 & 15 = 15.
                // The chunk heightmap gives the top block's Y; one above it is the first free Y,
                // as getHeightmapPos gives below.
                int y = chunk.getHeight(type, column.getX() & 15, column.getZ() & 15) + 1;
                // A result at or below the bottom build limit means the heightmap found no block
                // in this column.
                if (y <= serverLevel.getMinBuildHeight()) {
                    return null;
                }
                // Keeps the result inside the world. With a max build height of 320, a block at Y
                // 319 gives y = 320, which is clamped back to 319.
                int maxY = serverLevel.getMaxBuildHeight() - 1;
                if (y > maxY) {
                    y = maxY;
                }
                return new BlockPos(column.getX(), y, column.getZ());
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        try {
            return level.getHeightmapPos(type, column).immutable();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Tries the MOTION_BLOCKING_NO_LEAVES surface first, then WORLD_SURFACE. It then scans down
     * from just below that surface, skipping air and blocks listed by isVortexAnchorIgnored, and
     * returns the position above the first other block or fluid. If nothing qualifies, or a read
     * throws, it returns the heightmap surface.
     */
    public static BlockPos vortexGroundSurface(Level level, BlockPos column) {
        if (level == null || column == null || !safeLoaded(level, column)) {
            return null;
        }

        BlockPos surface = safeSurface(level, column, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        if (surface == null) {
            surface = safeSurface(level, column, Heightmap.Types.WORLD_SURFACE);
        }
        if (surface == null) {
            return null;
        }

        // Example: a surface at Y 80 gives startY 79. With a bottom limit of -64, minY = max(-64,
        // -17) = -17, so at most 97 layers are checked.
        int startY = MthClamp(surface.getY() - 1, level.getMinBuildHeight(), level.getMaxBuildHeight() - 1);
        int minY = Math.max(level.getMinBuildHeight(), startY - 96);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(column.getX(), startY, column.getZ());

        // Scan downward past trees and structures to the first natural ground block
        for (int y = startY; y >= minY; y--) {
            cursor.setY(y);
            BlockState state;
            try {
                state = level.getBlockState(cursor);
            } catch (RuntimeException ignored) {
                break;
            }
            if (state.isAir()) {
                continue;
            }
            // Fluid counts as ground, so over water the anchor sits on top of the first fluid
            // block.
            if (!state.getFluidState().isEmpty()) {
                return cursor.above().immutable();
            }
            if (!isVortexAnchorIgnored(state)) {
                return cursor.above().immutable();
            }
        }

        return surface.immutable();
    }

    /**
     * Takes the preserve flag from Config.
     */
    public static boolean canEdit(BlockSample sample) {
        return canEdit(sample, Config.DAMAGE_PRESERVE_INVENTORY_BLOCK_ENTITIES.get());
    }

    /**
     * A negative destroy speed marks an unbreakable block. Invalid and unloaded samples also carry
     * -1, so they fail here twice. With preservation on, any block entity blocks editing, not only
     * inventories.
     */
    public static boolean canEdit(BlockSample sample, boolean preserveBlockEntities) {
        return sample != null
                && sample.valid()
                && sample.loaded()
                && !sample.air()
                && !sample.fluid()
                && !sample.protectedBlock()
                && sample.destroySpeed() >= 0.0F
                && (!preserveBlockEntities || !sample.hasBlockEntity());
    }

    /**
     * Builds on canEdit with the configured preserve flag. Soil is excluded when its config switch
     * is on. With wind resistance disabled, every editable block qualifies; otherwise the wind
     * must reach the block's threshold.
     */
    public static boolean canPickupByWind(BlockSample sample, double windMph) {
        if (!canEdit(sample)) {
            return false;
        }
        if (Config.DAMAGE_NEVER_PICKUP_SOIL.get() && isNeverPickupTerrain(sample)) {
            return false;
        }
        if (!Config.DAMAGE_WIND_RESISTANCE.get()) {
            return true;
        }
        return windMph >= resistanceMph(sample);
    }

    /**
     * Uses the same base checks as canEdit, but handles block entities separately. They can be hit
     * only when impact damage on block entities is enabled, and with preservation on only
     * Container block entities are spared.
     */
    public static boolean canImpactDamageByWind(BlockSample sample, double windMph) {
        if (sample == null
                || !sample.valid()
                || !sample.loaded()
                || sample.air()
                || sample.fluid()
                || sample.protectedBlock()) {
            return false;
        }

        if (Config.DAMAGE_NEVER_PICKUP_SOIL.get() && isNeverPickupTerrain(sample)) {
            return false;
        }

        // Example: a sign's block entity, which is not a Container, can be damaged with both
        // switches on, while a chest cannot.
        if (sample.hasBlockEntity()) {
            if (!Config.DAMAGE_BLOCK_ENTITY_IMPACT_DAMAGE.get()
                    || (Config.DAMAGE_PRESERVE_INVENTORY_BLOCK_ENTITIES.get() && sample.inventoryBlockEntity())) {
                return false;
            }
        }

        if (sample.destroySpeed() < 0.0F) {
            return false;
        }

        return !Config.DAMAGE_WIND_RESISTANCE.get() || windMph >= resistanceMph(sample);
    }

    /**
     * An exact list of soil blocks, compared by block rather than by tag. It is consulted only
     * when DAMAGE_NEVER_PICKUP_SOIL is on.
     */
    public static boolean isNeverPickupTerrain(BlockSample sample) {
        if (sample == null || !sample.valid()) {
            return false;
        }
        BlockState state = sample.state();
        return state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.DIRT)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.PODZOL)
                || state.is(Blocks.MYCELIUM)
                || state.is(Blocks.FARMLAND)
                || state.is(Blocks.DIRT_PATH)
                || state.is(Blocks.MUD)
                || state.is(Blocks.CLAY);
    }

    /**
     * The first matching tier wins, in order heavy, log or stone, wood, weak, then hardness bands.
     * Each tier floors its Config value at a fixed minimum, so the config can only raise a
     * threshold. Glass at hardness 0.3 misses stone (which needs 1.5) and wood, so it lands in
     * weak at 65 mph or more. An invalid sample gets MAX_VALUE, which no wind reaches.
     */
    public static double resistanceMph(BlockSample sample) {
        if (sample == null || !sample.valid()) {
            return Double.MAX_VALUE;
        }

        BlockState state = sample.state();
        if (isHeavyLike(state, sample.destroySpeed())) {
            return Math.max(200.0, Config.DAMAGE_HEAVY_PICKUP_MPH.get());
        }
        if (isLogLike(state) || isStoneLike(state, sample.destroySpeed())) {
            return Math.max(136.0, Config.DAMAGE_STONE_PICKUP_MPH.get());
        }
        if (isWoodLike(state)) {
            return Math.max(115.0, Config.DAMAGE_WOOD_PICKUP_MPH.get());
        }
        if (isWeakLike(state, sample.destroySpeed())) {
            return Math.max(65.0, Config.DAMAGE_EF0_PICKUP_MPH.get());
        }

        // Fallback bands for blocks no category claimed: hardness 0.8 gives the wood floor of 115,
        // 3.0 gives 136, and 7.0 gives 200. Hardness 8 and above is already caught by isHeavyLike.
        float hardness = sample.destroySpeed();
        if (hardness <= 1.5F) {
            return Math.max(115.0, Config.DAMAGE_WOOD_PICKUP_MPH.get());
        }
        if (hardness <= 6.0F) {
            return Math.max(136.0, Config.DAMAGE_STONE_PICKUP_MPH.get());
        }
        return Math.max(200.0, Config.DAMAGE_HEAVY_PICKUP_MPH.get());
    }

    /**
     * Builds the snapshot, turning any failed read into an invalid sample. An unloaded position
     * gets a sample that looks like protected air with no block entity, which fails every can*
     * check.
     */
    private static BlockSample createSample(Level level, BlockPos pos, BlockState knownState) {
        BlockPos immutable = pos.immutable();
        boolean loaded = safeLoaded(level, immutable);
        if (!loaded) {
            return new BlockSample(immutable, Blocks.AIR.defaultBlockState(), false, true, false, true, false, false, -1.0F, false);
        }

        // A caller-supplied state is trusted without a world read, so it must describe this
        // position.
        BlockState state = knownState;
        if (state == null) {
            try {
                state = level.getBlockState(immutable);
            } catch (RuntimeException ignored) {
                return BlockSample.invalid(immutable);
            }
        }

        boolean air;
        boolean fluid;
        boolean protectedBlock;
        float destroySpeed;
        try {
            air = state.isAir();
            fluid = !state.getFluidState().isEmpty();
            // A block is protected when it is on the fixed list or when the CompatHooks check
            // reports it.
            protectedBlock = isProtected(state) || CompatHooks.isValkyrienBlockInteractionUnsafe(level, immutable, state);
            destroySpeed = state.getDestroySpeed(level, immutable);
        } catch (RuntimeException ignored) {
            return BlockSample.invalid(immutable);
        }

        boolean hasBlockEntity;
        boolean inventoryBlockEntity;
        try {
            BlockEntity blockEntity = level.getBlockEntity(immutable);
            hasBlockEntity = blockEntity != null;
            inventoryBlockEntity = blockEntity instanceof Container;
        } catch (RuntimeException ignored) {
            // Assume the worst so the block is left alone
            hasBlockEntity = true;
            inventoryBlockEntity = true;
        }

        return new BlockSample(immutable, state, true, air, fluid, protectedBlock, hasBlockEntity, inventoryBlockEntity, destroySpeed, true);
    }

    /**
     * Treats a throwing isLoaded as unloaded, so callers skip the position.
     */
    private static boolean safeLoaded(Level level, BlockPos pos) {
        try {
            return level.isLoaded(pos);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * If reading the game time throws, this returns Long.MIN_VALUE, the same value a new TickCache
     * starts with.
     */
    private static long safeGameTime(Level level) {
        try {
            return level.getGameTime();
        } catch (RuntimeException ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Exact blocks that wind never edits or damages.
     */
    private static boolean isProtected(BlockState state) {
        return state.is(Blocks.BEDROCK)
                || state.is(Blocks.END_PORTAL)
                || state.is(Blocks.END_PORTAL_FRAME)
                || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.COMMAND_BLOCK)
                || state.is(Blocks.CHAIN_COMMAND_BLOCK)
                || state.is(Blocks.REPEATING_COMMAND_BLOCK)
                || state.is(Blocks.STRUCTURE_BLOCK)
                || state.is(Blocks.JIGSAW)
                || state.is(Blocks.BARRIER)
                || state.is(Blocks.LIGHT);
    }

    /**
     * Blocks the ground scan steps past as vegetation or building material rather than terrain.
     * Besides tags, it matches substrings of the registry path, so modded blocks in any namespace
     * whose path contains, for example, "slab" are skipped too. A null state counts as ignored.
     */
    private static boolean isVortexAnchorIgnored(BlockState state) {
        if (state == null) {
            return true;
        }

        return state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS)
                || state.is(BlockTags.PLANKS)
                || state.is(BlockTags.WOODEN_DOORS)
                || state.is(BlockTags.WOODEN_STAIRS)
                || state.is(BlockTags.WOODEN_SLABS)
                || state.is(BlockTags.WOODEN_FENCES)
                || state.is(BlockTags.FENCE_GATES)
                || state.is(BlockTags.CAVE_VINES)
                || state.is(BlockTags.REPLACEABLE_BY_TREES)
                || state.is(Blocks.BAMBOO)
                || state.is(Blocks.COCOA)
                || state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.BRICKS)
                || state.is(Blocks.TERRACOTTA)
                || idPathContains(state.getBlock(), "log")
                || idPathContains(state.getBlock(), "wood")
                || idPathContains(state.getBlock(), "plank")
                || idPathContains(state.getBlock(), "stem")
                || idPathContains(state.getBlock(), "hyphae")
                || idPathContains(state.getBlock(), "fence")
                || idPathContains(state.getBlock(), "door")
                || idPathContains(state.getBlock(), "trapdoor")
                || idPathContains(state.getBlock(), "stairs")
                || idPathContains(state.getBlock(), "slab")
                || idPathContains(state.getBlock(), "wall")
                || idPathContains(state.getBlock(), "glass")
                || idPathContains(state.getBlock(), "pane")
                || idPathContains(state.getBlock(), "brick")
                || idPathContains(state.getBlock(), "cobble")
                || idPathContains(state.getBlock(), "terracotta")
                || idPathContains(state.getBlock(), "concrete")
                || idPathContains(state.getBlock(), "wool")
                || idPathContains(state.getBlock(), "carpet")
                || idPathContains(state.getBlock(), "hay");
    }

    /**
     * Any block at hardness 0.6 or lower is weak, whatever its tags.
     */
    private static boolean isWeakLike(BlockState state, float hardness) {
        return hardness <= 0.6F
                || state.is(BlockTags.CROPS)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.REPLACEABLE_BY_TREES)
                || idPathContains(state.getBlock(), "glass")
                || idPathContains(state.getBlock(), "pane");
    }

    private static boolean isWoodLike(BlockState state) {
        return state.is(BlockTags.PLANKS)
                || state.is(BlockTags.WOODEN_DOORS)
                || state.is(BlockTags.WOODEN_STAIRS)
                || state.is(BlockTags.WOODEN_SLABS)
                || state.is(BlockTags.WOODEN_FENCES)
                || state.is(BlockTags.FENCE_GATES)
                || idPathContains(state.getBlock(), "wood")
                || idPathContains(state.getBlock(), "planks");
    }

    /**
     * Substring matches such as "log" apply to any path containing those letters, not only to wood
     * blocks.
     */
    private static boolean isLogLike(BlockState state) {
        return state.is(BlockTags.LOGS)
                || idPathContains(state.getBlock(), "log")
                || idPathContains(state.getBlock(), "stem")
                || idPathContains(state.getBlock(), "hyphae");
    }

    /**
     * The hardness gate of 1.5 keeps soft blocks whose path merely contains "stone" out of the
     * stone tier.
     */
    private static boolean isStoneLike(BlockState state, float hardness) {
        return hardness >= 1.5F
                && (state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.STONE_BRICKS)
                || state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.BRICKS)
                || state.is(Blocks.TERRACOTTA)
                || idPathContains(state.getBlock(), "stone")
                || idPathContains(state.getBlock(), "brick")
                || idPathContains(state.getBlock(), "concrete"));
    }

    /**
     * Hardness 8 or more is enough on its own; the listed blocks qualify at any hardness.
     */
    private static boolean isHeavyLike(BlockState state, float hardness) {
        return hardness >= 8.0F
                || state.is(Blocks.OBSIDIAN)
                || state.is(Blocks.CRYING_OBSIDIAN)
                || state.is(Blocks.ANCIENT_DEBRIS)
                || state.is(Blocks.IRON_BLOCK)
                || state.is(Blocks.COPPER_BLOCK)
                || state.is(Blocks.GOLD_BLOCK)
                || state.is(Blocks.DIAMOND_BLOCK)
                || state.is(Blocks.NETHERITE_BLOCK)
                || idPathContains(state.getBlock(), "steel");
    }

    /**
     * Matches against the id path only, never the namespace. A null key gives false.
     */
    private static boolean idPathContains(Block block, String text) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return id != null && id.getPath().contains(text);
    }

    /**
     * Example: clamping 400 to -64..319 gives 319, and clamping -70 gives -64.
     */
    private static int MthClamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Snapshot of one position at sampling time. valid is false when a read failed or the chunk
     * was not loaded.
     */
    public record BlockSample(
            BlockPos pos,
            BlockState state,
            boolean loaded,
            boolean air,
            boolean fluid,
            boolean protectedBlock,
            boolean hasBlockEntity,
            boolean inventoryBlockEntity,
            float destroySpeed,
            boolean valid
    ) {
        /**
         * Every flag is set so each can* check rejects it: air, protected, block entity, inventory
         * and negative hardness.
         */
        private static BlockSample invalid(BlockPos pos) {
            return new BlockSample(pos.immutable(), Blocks.AIR.defaultBlockState(), false, true, false, true, true, true, -1.0F, false);
        }
    }

    /**
     * Per-level cache: gameTime records which tick the samples belong to, and samples is keyed by
     * BlockPos.asLong.
     */
    private static final class TickCache {
        private long gameTime = Long.MIN_VALUE;
        private final Map<Long, BlockSample> samples = new HashMap<>();
    }
}
