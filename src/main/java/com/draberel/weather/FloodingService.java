/*
 * Places water source blocks on natural ground under heavy rain, run from a per-level server tick.
 * On each scan interval, tick spends one shared block budget first on Weather2 storms and then on
 * the addon's active events. It turns each storm or event into a rain intensity and samples random
 * columns in a disk around it, or in a band along a squall line. Each sample passes through
 * tryPlaceFloodWater, which needs listed soil below, an air or soft-plant block to replace, and a
 * low spot, nearby water or very heavy rain, plus depth under the configured maximum. The budget
 * counts placed blocks, not attempts.
 */
package com.draberel.weather;

import com.draberel.Config;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class FloodingService {
    private FloodingService() {
    }

    /**
     * Runs only on the server when flooding is enabled, once per interval of at least 5 ticks; an
     * interval of 40 runs at game times 0, 40 and 80. Each sampler returns the budget left over,
     * so storms earlier in the list can use it all before addon events get any.
     */
    public static void tick(ServerLevel level) {
        if (level == null || level.isClientSide() || !Config.FLOODING_ENABLED.get()) {
            return;
        }

        long gameTime = level.getGameTime();
        int interval = Math.max(5, Config.FLOODING_SCAN_INTERVAL_TICKS.get());
        if ((gameTime % interval) != 0L) {
            return;
        }

        int budget = Math.max(0, Config.FLOODING_MAX_BLOCKS_PER_TICK.get());
        if (budget <= 0) {
            return;
        }

        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager != null) {
            // Loops over a copy, so the manager's list is not iterated directly while water is
            // being placed.
            for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
                if (budget <= 0) {
                    return;
                }
                if (!(object instanceof StormObject storm) || storm.pos == null || storm.isDead) {
                    continue;
                }
                double intensity = weather2RainIntensity(storm);
                if (intensity < Config.FLOODING_RAIN_THRESHOLD.get()) {
                    continue;
                }

                // A storm of size 30 with intensity 0.6 gives max(66, 72 + 57) = 129, which is
                // then held between 48 and the configured range.
                double range = Mth.clamp(Math.max(storm.getSize() * 2.2D, 72.0D + (intensity * 95.0D)), 48.0D, Config.FLOODING_RANGE_BLOCKS.get());
                budget = sampleFloodArea(level, storm.pos, range, intensity, budget);
            }
        }

        for (AddonWeatherEvent event : AddonWeatherEventService.activeEvents(level)) {
            if (budget <= 0) {
                return;
            }
            double intensity = addonRainIntensity(event);
            if (intensity < Config.FLOODING_RAIN_THRESHOLD.get()) {
                continue;
            }
            // Squall lines that have both endpoints are sampled along a band; every other event
            // uses a disk.
            if (event.type() == StormSubtype.SQUALL_LINE && event.lineStart() != null && event.lineEnd() != null) {
                budget = sampleFloodLine(level, event, intensity, budget);
            } else {
                // Hurricanes reach 1.15 times their radius and other events 2 times, at least 48
                // and at most the configured range; a hurricane of radius 100 gives 115.
                double range = Math.min(Config.FLOODING_RANGE_BLOCKS.get(), Math.max(48.0D, event.radius() * (event.type() == StormSubtype.HURRICANE ? 1.15D : 2.0D)));
                budget = sampleFloodArea(level, event.position(), range, intensity, budget);
            }
        }
    }

    /**
     * The thunder stage or active precipitation gives 0.34 plus 0.13 per stage, so a stage value
     * of 3 gives 0.73. The hail stage adds 0.22, and water-type or tropical storms add 0.32. The
     * total is clamped to the range 0 to 1.65.
     */
    private static double weather2RainIntensity(StormObject storm) {
        if (storm == null) {
            return 0.0D;
        }

        double value = 0.0D;
        if (storm.levelCurIntensityStage >= StormObject.STATE_THUNDER || storm.isPrecipitating()) {
            value = 0.34D + (Math.max(0, storm.levelCurIntensityStage) * 0.13D);
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_HAIL) {
            value += 0.22D;
        }
        if (storm.stormType == StormObject.TYPE_WATER || DynamicStormController.isNativeTropicalCyclone(storm) || DynamicStormController.isNativeHurricane(storm)) {
            value += 0.32D;
        }
        return Mth.clamp(value, 0.0D, 1.65D);
    }

    private static double addonRainIntensity(AddonWeatherEvent event) {
        if (event.type() == StormSubtype.HURRICANE) {
            return Mth.clamp(0.92D + (event.maxWindMph() / 260.0D), 0.0D, 1.80D);
        }
        if (event.type() == StormSubtype.SQUALL_LINE) {
            return Mth.clamp(0.58D + (event.maxWindMph() / 180.0D), 0.0D, 1.25D);
        }
        if (event.type() == StormSubtype.WATERSPOUT) {
            return Mth.clamp(0.42D + (event.maxWindMph() / 220.0D), 0.0D, 0.85D);
        }
        return 0.0D;
    }

    /**
     * Taking the square root of a uniform random number spreads samples evenly over the disk area
     * instead of bunching them at the centre. Attempts are five times the budget, held between 6
     * and 64, so a budget of 4 gives 20 attempts and a budget of 20 gives 64.
     */
    private static int sampleFloodArea(ServerLevel level, Vec3 center, double radius, double intensity, int budget) {
        int attempts = Math.min(64, Math.max(6, budget * 5));
        for (int i = 0; i < attempts && budget > 0; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            double distance = Math.sqrt(level.random.nextDouble()) * radius;
            Vec3 sample = center.add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
            if (tryPlaceFloodWater(level, sample, intensity)) {
                budget--;
            }
        }
        return budget;
    }

    private static int sampleFloodLine(ServerLevel level, AddonWeatherEvent event, double intensity, int budget) {
        Vec3 start = event.lineStart();
        Vec3 end = event.lineEnd();
        if (start == null || end == null) {
            return budget;
        }
        Vec3 line = end.subtract(start);
        // A horizontal perpendicular to the line; a line with no horizontal length uses the X
        // axis. Samples fall between the endpoints and up to 0.8 times the event radius to either
        // side.
        Vec3 normal = line.horizontalDistanceSqr() < 1.0E-5D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(-line.z, 0.0D, line.x).normalize();
        int attempts = Math.min(64, Math.max(6, budget * 5));
        for (int i = 0; i < attempts && budget > 0; i++) {
            Vec3 point = start.lerp(end, level.random.nextDouble()).add(normal.scale((level.random.nextDouble() - 0.5D) * event.radius() * 1.6D));
            if (tryPlaceFloodWater(level, point, intensity)) {
                budget--;
            }
        }
        return budget;
    }

    /**
     * Water goes into the surface position, and the block below it must be listed soil with no
     * block entity. Cheap checks run first, and the depth scan runs last.
     */
    private static boolean tryPlaceFloodWater(ServerLevel level, Vec3 sample, double intensity) {
        BlockPos column = BlockPos.containing(sample);
        if (!level.isLoaded(column)) {
            return false;
        }

        BlockPos surface = BlockGrabSafety.safeSurface(level, column, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        if (surface == null || !level.isLoaded(surface)) {
            return false;
        }

        BlockPos ground = surface.below();
        BlockState groundState = level.getBlockState(ground);
        if (!isTerrainSurface(groundState) || level.getBlockEntity(ground) != null) {
            return false;
        }

        BlockState current = level.getBlockState(surface);
        // Columns that already hold water are rejected, so they never use up budget.
        if (current.getFluidState().is(FluidTags.WATER)) {
            return false;
        }
        if (!isFloodReplaceable(current) || level.getBlockEntity(surface) != null) {
            return false;
        }

        // A column that is neither a low spot nor within 5 blocks of water needs an intensity of
        // at least 1.05.
        if (!isLowPoolingColumn(level, surface) && !nearExistingWater(level, surface, 5) && intensity < 1.05D) {
            return false;
        }
        // Depth counts at most 8 blocks, so a configured maximum above 8 never stops placement.
        if (floodDepth(level, surface) >= Config.FLOODING_MAX_DEPTH_BLOCKS.get()) {
            return false;
        }

        // UPDATE_ALL triggers a block update and sends the change to clients.
        return BlockGrabSafety.safeSetBlock(level, surface, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static boolean isFloodReplaceable(BlockState state) {
        return state.isAir()
                || state.is(BlockTags.REPLACEABLE_BY_TREES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.CROPS);
    }

    private static boolean isTerrainSurface(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.DIRT)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.PODZOL)
                || state.is(Blocks.MYCELIUM)
                || state.is(Blocks.FARMLAND)
                || state.is(Blocks.DIRT_PATH)
                || state.is(Blocks.MUD)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.SAND)
                || state.is(Blocks.RED_SAND)
                || state.is(Blocks.GRAVEL);
    }

    /**
     * Checks the 8 points on a square 4 blocks out; if 5 or more have a surface at least as high,
     * the column counts as a basin.
     */
    private static boolean isLowPoolingColumn(ServerLevel level, BlockPos surface) {
        int rim = 0;
        for (int dx = -4; dx <= 4; dx += 4) {
            for (int dz = -4; dz <= 4; dz += 4) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                BlockPos sample = surface.offset(dx, 0, dz);
                BlockPos neighbor = BlockGrabSafety.safeSurface(level, sample, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
                if (neighbor != null && neighbor.getY() >= surface.getY()) {
                    rim++;
                }
            }
        }
        return rim >= 5;
    }

    /**
     * Searches a horizontal disk of radius 5, one block above and below, and returns at the first
     * water found; unloaded positions are skipped.
     */
    private static boolean nearExistingWater(ServerLevel level, BlockPos surface, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if ((dx * dx) + (dz * dz) > radius * radius) {
                    continue;
                }
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos pos = surface.offset(dx, dy, dz);
                    if (level.isLoaded(pos) && level.getFluidState(pos).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Counts unbroken water straight down from just below the surface, stopping at 8 blocks or the
     * world's minimum build height.
     */
    private static int floodDepth(Level level, BlockPos surface) {
        int depth = 0;
        int y = surface.getY() - 1;
        while (y >= level.getMinBuildHeight() && depth < 8 && level.getFluidState(new BlockPos(surface.getX(), y, surface.getZ())).is(FluidTags.WATER)) {
            depth++;
            y--;
        }
        return depth;
    }
}
