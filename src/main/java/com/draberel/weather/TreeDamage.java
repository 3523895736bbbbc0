/*
 * Each qualifying call draws random points in a disc around the storm's position and finds the
 * surface at each. It walks down that column to the first log and strips it only if the local wind
 * there beats the threshold for that trunk's thickness. Cheap gates run first: config switches, a
 * present storm and position, a dynamic vortex that is not absorbed or decaying, the tick
 * interval, and the storm's peak wind. Work per call is bounded twice: by the number of logs
 * changed and by six draws per allowed change.
 */
package com.draberel.weather;

import com.draberel.Config;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.storm.StormObject;

/**
 * On every 4th game tick, a strong dynamic vortex strips the bark off logs inside its damage path,
 * turning them into their stripped form. The damage surveyor later counts those logs.
 */
public final class TreeDamage {
    /**
     * Twenty pairs: log and wood for eight overworld trees, plus stem and hyphae for both nether
     * fungi. A block missing from this map is not treated as a log here.
     */
    private static final Map<Block, Block> STRIPPED = Map.ofEntries(
            Map.entry(Blocks.OAK_LOG, Blocks.STRIPPED_OAK_LOG), Map.entry(Blocks.SPRUCE_LOG, Blocks.STRIPPED_SPRUCE_LOG),
            Map.entry(Blocks.BIRCH_LOG, Blocks.STRIPPED_BIRCH_LOG), Map.entry(Blocks.JUNGLE_LOG, Blocks.STRIPPED_JUNGLE_LOG),
            Map.entry(Blocks.ACACIA_LOG, Blocks.STRIPPED_ACACIA_LOG), Map.entry(Blocks.DARK_OAK_LOG, Blocks.STRIPPED_DARK_OAK_LOG),
            Map.entry(Blocks.MANGROVE_LOG, Blocks.STRIPPED_MANGROVE_LOG), Map.entry(Blocks.CHERRY_LOG, Blocks.STRIPPED_CHERRY_LOG),
            Map.entry(Blocks.OAK_WOOD, Blocks.STRIPPED_OAK_WOOD), Map.entry(Blocks.SPRUCE_WOOD, Blocks.STRIPPED_SPRUCE_WOOD),
            Map.entry(Blocks.BIRCH_WOOD, Blocks.STRIPPED_BIRCH_WOOD), Map.entry(Blocks.JUNGLE_WOOD, Blocks.STRIPPED_JUNGLE_WOOD),
            Map.entry(Blocks.ACACIA_WOOD, Blocks.STRIPPED_ACACIA_WOOD), Map.entry(Blocks.DARK_OAK_WOOD, Blocks.STRIPPED_DARK_OAK_WOOD),
            Map.entry(Blocks.MANGROVE_WOOD, Blocks.STRIPPED_MANGROVE_WOOD), Map.entry(Blocks.CHERRY_WOOD, Blocks.STRIPPED_CHERRY_WOOD),
            Map.entry(Blocks.CRIMSON_STEM, Blocks.STRIPPED_CRIMSON_STEM), Map.entry(Blocks.WARPED_STEM, Blocks.STRIPPED_WARPED_STEM),
            Map.entry(Blocks.CRIMSON_HYPHAE, Blocks.STRIPPED_CRIMSON_HYPHAE), Map.entry(Blocks.WARPED_HYPHAE, Blocks.STRIPPED_WARPED_HYPHAE));

    private TreeDamage() {
    }

    public static void tick(ServerLevel level, StormObject storm, DynamicStormState state) {
        if (!Config.DAMAGE_ENABLED.get()
                || !Config.DAMAGE_TREE_DEBARKING.get()
                || storm == null
                || storm.pos == null
                || !DynamicStormController.isDynamicVortex(storm)
                || state.isAbsorbedOrDecaying()
                || level.getGameTime() % 4L != 0L) {
            return;
        }
        double debarkMph = Config.DAMAGE_TREE_DEBARK_MPH.get();
        // If even the storm's peak wind is below the threshold, no sampled point could pass, so
        // sampling is skipped.
        if (TornadoWindField.maxWindMph(storm) < debarkMph) {
            return;
        }
        // The same per-tick budget as the impact pass: half the per-storm block limit, capped at 12.
        int budget = Math.max(0, Math.min(Config.DAMAGE_MAX_BLOCKS_PER_STORM_PER_TICK.get() / 2, 12));
        // Half the damage path width, but never under 4 blocks. A path 20 blocks wide gives a
        // radius of 10.
        double radius = Math.max(4.0D, state.damagePathWidth() * 0.5D);
        int changed = 0;
        // A budget of 12 allows up to 72 draws but stops at the 12th change. A budget of 0 makes
        // no draws at all.
        for (int i = 0; i < budget * 6 && changed < budget; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            // The square root spreads points evenly over the disc's area instead of crowding them
            // near the centre.
            double distance = Math.sqrt(level.random.nextDouble()) * radius;
            BlockPos column = BlockPos.containing(storm.pos.x + Math.cos(angle) * distance, storm.pos.y, storm.pos.z + Math.sin(angle) * distance);
            // Unloaded columns are skipped rather than read.
            if (!level.isLoaded(column)) {
                continue;
            }
            BlockPos top = BlockGrabSafety.safeSurface(level, column, Heightmap.Types.WORLD_SURFACE);
            // A null surface from BlockGrabSafety means the column is not sampled.
            if (top == null) {
                continue;
            }
            // Trunks are looked for from the canopy top down to just above the ground.
            for (BlockPos pos = top.below(); pos.getY() > top.getY() - 12; pos = pos.below()) {
                // From the block below the surface position down to 11 blocks under it.
                BlockState log = level.getBlockState(pos);
                Block stripped = STRIPPED.get(log.getBlock());
                if (stripped == null) {
                    // Leaves and air are passed through. Any other non-log block ends the column,
                    // so logs below it are never reached.
                    if (log.is(BlockTags.LEAVES) || log.isAir()) {
                        continue;
                    }
                    break;
                }
                // This is the local wind at the log's centre, which can be well below the storm's
                // peak checked earlier.
                double wind = TornadoWindField.sample(storm, level, Vec3.atCenterOf(pos)).strongestLocalMph();
                // A trunk two logs thick counts as a heavy tree and needs the stronger wind.
                double needed = isThickTrunk(level, pos, log.getBlock()) ? Config.DAMAGE_HEAVY_TREE_DEBARK_MPH.get() : debarkMph;
                // A log whose wind falls short ends the column; the logs below it are not tried.
                if (wind < needed) {
                    break;
                }
                // The stripped block keeps the original log's axis.
                if (BlockGrabSafety.safeSetBlock(level, pos, stripped.withPropertiesOf(log), Block.UPDATE_ALL)) {
                    changed++;
                }
                // At most one log per column is tried, whether or not stripping succeeded.
                break;
            }
        }
    }

    /**
     * True when any of the four horizontal neighbours is the same log block. A stripped neighbour
     * or a different wood does not count.
     */
    private static boolean isThickTrunk(ServerLevel level, BlockPos pos, Block log) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(pos.relative(direction)).is(log)) {
                return true;
            }
        }
        return false;
    }
}
