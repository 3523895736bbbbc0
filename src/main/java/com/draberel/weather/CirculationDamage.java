/*
 * Applies one storm's secondary circulations to the server world each tick, pushing nearby living
 * entities and randomly damaging surface blocks. tick is the single entry point; it walks the
 * parent's multi-vortex sub-vortices and then its touched-down, unabsorbed satellite tornadoes,
 * each switched on by its own config flag. Sub-vortices and satellites each pair an entity-wind
 * pass with a block-damage pass. Wind strength always comes from sampling the parent's full wind
 * field, raised for blocks by the circulation's own wind scaled down with distance. Every block
 * edit goes through the grab-safety helpers, which can veto a position.
 */
package com.draberel.weather;

import com.draberel.Config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.storm.StormObject;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public final class CirculationDamage {
    private CirculationDamage() {
    }

    /**
     * Does nothing when damage is disabled or the parent has no position. Sub-vortices find the
     * ground under them; satellites use the parent's ground height (its y when it has none).
     */
    public static void tick(ServerLevel level, StormObject parent, DynamicStormState state) {
        if (!Config.DAMAGE_ENABLED.get() || parent == null || parent.pos == null) {
            return;
        }
        // The pushed set is created once per parent per tick, so it spans all of that parent's
        // sub-vortices but not its satellites, which can push the same entity again.
        if (Config.MULTIVORTEX_ENABLED.get()) {
            // Entities already pushed by one of this parent's sub-vortices during this tick.
            Set<Entity> pushed = new HashSet<>();
            for (DynamicStormState.SubVortex subVortex : state.subVortices()) {
                Vec3 center = TornadoWindField.subVortexGroundCenter(level, parent, subVortex, parent.pos.y);
                applySubVortexEntityWind(level, parent, subVortex, center, pushed);
                applySubVortexBlockDamage(level, parent, subVortex, center);
            }
        }
        if (Config.SATELLITE_TORNADOES_REAL_CIRCULATION.get()) {
            for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
                if (!satellite.touchedDown() || satellite.absorbed()) {
                    continue;
                }
                Vec3 center = DynamicStormController.satelliteCenter(parent, satellite, parent.posGround != null ? parent.posGround.y : parent.pos.y);
                applyEntityWind(level, parent, satellite, center);
                applyBlockDamage(level, parent, satellite, center);
            }
        }
    }

    private static void applySubVortexEntityWind(ServerLevel level, StormObject parent, DynamicStormState.SubVortex subVortex, Vec3 center, Set<Entity> pushed) {
        // Search radius is the parent's base wind radius times the sub-vortex fraction (floored at
        // 0.24) times 1.35, with a floor of 10 blocks. Example: base 40 and fraction 0.5 give 40 ×
        // 0.5 × 1.35 = 27.
        double radius = Math.max(10.0, DynamicStormController.baseRadiusForWind(parent) * Math.max(0.24, subVortex.radiusFraction()) * 1.35);
        AABB box = new AABB(center.x - radius, center.y - 10.0, center.z - radius, center.x + radius, center.y + 72.0, center.z + radius);
        // Box spans 10 blocks below to 72 above the ground center, so lofted entities stay in
        // range; creative players are never moved.
        for (Entity entity : level.getEntities((Entity) null, box, candidate -> candidate.isAlive())) {
            if (entity instanceof Player player && player.isCreative()) {
                continue;
            }
            TornadoWindField.WindSample sample = TornadoWindField.sample(parent, level, entity.position());
            // The sample comes from the parent's whole field at the entity, not from this
            // sub-vortex alone, so an entity in the box can still be skipped when local wind is
            // under 55 mph.
            if (sample.strongestLocalMph() < 55.0) {
                continue;
            }
            // The parent field push is applied once per entity, even where sub-vortex boxes overlap.
            if (!pushed.add(entity)) {
                continue;
            }
            entity.setDeltaMovement(entity.getDeltaMovement().add(TornadoWindField.mphToEntityDelta(sample.mphVector())));
            // Marks the entity so the changed motion is sent to clients.
            entity.hurtMarked = true;
        }
    }

    private static void applySubVortexBlockDamage(ServerLevel level, StormObject parent, DynamicStormState.SubVortex subVortex, Vec3 center) {
        int budget = Math.max(4, Config.SATELLITE_TORNADOES_DAMAGE_BLOCKS_PER_TICK.get());
        // Block damage runs only on even game ticks.
        if (budget <= 0 || level.getGameTime() % 2L != 0L) {
            return;
        }
        // Damage radius uses 0.72 of the scaled base radius, clamped to 4–26 blocks; samples then
        // reach out to 1.65 times that.
        double radius = Mth.clamp(DynamicStormController.baseRadiusForWind(parent) * Math.max(0.24, subVortex.radiusFraction()) * 0.72, 4.0, 26.0);
        double vortexWind = DynamicStormController.subVortexWindMph(parent, subVortex);
        int changed = 0;
        // Up to four attempts per allowed change (at least 8), and the loop also stops once budget
        // blocks have changed, so misses don't stall the tick.
        int attempts = Math.max(8, budget * 4);
        for (int i = 0; i < attempts && changed < budget; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform value spreads picks evenly over the disc's area
            // instead of bunching them at the center.
            double distance = Math.sqrt(level.random.nextDouble()) * radius * 1.65;
            BlockPos base = BlockPos.containing(center.x + Math.cos(angle) * distance, center.y, center.z + Math.sin(angle) * distance);
            if (!level.isLoaded(base)) {
                continue;
            }
            BlockPos safeSurface = BlockGrabSafety.safeSurface(level, base, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
            if (safeSurface == null) {
                continue;
            }
            // Targets the block under the surface with a random vertical shift of −1, 0 or +1.
            BlockPos pos = safeSurface.below().offset(0, level.random.nextInt(3) - 1, 0);
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockGrabSafety.BlockSample sample = BlockGrabSafety.sample(level, pos, null);
            if (!canEdit(sample)) {
                continue;
            }
            BlockState state = sample.state();
            Vec3 blockCenter = Vec3.atCenterOf(pos);
            // Inner weight falls linearly to zero at 2.2 radii. Example: radius 10 and a block 11
            // away gives 1 − 11/22 = 0.5, so a 200 mph vortex contributes 100 mph and clears the
            // 95 mph threshold.
            double innerWeight = Mth.clamp(1.0 - blockCenter.distanceTo(center) / Math.max(1.0, radius * 2.2), 0.0, 1.0);
            TornadoWindField.WindSample windSample = TornadoWindField.sample(parent, level, blockCenter);
            double wind = Math.max(windSample.strongestLocalMph(), vortexWind * innerWeight);
            if (wind < 95.0) {
                continue;
            }
            // Soft vegetation is simply cleared to air at 95 mph or more.
            if (state.is(BlockTags.CROPS) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.REPLACEABLE_BY_TREES)) {
                if (BlockGrabSafety.safeSetBlock(level, pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                    changed++;
                }
                continue;
            }
            if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
                    || state.is(Blocks.FARMLAND) || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM)) {
                // Soil becomes coarse dirt at 165 mph or more, otherwise dirt path; the check on
                // the next line skips blocks already of that kind, so they don't use up budget.
                BlockState replacement = wind >= 165.0 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.DIRT_PATH.defaultBlockState();
                if (!state.is(replacement.getBlock()) && BlockGrabSafety.safeSetBlock(level, pos, replacement, Block.UPDATE_ALL)) {
                    changed++;
                }
                continue;
            }

            // Everything else needs at least 135 mph before it can be destroyed.
            if (wind < 135.0) {
                continue;
            }
            float hardness = sample.destroySpeed();
            // Allowed hardness grows with the wind's excess over the block's resistance, with a
            // floor of 0.75. Example: 150 mph against 40 mph resistance gives (150 − 40 + 24) / 34
            // ≈ 3.94. A negative hardness marks an unbreakable block and is always skipped.
            double hardnessLimit = Math.max(0.75, (wind - BlockGrabSafety.resistanceMph(sample) + 24.0) / 34.0);
            if (hardness < 0.0f || hardness > hardnessLimit) {
                continue;
            }
            if (!BlockGrabSafety.canImpactDamageByWind(sample, wind)) {
                continue;
            }
            if (BlockGrabSafety.safeDestroyBlock(level, pos, false)) {
                changed++;
            }
        }
    }

    private static void applyEntityWind(ServerLevel level, StormObject parent, DynamicStormState.TornadoCirculationState satellite, Vec3 center) {
        // Satellites use a wider box than sub-vortices: 4.2 times the satellite radius (minimum
        // 8), from 24 below to 80 above center, with a lower 45 mph threshold.
        double radius = Math.max(8.0, DynamicStormController.satelliteRadius(parent, satellite) * 4.2);
        AABB box = new AABB(center.x - radius, center.y - 24.0, center.z - radius, center.x + radius, center.y + 80.0, center.z + radius);
        for (Entity entity : level.getEntities((Entity) null, box, candidate -> candidate.isAlive())) {
            if (entity instanceof Player player && player.isCreative()) {
                continue;
            }
            TornadoWindField.WindSample sample = TornadoWindField.sample(parent, level, entity.position());
            if (sample.strongestLocalMph() < 45.0) {
                continue;
            }
            entity.setDeltaMovement(entity.getDeltaMovement().add(TornadoWindField.mphToEntityDelta(sample.mphVector())));
            entity.hurtMarked = true;
        }
    }

    private static void applyBlockDamage(ServerLevel level, StormObject parent, DynamicStormState.TornadoCirculationState satellite, Vec3 center) {
        // Here the raw config budget is used, so zero or less turns satellite block damage off.
        int budget = Config.SATELLITE_TORNADOES_DAMAGE_BLOCKS_PER_TICK.get();
        if (budget <= 0 || level.getGameTime() % 2L != 0L) {
            return;
        }
        double radius = Math.max(4.0, DynamicStormController.satelliteRadius(parent, satellite));
        int attempts = Math.max(4, budget * 3);
        for (int i = 0; i < attempts; i++) {
            // Before each attempt, the satellite's own damage allowance for this game time is
            // drawn on; once it refuses, the whole pass ends.
            if (!satellite.tryConsumeDamage(level.getGameTime(), budget)) {
                return;
            }
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            double distance = Math.sqrt(level.random.nextDouble()) * radius * 1.45;
            BlockPos base = BlockPos.containing(center.x + Math.cos(angle) * distance, center.y, center.z + Math.sin(angle) * distance);
            if (!level.isLoaded(base)) {
                continue;
            }
            BlockPos safeSurface = BlockGrabSafety.safeSurface(level, base, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
            if (safeSurface == null) {
                continue;
            }
            BlockPos pos = safeSurface.below();
            // The vertical shift here is −1 to +2, reaching one block higher than the sub-vortex
            // pass.
            pos = pos.offset(0, level.random.nextInt(4) - 1, 0);
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockGrabSafety.BlockSample sample = BlockGrabSafety.sample(level, pos, null);
            if (!canEdit(sample)) {
                continue;
            }
            BlockState state = sample.state();
            TornadoWindField.WindSample windSample = TornadoWindField.sample(parent, level, Vec3.atCenterOf(pos));
            // Satellite wind fades linearly to zero at 2 radii, and the stronger of that and the
            // field sample is used. Example: 120 mph, radius 10, block 5 away gives 120 × (1 −
            // 5/20) = 90 mph.
            double wind = Math.max(windSample.strongestLocalMph(), DynamicStormController.satelliteWindMph(parent, satellite) * (1.0 - Math.min(1.0, Vec3.atCenterOf(pos).distanceTo(center) / Math.max(1.0, radius * 2.0))));
            if (wind < 85.0) {
                continue;
            }
            if (state.is(BlockTags.CROPS) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.REPLACEABLE_BY_TREES)) {
                BlockGrabSafety.safeSetBlock(level, pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            } else if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.FARMLAND) || state.is(Blocks.PODZOL)) {
                BlockGrabSafety.safeSetBlock(level, pos, Blocks.DIRT_PATH.defaultBlockState(), Block.UPDATE_ALL);
            } else {
                float hardness = sample.destroySpeed();
                // Satellites use a softer hardness curve than sub-vortices: (wind − resistance +
                // 18) / 42, with a floor of 0.55.
                double hardnessLimit = Math.max(0.55, (wind - BlockGrabSafety.resistanceMph(sample) + 18.0) / 42.0);
                if (hardness >= 0.0f && hardness <= hardnessLimit && BlockGrabSafety.canImpactDamageByWind(sample, wind)) {
                    BlockGrabSafety.safeDestroyBlock(level, pos, false);
                }
            }
        }
    }

    /**
     * Delegates to the grab-safety check so both damage passes share one rule for which sampled
     * blocks may be edited.
     */
    private static boolean canEdit(BlockGrabSafety.BlockSample sample) {
        return BlockGrabSafety.canEdit(sample);
    }
}
