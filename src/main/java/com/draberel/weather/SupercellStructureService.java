/*
 * Turns a weather2 land storm's stage, motion and local atmosphere into supercell structure scores
 * and world-space feature positions. tick scores eligible storms each update and stores the
 * results in DynamicStormState, or clears them when the storm no longer qualifies. sample then
 * reads those stored scores to place the mesocyclone, flanks, gust front, anvil, wall cloud and
 * hook points in a frame built from the storm's motion. sampleWind combines both into a summed
 * wind vector, so the structure only affects wind after tick has filled the state.
 */
package com.draberel.weather;

import com.draberel.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.storm.StormObject;

/**
 * Conceptual supercell organization layer.
 *
 * <p>This service turns a storm's stage, motion and the local atmosphere into a recognizable
 * supercell structure: mesocyclone, inflow notch, forward and rear-flank zones, gust-front
 * strip, anvil vectors and wall-cloud lowering.</p>
 */
public final class SupercellStructureService {
    /**
     * Length of the post-merge window in game ticks: 20 × 60 × 3 = 3600, which is three minutes at
     * 20 ticks per second.
     */
    private static final long MERGE_BOOST_TICKS = 20L * 60L * 3L;

    private SupercellStructureService() {
    }

    /**
     * Fills the state with one set of structure scores for this tick. A null, absorbed, decaying
     * or ineligible storm clears the stored structure instead, but only when both level and state
     * are present to clear it.
     */
    public static void tick(Level level, StormObject storm, DynamicStormState state) {
        if (level == null || storm == null || state == null || state.isAbsorbedOrDecaying() || !isEligible(storm)) {
            if (level != null && state != null) state.clearSupercellStructure(level.getGameTime());
            return;
        }

        long gameTime = level.getGameTime();
        float stageStrength = stageStrength(storm);
        float mergeBoost = recentMergeBoost(state, gameTime);
        // Front convergence needs a ServerLevel; on any other level it adds nothing.
        float frontConvergence = level instanceof ServerLevel sl ? (float) FrontService.convergenceAt(sl, storm.pos) : 0.0F;
        float atmosphericOrganization = atmosphericOrganization(level, storm);
        // The weights add up to 1.10, so the clamp matters. With stage 0.6, organization 0.5 and
        // no merge or front, this gives 0.276 + 0.21 = 0.486. A merge adds at most 0.24 × 0.12 ≈
        // 0.029.
        float structure = Mth.clamp(stageStrength * 0.46F + atmosphericOrganization * 0.42F + mergeBoost * 0.12F + frontConvergence * 0.10F, 0.0F, 1.0F);

        float rotationSupport = atmosphericOrganization * 0.28F + frontConvergence * 0.08F;
        float hailBonus = storm.levelCurIntensityStage >= StormObject.STATE_HAIL ? 0.14F : 0.0F;
        float windBonus = storm.levelCurIntensityStage >= StormObject.STATE_HIGHWIND ? 0.10F : 0.0F;

        // Example: structure 0.5, organization 0.5 (rotationSupport 0.14) at hail stage gives 0.5
        // × (0.34 + 0.14 + 0.049) ≈ 0.265.
        float mesocyclone = Mth.clamp(structure * (0.34F + rotationSupport + hailBonus * 0.35F) + mergeBoost * 0.22F, 0.0F, 1.0F);
        float inflow = Mth.clamp(0.16F + structure * 0.70F + rotationSupport * 0.24F, 0.0F, 1.0F);
        float rfd = Mth.clamp(structure * (0.28F + windBonus + rotationSupport * 0.38F) + mergeBoost * 0.18F, 0.0F, 1.0F);
        // At hail stage, hailBonus is added here in full. In the mesocyclone score it only gets a
        // 0.35 factor.
        float ffd = Mth.clamp(0.14F + structure * 0.70F + hailBonus + (storm.isPrecipitating() ? 0.08F : 0.0F), 0.0F, 1.0F);
        float hailCore = Mth.clamp((storm.levelCurIntensityStage >= StormObject.STATE_HAIL ? 0.30F : 0.0F) + structure * 0.42F + hailBonus, 0.0F, 1.0F);
        float wallCloudStrength = wallCloudStrength(storm, structure, mesocyclone, inflow, rfd, hailCore);
        // Rotation is forced to zero whenever there is no wall cloud, so the stored rotation never
        // outlives the lowering.
        float wallCloudRotation = wallCloudStrength <= 0.0F ? 0.0F : Mth.clamp(mesocyclone * 0.72F + inflow * 0.16F + rfd * 0.18F + rotationSupport * 0.70F, 0.0F, 1.0F);
        // wallCloudStrength tops out at 0.92, so the lowering reaches at most 92% of the
        // configured maximum.
        float loweringDepth = wallCloudStrength * Config.SUPERCELL_STRUCTURE_WALL_CLOUD_MAX_LOWERING_BLOCKS.get();

        state.setSupercellStructure(structure, mesocyclone, inflow, rfd, ffd, hailCore, wallCloudStrength, loweringDepth, wallCloudRotation, gameTime);
    }

    /**
     * Filters run from cheapest to costliest. Hail stage and above qualifies outright, and
     * anything below thunder never does. Storms in between are judged on atmospheric organization,
     * or on precipitation with stage progress of at least 0.42 when no server world is reachable.
     */
    public static boolean isEligible(StormObject storm) {
        if (!Config.SUPERCELL_STRUCTURE_ENABLED.get() || storm == null || storm.pos == null || storm.isDead) return false;
        if (storm.stormType != StormObject.TYPE_LAND || storm.attrib_waterSpout) return false;
        if (DynamicStormController.isNativeCyclone(storm)) return false;
        if (AddonWeatherEventService.isSquallLineHelperStorm(storm)
                || AddonWeatherEventService.isHurricaneHelperStorm(storm)) return false;
        if (storm.levelCurIntensityStage >= StormObject.STATE_HAIL) return true;
        if (storm.levelCurIntensityStage < StormObject.STATE_THUNDER) return false;
        if (storm.manager == null || !(storm.manager.getWorld() instanceof ServerLevel level)) {
            return storm.isPrecipitating() && storm.levelCurStagesIntensity >= 0.42F;
        }
        return atmosphericOrganization(level, storm) >= 0.34F;
    }

    /**
     * Builds a local frame where forward is the horizontal motion and right is its perpendicular,
     * signed by the storm's visual rotation. Every feature is then placed as forward/right offsets
     * scaled by the structure radius. With radius 120, the mesocyclone sits 43.2 blocks behind the
     * center and 57.6 to the right.
     */
    public static StructureSample sample(StormObject storm, DynamicStormState state) {
        Vec3 center = storm != null && storm.pos != null ? storm.pos : Vec3.ZERO;
        Vec3 forward = motionDirection(storm);
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x).scale(DynamicStormController.visualRotationSign(storm)).normalize();
        double radius = structureRadius(storm, state);

        Vec3 mesocyclone = center.add(forward.scale(-radius * 0.36D)).add(right.scale(radius * 0.48D));
        Vec3 updraft = center.add(forward.scale(-radius * 0.16D)).add(right.scale(radius * 0.26D));
        Vec3 forwardFlank = center.add(forward.scale(radius * 0.46D)).add(right.scale(-radius * 0.16D));
        Vec3 rearFlank = center.add(forward.scale(-radius * 0.50D)).add(right.scale(radius * 0.72D));
        Vec3 inflowSource = center.add(forward.scale(radius * 0.82D)).add(right.scale(radius * 0.96D));
        Vec3 wallCloudCenter = mesocyclone.add(forward.scale(-radius * 0.08D)).add(right.scale(radius * 0.06D));
        // structureRadius stays between 92 and 280, so this height runs from about 38.1 to 46.6.
        // Radius 120 gives 39.4.
        double rainFreeBaseY = Mth.clamp(34.0D + radius * 0.045D, 32.0D, 54.0D);
        // Radius 120 gives a diameter of 108.4, capped by the configured maximum.
        double wallCloudDiameter = Mth.clamp(46.0D + radius * 0.52D, 46.0D, Config.SUPERCELL_STRUCTURE_WALL_CLOUD_MAX_DIAMETER_BLOCKS.get());
        Vec3 wallCloudBase = wallCloudCenter.add(0.0D, rainFreeBaseY, 0.0D);
        Vec3 clearSlotCenter = rearFlank.add(forward.scale(radius * 0.18D)).add(right.scale(radius * 0.30D));
        Vec3 anvilCore = updraft.add(forward.scale(radius * 0.68D)).add(0.0D, radius * 0.36D, 0.0D);
        Vec3 backShearedAnvil = updraft.add(forward.scale(-radius * 0.74D)).add(right.scale(radius * 0.18D)).add(0.0D, radius * 0.32D, 0.0D);

        Vec3 flankingLineStart = center.add(forward.scale(-radius * 1.32D)).add(right.scale(radius * 0.92D));
        Vec3 flankingLineEnd = mesocyclone.add(forward.scale(-radius * 0.20D)).add(right.scale(radius * 0.10D));
        Vec3 gustFrontLeft = rearFlank.add(forward.scale(radius * 0.20D)).add(right.scale(-radius * 0.84D));
        Vec3 gustFrontRight = rearFlank.add(forward.scale(radius * 0.56D)).add(right.scale(radius * 0.60D));

        // Mode comes from the stored flank and hail scores, so sample reflects whatever the last
        // tick wrote.
        SupercellMode mode = modeFor(storm, state);
        // The HP bias shifts the hook notch and rain-wrap curtain further back and to the left;
        // the lowest bias is 0.12. The LP bias moves only the hail shaft.
        double hpBias = mode == SupercellMode.HP ? 1.0D : (mode == SupercellMode.CLASSIC ? 0.42D : 0.12D);
        double lpBias = mode == SupercellMode.LP ? 1.0D : 0.0D;

        Vec3 hookEchoNotch = mesocyclone.add(forward.scale(-radius * (0.14D + hpBias * 0.08D))).add(right.scale(-radius * (0.16D + hpBias * 0.16D)));
        Vec3 rainWrapCurtain = mesocyclone.add(forward.scale(radius * (0.08D + hpBias * 0.24D))).add(right.scale(-radius * (0.14D + hpBias * 0.34D)));
        Vec3 hailShaft = forwardFlank.add(forward.scale(radius * (0.10D + lpBias * 0.10D))).add(right.scale(-radius * (0.24D + lpBias * 0.18D)));
        Vec3 inflowTail = inflowSource.lerp(wallCloudCenter, 0.46D).add(right.scale(radius * 0.10D));
        Vec3 rainFreeBase = updraft.add(forward.scale(-radius * 0.06D)).add(right.scale(radius * 0.10D));

        return new StructureSample(forward, right, updraft, mesocyclone, forwardFlank, rearFlank, inflowSource, anvilCore, backShearedAnvil,
                flankingLineStart, flankingLineEnd, gustFrontLeft, gustFrontRight,
                wallCloudCenter, wallCloudBase, clearSlotCenter, hookEchoNotch, rainWrapCurtain, hailShaft, inflowTail, rainFreeBase,
                mode, radius, wallCloudDiameter, rainFreeBaseY);
    }

    /**
     * Order matters: the HP test runs first, so a storm with a forward-flank score of 0.78 or more
     * is HP even at hail stage. With a null state all scores read 0, giving LP at hail stage and
     * CLASSIC otherwise.
     */
    public static SupercellMode modeFor(StormObject storm, DynamicStormState state) {
        float ffd = state == null ? 0.0F : state.ffdStrength();
        float rfd = state == null ? 0.0F : state.rfdStrength();
        float hail = state == null ? 0.0F : state.hailCoreStrength();
        boolean precipitating = storm != null && storm.isPrecipitating();
        boolean hailStage = storm != null && storm.levelCurIntensityStage >= StormObject.STATE_HAIL;
        if ((precipitating && ffd >= 0.62F && rfd >= 0.38F) || ffd >= 0.78F) return SupercellMode.HP;
        if ((hailStage || hail >= 0.44F) && ffd <= 0.60F) return SupercellMode.LP;
        if (!precipitating && hail >= 0.36F) return SupercellMode.LP;
        return SupercellMode.CLASSIC;
    }

    /**
     * Adds four component winds, plus a rain-wrap fifth in HP mode. Each component fades linearly
     * to zero with distance from its feature. The result carries the summed vector, its magnitude
     * and the largest single component.
     */
    public static TornadoWindField.WindSample sampleWind(StormObject storm, Level level, Vec3 position) {
        if (!Config.SUPERCELL_STRUCTURE_ENABLED.get()
                || !Config.SUPERCELL_STRUCTURE_WINDFIELD_INFLUENCE.get()
                || storm == null || level == null || position == null || !isEligible(storm)) {
            return TornadoWindField.WindSample.CALM;
        }
        DynamicStormState state = DynamicStormController.stateFor(storm);
        // Structure scores of 0.05 or less produce no wind, which avoids computing the full sample
        // for weak storms.
        if (state.supercellStructureStrength() <= 0.05F) return TornadoWindField.WindSample.CALM;
        StructureSample sample = sample(storm, state);
        Vec3 mphVector = Vec3.ZERO;
        double strongest = 0.0D;

        Vec3 inflowDirection = horizontalDirection(sample.inflowSource(), sample.mesocyclone());
        // Example: radius 120 gives a width of 54. A point 27 blocks from the inflow segment gets
        // a falloff of 0.5, so inflow strength 0.5 yields (18 + 24) × 0.5 = 21.
        double inflowWidth = 42.0D + sample.radius() * 0.10D;
        double inflowDistance = distanceToSegment2d(position, sample.inflowSource(), sample.mesocyclone());
        double inflowFalloff = Mth.clamp(1.0D - inflowDistance / inflowWidth, 0.0D, 1.0D);
        Vec3 inflow = inflowDirection.scale((18.0D + state.inflowStrength() * 48.0D) * inflowFalloff);
        mphVector = mphVector.add(inflow);
        strongest = Math.max(strongest, inflow.length());

        Vec3 rfdDirection = sample.forward().scale(0.55D).add(sample.right().scale(0.78D)).normalize();
        double rfdDistance = distanceToSegment2d(position, sample.gustFrontLeft(), sample.gustFrontRight());
        double rfdFalloff = Mth.clamp(1.0D - rfdDistance / (34.0D + sample.radius() * 0.08D), 0.0D, 1.0D);
        Vec3 rfd = rfdDirection.scale((14.0D + state.rfdStrength() * 55.0D) * rfdFalloff);
        mphVector = mphVector.add(rfd);
        strongest = Math.max(strongest, rfd.length());

        Vec3 ffdDirection = sample.forward().scale(0.82D).add(sample.right().scale(-0.28D)).normalize();
        double ffdDistance = horizontalDistance(position, sample.forwardFlank());
        // The radius is at least 92, so this divisor never reaches zero.
        double ffdFalloff = Mth.clamp(1.0D - ffdDistance / (sample.radius() * 0.58D), 0.0D, 1.0D);
        Vec3 ffd = ffdDirection.scale((10.0D + state.ffdStrength() * 38.0D) * ffdFalloff);
        mphVector = mphVector.add(ffd);
        strongest = Math.max(strongest, ffd.length());

        double hookDistance = horizontalDistance(position, sample.hookEchoNotch());
        double hookFalloff = Mth.clamp(1.0D - hookDistance / (24.0D + sample.radius() * 0.11D), 0.0D, 1.0D);
        Vec3 hookDirection = sample.right().scale(-0.78D).add(sample.forward().scale(-0.28D)).normalize();
        Vec3 hook = hookDirection.scale((10.0D + state.mesocycloneStrength() * 42.0D + state.wallCloudRotationStrength() * 26.0D) * hookFalloff);
        mphVector = mphVector.add(hook);
        strongest = Math.max(strongest, hook.length());

        if (sample.mode() == SupercellMode.HP) {
            double wrapDistance = distanceToSegment2d(position, sample.hookEchoNotch(), sample.rainWrapCurtain());
            double wrapFalloff = Mth.clamp(1.0D - wrapDistance / (34.0D + sample.radius() * 0.16D), 0.0D, 1.0D);
            Vec3 wrapDirection = sample.forward().scale(0.52D).add(sample.right().scale(-0.42D)).normalize();
            Vec3 wrap = wrapDirection.scale((16.0D + state.ffdStrength() * 34.0D + state.rfdStrength() * 24.0D) * wrapFalloff);
            mphVector = mphVector.add(wrap);
            strongest = Math.max(strongest, wrap.length());
        }

        return new TornadoWindField.WindSample(mphVector, mphVector.length(), strongest, 0.0D, sample.radius(), 0.0D);
    }

    /**
     * Off a ServerLevel, or without a position, this returns a fixed 0.36 for a precipitating
     * storm and 0.18 otherwise. Otherwise it blends the local profile.
     */
    private static float atmosphericOrganization(Level level, StormObject storm) {
        if (!(level instanceof ServerLevel sl) || storm == null || storm.pos == null) {
            return storm != null && storm.isPrecipitating() ? 0.36F : 0.18F;
        }
        ThermodynamicProfile profile = DailySpcOutlookService.current(sl, BlockPos.containing(storm.pos)).profile();
        // CAPE is normalized against 4200 J/kg and shear against 30 m/s. Example: 2100 J/kg, 15
        // m/s, mode index 0.5 and precipitation give 0.16 + 0.19 + 0.10 + 0.18 = 0.63.
        double cape = Mth.clamp(profile.capeJkg() / 4200.0D, 0.0D, 1.0D);
        double shear = Mth.clamp(profile.deepLayerShearMps() / 30.0D, 0.0D, 1.0D);
        double mode = profile.stormModeIndex();
        double precip = storm.isPrecipitating() ? 0.18D : 0.0D;
        return Mth.clamp((float) (cape * 0.32D + shear * 0.38D + mode * 0.20D + precip), 0.0F, 1.0F);
    }

    /**
     * Maps the intensity stage linearly from thunder (0) to stage 5 (1). The max(1, …) keeps the
     * divisor nonzero if those stages coincide. The total can reach 1.06 before the clamp.
     */
    private static float stageStrength(StormObject storm) {
        float stage = Mth.clamp((float) (storm.levelCurIntensityStage - StormObject.STATE_THUNDER)
                / Math.max(1, StormObject.STATE_STAGE5 - StormObject.STATE_THUNDER), 0.0F, 1.0F);
        float progress = Mth.clamp(storm.levelCurStagesIntensity, 0.0F, 1.0F) * 0.12F;
        float base = storm.isPrecipitating() ? 0.28F : 0.18F;
        return Mth.clamp(base + stage * 0.66F + progress, 0.0F, 1.0F);
    }

    /**
     * Decays linearly from 0.24 right after a merge to 0 at 3600 ticks. An age of 1800 gives 0.12.
     * A merge tick later than the current time gives 0.
     */
    private static float recentMergeBoost(DynamicStormState state, long gameTime) {
        long age = gameTime - state.lastSupercellMergeTick();
        if (age < 0L || age > MERGE_BOOST_TICKS) return 0.0F;
        return Mth.clamp(1.0F - (float) age / (float) MERGE_BOOST_TICKS, 0.0F, 1.0F) * 0.24F;
    }

    /**
     * Returns zero unless lowering is enabled, the mesocyclone meets the configured minimum and
     * structure is at least 0.22. The result is capped at 0.58 + 0.34 = 0.92.
     */
    private static float wallCloudStrength(StormObject storm, float structure, float mesocyclone, float inflow, float rfd, float hailCore) {
        if (!Config.SUPERCELL_STRUCTURE_WALL_CLOUD_LOWERING.get()) return 0.0F;
        float minimumMesocyclone = Config.SUPERCELL_STRUCTURE_WALL_CLOUD_MIN_MESOCYCLONE_STRENGTH.get().floatValue();
        if (mesocyclone < minimumMesocyclone || structure < 0.22F) return 0.0F;
        // Rescales the part of the mesocyclone above the minimum to 0–1. With a minimum of 0.4, a
        // mesocyclone of 0.7 gives 0.5. The 0.01 floor avoids dividing by zero when the minimum is
        // 1.
        float mesoExcess = Mth.clamp((mesocyclone - minimumMesocyclone) / Math.max(0.01F, 1.0F - minimumMesocyclone), 0.0F, 1.0F);
        float rainFreeUpdraft = Mth.clamp(inflow * 0.46F + rfd * 0.26F + hailCore * 0.12F + (storm.isPrecipitating() ? 0.10F : 0.0F), 0.0F, 1.0F);
        return Mth.clamp(mesoExcess * 0.58F + rainFreeUpdraft * 0.34F, 0.0F, 1.0F);
    }

    /**
     * Grows 24 blocks per stage above thunder plus 12% of the damage-path width, kept within
     * 92–280. Stages below thunder add nothing. A null storm gets 120, and a null state counts as
     * a width of 24.
     */
    private static double structureRadius(StormObject storm, DynamicStormState state) {
        if (storm == null) return 120.0D;
        double stage = Math.max(0, storm.levelCurIntensityStage - StormObject.STATE_THUNDER);
        double width = state == null ? 24.0D : state.damagePathWidth();
        return Mth.clamp(92.0D + stage * 24.0D + width * 0.12D, 92.0D, 280.0D);
    }

    /**
     * Uses horizontal motion when it is non-negligible, otherwise the storm's adjusted heading
     * angle. The result is always a horizontal vector, and +X is used when neither yields a
     * direction.
     */
    private static Vec3 motionDirection(StormObject storm) {
        if (storm != null && storm.motion != null && storm.motion.horizontalDistanceSqr() > 0.00001D) {
            return new Vec3(storm.motion.x, 0.0D, storm.motion.z).normalize();
        }
        float angle = storm == null ? 0.0F : storm.getAdjustedAngle();
        double radians = Math.toRadians(angle);
        Vec3 fallback = new Vec3(Math.cos(radians), 0.0D, Math.sin(radians));
        return fallback.horizontalDistanceSqr() < 0.00001D ? new Vec3(1.0D, 0.0D, 0.0D) : fallback.normalize();
    }

    /**
     * Coincident points yield +X so callers always receive a unit vector.
     */
    private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
        Vec3 delta = new Vec3(to.x - from.x, 0.0D, to.z - from.z);
        if (delta.horizontalDistanceSqr() < 0.00001D) return new Vec3(1.0D, 0.0D, 0.0D);
        return delta.normalize();
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Projects the point onto the segment in the XZ plane and clamps the projection to the
     * endpoints. A point beyond an end is measured to that end. A near-zero-length segment falls
     * back to the distance from start.
     */
    private static double distanceToSegment2d(Vec3 point, Vec3 start, Vec3 end) {
        double sx = end.x - start.x;
        double sz = end.z - start.z;
        double lenSqr = sx * sx + sz * sz;
        if (lenSqr < 0.00001D) return horizontalDistance(point, start);
        double t = Mth.clamp(((point.x - start.x) * sx + (point.z - start.z) * sz) / lenSqr, 0.0D, 1.0D);
        double x = start.x + sx * t;
        double z = start.z + sz * t;
        double dx = point.x - x;
        double dz = point.z - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    public enum SupercellMode {
        CLASSIC,
        HP,
        LP
    }

    /**
     * Feature positions produced by sample, all in world coordinates. Most keep the storm's own Y.
     * wallCloudBase is raised by rainFreeBaseY, and the two anvil points are raised by 0.36 and
     * 0.32 of the radius.
     */
    public record StructureSample(Vec3 forward,
                                  Vec3 right,
                                  Vec3 updraft,
                                  Vec3 mesocyclone,
                                  Vec3 forwardFlank,
                                  Vec3 rearFlank,
                                  Vec3 inflowSource,
                                  Vec3 anvilCore,
                                  Vec3 backShearedAnvil,
                                  Vec3 flankingLineStart,
                                  Vec3 flankingLineEnd,
                                  Vec3 gustFrontLeft,
                                  Vec3 gustFrontRight,
                                  Vec3 wallCloudCenter,
                                  Vec3 wallCloudBase,
                                  Vec3 clearSlotCenter,
                                  Vec3 hookEchoNotch,
                                  Vec3 rainWrapCurtain,
                                  Vec3 hailShaft,
                                  Vec3 inflowTail,
                                  Vec3 rainFreeBase,
                                  SupercellMode mode,
                                  double radius,
                                  double wallCloudDiameter,
                                  double rainFreeBaseY) {
    }
}
