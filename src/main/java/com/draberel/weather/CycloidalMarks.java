/*
 * Scars the ground under a storm by rewriting the block just below the heightmap surface at
 * sampled points: grass-like blocks become path or coarse dirt, sand becomes sandstone, snow
 * becomes ice, and crops or flowers are cleared. tick runs on every fifth game tick once the storm
 * reaches the configured intensity stage. It spends one per-call block budget on three sources in
 * order: a scalloped swath beside the main vortex (only when there are no sub-vortices), scattered
 * rings around each sub-vortex's ground centre, and four points around each satellite tornado.
 * Every point goes through markSurface, which edits only blocks that BlockGrabSafety allows. Any
 * successful edit is recorded on the shared DynamicStormState.
 */
package com.draberel.weather;

import com.draberel.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.storm.StormObject;

public final class CycloidalMarks {
    private CycloidalMarks() {
    }

    /**
     * Returns true only when at least one block changed this call; the intensity gate, the
     * five-tick cadence and a non-positive budget all return false before any sampling.
     */
    public static boolean tick(ServerLevel level, StormObject storm, DynamicStormState state) {
        if (!Config.CYCLOIDAL_MARKS_ENABLED.get()
                || storm.levelCurIntensityStage < Config.CYCLOIDAL_MIN_STAGE.get()
                || level.getGameTime() % 5L != 0L) {
            return false;
        }

        int changed = 0;
        int max = Config.CYCLOIDAL_MAX_BLOCKS_PER_TICK.get();
        if (max <= 0) {
            return false;
        }
        // With sub-vortices touching down, the single main swath is skipped and only the
        // sub-vortex rings and satellites leave marks.
        boolean multiVortexGroundContact = !state.subVortices().isEmpty();

        double radius = Math.max(5.0D, DynamicStormController.baseRadiusForWind(storm) * 0.95D);
        boolean strong = storm.levelCurIntensityStage >= Config.DAMAGE_MEDIUM_SCOURING_STAGE.get();
        if (!multiVortexGroundContact) {
            // A motion vector of near-zero length gives heading 0, so the swath is then laid out
            // along +x.
            double heading = storm.motion != null && !(storm.motion.lengthSqr() < 0.0001D)
                    ? Math.atan2(storm.motion.z, storm.motion.x)
                    : 0.0D;
            int samples = Config.CYCLOIDAL_SWATH_SAMPLES.get();
            for (int i = 0; i < samples && changed < max; i++) {
                // t runs evenly from 0 to 1 (for 5 samples: 0, 0.25, 0.5, 0.75, 1); with one
                // sample, max(1, 0) keeps the divisor at 1 and t stays 0.
                double t = (double) i / Math.max(1, samples - 1);
                double phase = level.getGameTime() * 0.16D + t * Math.PI * 2.5D;
                double scallop = Math.sin(phase) * radius * 0.58D;
                // With radius 10, along spans -11 to +11 and lateral swings between 4.2 and 15.8,
                // so the points form a wavy band offset to one side of the track; the time term
                // makes the scallops move between calls.
                double along = (t - 0.5D) * radius * 2.2D;
                double lateral = radius + scallop;
                // Rotates (along, lateral) by the heading, so along follows the direction of
                // motion and lateral lies perpendicular to it.
                Vec3 offset = new Vec3(
                        Math.cos(heading) * along - Math.sin(heading) * lateral,
                        0.0D,
                        Math.sin(heading) * along + Math.cos(heading) * lateral
                );
                if (markSurface(level, storm.pos.add(offset), strong)) {
                    changed++;
                }
            }
        }

        for (DynamicStormState.SubVortex subVortex : state.subVortices()) {
            if (changed >= max) {
                break;
            }
            Vec3 center = TornadoWindField.subVortexGroundCenter(level, storm, subVortex, storm.pos.y);
            // For example, radius 20 and radiusFraction 0.5 give 20 * 0.5 * 0.45 = 4.5 blocks;
            // fractions below 0.35 count as 0.35, and the result is kept within 3 to 18.
            double subRadius = Mth.clamp(radius * Math.max(0.35D, subVortex.radiusFraction()) * 0.45D, 3.0D, 18.0D);
            // Stage 3 and intensityFraction 0.5 give 5 + 3 + 3 = 11 samples, clamped to 7..18.
            int subSamples = Mth.clamp(5 + storm.levelCurIntensityStage + (int) Math.round(subVortex.intensityFraction() * 6.0D), 7, 18);
            // The centre is marked as heavy first, so it is the first block this sub-vortex spends
            // from the budget.
            if (markSurface(level, center, true, true)) {
                changed++;
            }
            for (int i = 0; i < subSamples && changed < max; i++) {
                // Points are spread evenly around the circle, shifted by the sub-vortex id and by
                // time so each vortex's pattern differs and rotates.
                double phase = level.getGameTime() * 0.36D + subVortex.id() * 0.61D + i * Math.PI * 2.0D / Math.max(1, subSamples);
                // The i * 37 mod n term scatters distances across 0.28 to 1.0 of subRadius instead
                // of rising with i; with n = 11 and i = 1, 37 % 11 = 4 and 4 / 10 = 0.4, giving
                // 0.568 of subRadius.
                double distance = subRadius * (0.28D + 0.72D * ((double) (i * 37 % Math.max(1, subSamples)) / Math.max(1, subSamples - 1)));
                // The wobble of up to 18% of subRadius is added on x and subtracted on z,
                // squashing the ring into a shifting ellipse.
                double wobble = Math.sin(level.getGameTime() * 0.17D + i * 1.7D + subVortex.orbitDegrees() * 0.04D) * subRadius * 0.18D;
                Vec3 offset = new Vec3(
                        Math.cos(phase) * (distance + wobble),
                        0.0D,
                        Math.sin(phase) * (distance - wobble)
                );
                if (markSurface(level, center.add(offset), true, true)) {
                    changed++;
                }
            }
        }

        for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
            if (changed >= max) {
                break;
            }
            Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
            // Four points 90 degrees apart at 0.65 of the satellite radius, starting from the
            // satellite's orbit angle.
            for (int i = 0; i < 4 && changed < max; i++) {
                double angle = Math.toRadians(satellite.orbitDegrees()) + i * Math.PI * 0.5D;
                Vec3 offset = new Vec3(Math.cos(angle) * DynamicStormController.satelliteRadius(storm, satellite) * 0.65D, 0.0D, Math.sin(angle) * DynamicStormController.satelliteRadius(storm, satellite) * 0.65D);
                if (markSurface(level, center.add(offset), true)) {
                    changed++;
                }
            }
        }

        if (changed > 0) {
            state.setCycloidalMarksRecorded();
        }
        return changed > 0;
    }

    private static boolean markSurface(ServerLevel level, Vec3 position, boolean strong) {
        return markSurface(level, position, strong, false);
    }

    /**
     * Returns true only when a block was written; unloaded positions, a null surface from
     * safeSurface or a block that fails canEdit all return false without changes.
     */
    private static boolean markSurface(ServerLevel level, Vec3 position, boolean strong, boolean heavy) {
        BlockPos sample = BlockPos.containing(position);
        if (!level.isLoaded(sample)) {
            return false;
        }
        BlockPos surface = BlockGrabSafety.safeSurface(level, sample, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        if (surface == null) {
            return false;
        }
        BlockPos pos = surface.below();
        if (!level.isLoaded(pos)) {
            return false;
        }
        BlockGrabSafety.BlockSample sampleBlock = BlockGrabSafety.sample(level, pos, null);
        if (!BlockGrabSafety.canEdit(sampleBlock)) {
            return false;
        }
        BlockState state = sampleBlock.state();
        // Heavy marks first strip loose plants from the block above, so the replaced ground is not
        // left under a floating crop or flower.
        if (heavy) {
            removeLooseTopBlock(level, pos.above());
        }
        Block replacement = replacementFor(state, heavy);
        // Without a mapped replacement, only crops, flowers and tree-replaceable plants are
        // cleared, and not even those for a weak storm while cosmetic-only mode is on.
        if (replacement == null) {
            if (!strong && Config.CYCLOIDAL_COSMETIC_ONLY.get()
                    || !(state.is(BlockTags.CROPS) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.REPLACEABLE_BY_TREES))) {
                return false;
            }
            BlockGrabSafety.safeSetBlock(level, pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            return true;
        }
        BlockState replacementState = replacement.defaultBlockState();
        if (state.is(replacementState.getBlock())) {
            return false;
        }
        BlockGrabSafety.safeSetBlock(level, pos, replacementState, Block.UPDATE_ALL);
        return true;
    }

    private static Block replacementFor(BlockState state) {
        return replacementFor(state, false);
    }

    /**
     * Only the grass family depends on heavy; repeated passes progress, so farmland becomes dirt
     * then path, and heavy grass becomes coarse dirt then path on a later light pass. Anything
     * unlisted returns null.
     */
    private static Block replacementFor(BlockState state, boolean heavy) {
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM) || state.is(Blocks.PODZOL)) {
            return heavy ? Blocks.COARSE_DIRT : Blocks.DIRT_PATH;
        }
        if (state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT)) {
            return Blocks.DIRT_PATH;
        }
        if (state.is(Blocks.FARMLAND)) {
            return Blocks.DIRT;
        }
        if (state.is(Blocks.SAND) || state.is(Blocks.RED_SAND)) {
            return Blocks.SANDSTONE;
        }
        if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)) {
            return Blocks.ICE;
        }
        return null;
    }

    /**
     * Clears the block only when it carries one of the listed plant or leaf tags; any other block
     * is left in place.
     */
    private static void removeLooseTopBlock(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return;
        }
        BlockGrabSafety.BlockSample sample = BlockGrabSafety.sample(level, pos, null);
        if (!BlockGrabSafety.canEdit(sample)) {
            return;
        }
        BlockState state = sample.state();
        if (state.is(BlockTags.CROPS) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.REPLACEABLE_BY_TREES) || state.is(BlockTags.SMALL_FLOWERS) || state.is(BlockTags.TALL_FLOWERS)) {
            BlockGrabSafety.safeSetBlock(level, pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
