/*
 * Computes the wind, in mph, that a storm applies at a world position, and provides the storm-wide
 * maximum-wind figures that the profiles scale by. sample sends native cyclones to a broad
 * tropical profile. Other storms get a main vortex that rises linearly to the radius of maximum
 * wind and decays by a power law beyond it, with inflow and lift added. The vectors of nearby
 * sub-vortices and satellite tornadoes are then summed into that result. The maximum wind comes
 * from a tropical formula, a live value held in DynamicStormState, or per-stage config speeds, and
 * estimateDynamicMaxWindMph derives a time-varying speed from stage, structure, lifecycle and
 * gusts.
 */
package com.draberel.weather;

import com.draberel.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.storm.StormObject;

/**
 * Only static helpers; the private constructor blocks instantiation.
 */
public final class TornadoWindField {
    private TornadoWindField() {
    }

    /**
     * Returns CALM when the wind field is disabled or the storm or its position is null. Distances
     * are horizontal, because the centre is placed at the sampled Y.
     */
    public static WindSample sample(StormObject storm, Level level, Vec3 pos) {
        if (!Config.WINDFIELD_ENABLED.get() || storm == null || storm.pos == null) {
            return WindSample.CALM;
        }
        if (DynamicStormController.isNativeCyclone(storm)) {
            return sampleTropicalCyclone(storm, pos);
        }

        DynamicStormState state = DynamicStormController.stateFor(storm);
        Vec3 center = new Vec3(storm.pos.x, pos.y, storm.pos.z);
        Vec3 offset = pos.subtract(center);
        // Flooring the distance at 0.5 keeps the normalisation and the power-law division finite
        // at the exact centre.
        double dist = Math.max(0.5, Math.sqrt(offset.x * offset.x + offset.z * offset.z));
        double baseRadius = Math.max(6.0, DynamicStormController.baseRadiusForWind(storm));
        double maxRadius = Math.max(3.0, DynamicStormController.radiusOfMaxWind(storm));
        double maxWind = maxWindMph(storm);

        double grounded;
        // Inside maxRadius the speed ramps linearly from zero, and outside it falls as
        // (maxRadius/dist)^0.72. For example, with maxWind 200 and maxRadius 10, dist 5 gives 100
        // and dist 40 gives about 74.
        if (dist <= maxRadius) {
            grounded = maxWind * (dist / maxRadius);
        } else {
            grounded = maxWind * Math.pow(maxRadius / dist, 0.72);
        }

        double inflow = grounded * Config.WINDFIELD_RADIAL_INFLOW_FRACTION.get();
        // Lift fades linearly to zero at 1.8 × baseRadius. With baseRadius 20 it is full at the
        // centre, half at 18 blocks and zero beyond 36.
        double lift = maxWind * Config.WINDFIELD_VERTICAL_LIFT_FRACTION.get() * Mth.clamp((float) (1.0 - dist / (baseRadius * 1.8)), 0.0f, 1.0f);
        double direction = DynamicStormController.rotationSign(storm);
        Vec3 radial = offset.scale(1.0 / dist);
        Vec3 toward = radial.scale(-1.0);
        // The tangent is the radial unit vector turned 90° in the horizontal plane, and the
        // storm's rotation sign picks the direction. With sign 1, a radial of (1,0,0) gives a
        // tangent of (0,0,1).
        Vec3 tangent = new Vec3(-radial.z * direction, 0.0, radial.x * direction);
        Vec3 vector = tangent.scale(grounded).add(toward.scale(inflow)).add(0.0, lift, 0.0);
        // strongest keeps the largest single contribution, so a point near a sub-vortex reports
        // that local peak even if summed vectors partly cancel.
        double strongest = vector.length();

        // Each sub-vortex contributes only within 3.5 × its local radius, with a linear falloff
        // from its centre and no calm inner core.
        for (DynamicStormState.SubVortex vortex : state.subVortices()) {
            Vec3 localCenter = subVortexGroundCenter(level, storm, vortex, pos.y);
            localCenter = new Vec3(localCenter.x, pos.y, localCenter.z);
            Vec3 localOffset = new Vec3(pos.x - localCenter.x, 0.0, pos.z - localCenter.z);
            double localDist = Math.max(0.35, Math.sqrt(localOffset.x * localOffset.x + localOffset.z * localOffset.z));
            // Example: baseRadius 20 and radiusFraction 0.5 give a local radius of 2.8, so the
            // cutoff is 9.8 blocks.
            double localMaxRadius = Math.max(1.5, baseRadius * vortex.radiusFraction() * 0.28);
            if (localDist > localMaxRadius * 3.5) {
                continue;
            }
            Vec3 localRadial = localOffset.scale(1.0 / localDist);
            Vec3 localTangent = new Vec3(-localRadial.z * direction, 0.0, localRadial.x * direction);
            double localMax = DynamicStormController.subVortexWindMph(storm, vortex);
            double localFalloff = Math.max(0.0, 1.0 - (localDist / (localMaxRadius * 3.5)));
            double localGrounded = localMax * localFalloff;
            // The extra lift saturates once localFalloff reaches about 0.74, which is 1/1.35.
            double localLift = localMax * Config.WINDFIELD_VERTICAL_LIFT_FRACTION.get() * 1.55 * Mth.clamp(localFalloff * 1.35, 0.0, 1.0);
            // The inward pull is 34% of the tangential speed.
            Vec3 localVector = localTangent.scale(localGrounded)
                .add(localRadial.scale(-localGrounded * 0.34))
                .add(0.0, localLift, 0.0);
            vector = vector.add(localVector);
            strongest = Math.max(strongest, localVector.length());
        }

        // Satellites use the same shape as the main vortex with a steeper 0.82 exponent, a 4.2×
        // cutoff, and full lift inside their radius. They also use the parent storm's rotation
        // sign.
        for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
            Vec3 localCenter = DynamicStormController.satelliteCenter(storm, satellite, pos.y);
            Vec3 localOffset = pos.subtract(localCenter);
            double localDist = Math.max(0.35, Math.sqrt(localOffset.x * localOffset.x + localOffset.z * localOffset.z));
            double localRadius = Math.max(2.0, satellite.radiusOfMaxWind());
            if (localDist > localRadius * 4.2) {
                continue;
            }

            Vec3 localRadial = localOffset.scale(1.0 / localDist);
            Vec3 localTangent = new Vec3(-localRadial.z * direction, 0.0, localRadial.x * direction);
            double localMax = DynamicStormController.satelliteWindMph(storm, satellite);
            double localSpeed = localDist <= localRadius
                ? localMax * (localDist / localRadius)
                : localMax * Math.pow(localRadius / localDist, 0.82);
            double localLift = localDist <= localRadius
                ? localMax * Config.WINDFIELD_VERTICAL_LIFT_FRACTION.get() * 1.35
                : localMax * Config.WINDFIELD_VERTICAL_LIFT_FRACTION.get() * 1.35 * Mth.clamp(Math.pow(localRadius / localDist, 0.6), 0.0, 1.0);
            Vec3 localVector = localTangent.scale(localSpeed)
                .add(localRadial.scale(-localSpeed * 0.32))
                .add(0.0, localLift, 0.0);

            vector = vector.add(localVector);
            strongest = Math.max(strongest, localVector.length());
        }

        // Speed is the length of the summed vector, while the distance and radii describe the main
        // vortex only.
        return new WindSample(vector, vector.length(), strongest, dist, baseRadius, maxRadius);
    }

    /**
     * Places the sub-vortex on a circle around the storm centre. 0° lies along +x and 90° along
     * +z.
     */
    public static Vec3 subVortexCenter(StormObject storm, DynamicStormState.SubVortex vortex, double y) {
        double radians = Math.toRadians(vortex.orbitDegrees());
        return new Vec3(
            storm.pos.x + Math.cos(radians) * vortex.orbitRadius(),
            y,
            storm.pos.z + Math.sin(radians) * vortex.orbitRadius()
        );
    }

    /**
     * Falls back to the horizontal centre at fallbackY when there is no level, the probe chunk is
     * not loaded, or no surface is found. Otherwise the centre sits 0.35 above the surface block.
     */
    public static Vec3 subVortexGroundCenter(Level level, StormObject storm, DynamicStormState.SubVortex vortex, double fallbackY) {
        Vec3 horizontal = subVortexCenter(storm, vortex, fallbackY);
        if (level == null) {
            return horizontal;
        }
        BlockPos surfaceProbe = BlockPos.containing(horizontal.x, fallbackY, horizontal.z);
        if (!level.isLoaded(surfaceProbe)) {
            return horizontal;
        }
        BlockPos ground = BlockGrabSafety.vortexGroundSurface(level, surfaceProbe);
        if (ground == null) {
            return horizontal;
        }
        return new Vec3(horizontal.x, ground.getY() + 0.35, horizontal.z);
    }

    /**
     * Uses the same polar placement as subVortexCenter, driven by the horizontal vortex's own
     * orbit values.
     */
    public static Vec3 horizontalVortexCenter(StormObject storm, DynamicStormState.HorizontalVortex vortex, double y) {
        double radians = Math.toRadians(vortex.orbitDegrees());
        return new Vec3(
            storm.pos.x + Math.cos(radians) * vortex.orbitRadius(),
            y,
            storm.pos.z + Math.sin(radians) * vortex.orbitRadius()
        );
    }

    public static Vec3 horizontalVortexGroundCenter(Level level, StormObject storm, DynamicStormState.HorizontalVortex vortex, double fallbackY) {
        Vec3 horizontal = horizontalVortexCenter(storm, vortex, fallbackY);
        if (level == null) {
            return horizontal;
        }
        BlockPos surfaceProbe = BlockPos.containing(horizontal.x, fallbackY, horizontal.z);
        if (!level.isLoaded(surfaceProbe)) {
            return horizontal;
        }
        BlockPos ground = BlockGrabSafety.vortexGroundSurface(level, surfaceProbe);
        if (ground == null) {
            return horizontal;
        }
        // The vortex floats above the surface by baseRadius × heightFraction, at least 1.35, plus
        // 0.45.
        double height = Math.max(1.35, DynamicStormController.baseRadiusForWind(storm) * vortex.heightFraction());
        return new Vec3(horizontal.x, ground.getY() + 0.45 + height, horizontal.z);
    }

    /**
     * The order of precedence is tropical formula, then live dynamic wind (when enabled), then the
     * per-stage config speed.
     */
    public static double maxWindMph(StormObject storm) {
        if (storm == null) {
            return 0.0;
        }
        if (DynamicStormController.isNativeCyclone(storm)) {
            return nativeTropicalMaxWindMph(storm);
        }
        if (Config.WINDFIELD_DYNAMIC_WIND_SPEEDS.get()) {
            DynamicStormState state = DynamicStormController.stateFor(storm);
            // A live value of 0.05 or below counts as unset, so the stage speed is used instead.
            if (state.liveMaxWindMph() > 0.05f) {
                return state.liveMaxWindMph();
            }
        }
        return stageMaxWindMph(storm);
    }

    /**
     * Radii scale with storm size above fixed floors. Example: a hurricane of size 200 gets outer
     * 900, eye 108 and max-wind radius 252. Points beyond the outer radius are CALM.
     */
    private static WindSample sampleTropicalCyclone(StormObject storm, Vec3 pos) {
        Vec3 center = new Vec3(storm.pos.x, pos.y, storm.pos.z);
        Vec3 offset = pos.subtract(center);
        double dist = Math.max(1.0, Math.sqrt(offset.x * offset.x + offset.z * offset.z));
        boolean hurricane = DynamicStormController.isNativeHurricane(storm);
        double outerRadius = Math.max(hurricane ? 900.0 : 420.0, storm.getSize() * (hurricane ? 2.8 : 2.2));
        double eyeRadius = Math.max(hurricane ? 42.0 : 24.0, outerRadius * (hurricane ? 0.12 : 0.085));
        double radiusOfMaxWind = Math.max(hurricane ? 180.0 : 72.0, outerRadius * (hurricane ? 0.28 : 0.20));
        if (dist > outerRadius) {
            return WindSample.CALM;
        }

        double maxWind = nativeTropicalMaxWindMph(storm);
        double grounded;
        if (dist <= radiusOfMaxWind) {
            grounded = maxWind * (dist / radiusOfMaxWind);
        } else {
            // Hurricanes decay more slowly outside the radius of maximum wind, with exponent 0.52
            // rather than 0.72.
            grounded = maxWind * Math.pow(radiusOfMaxWind / dist, hurricane ? 0.52 : 0.72);
        }
        // Inside the eye the speed is damped further, scaling from 0.16 at the centre to 1 at the
        // eye edge. At half the eye radius the factor is 0.58.
        if (dist < eyeRadius) {
            float eyeFloor = hurricane ? 0.16f : 0.16f;
            grounded *= Mth.lerp((float) Mth.clamp(dist / eyeRadius, 0.0, 1.0), eyeFloor, 1.0f);
        }

        Vec3 radial = offset.scale(1.0 / dist);
        // The tangent here always turns the same way, because rotationSign is not consulted.
        Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
        double inflow = grounded * (hurricane ? 0.10 : 0.16);
        double lift = grounded * (hurricane ? 0.025 : 0.045);
        // Storm motion, scaled by 18, is added horizontally so the forward side of the storm blows
        // harder.
        Vec3 translation = storm.motion == null
            ? Vec3.ZERO
            : new Vec3(storm.motion.x, 0.0, storm.motion.z).scale(hurricane ? 18.0 : 18.0);
        Vec3 vector = tangent.scale(grounded).add(radial.scale(-inflow)).add(translation).add(0.0, lift, 0.0);
        // There is only one vortex here, so strongest equals the total speed.
        return new WindSample(vector, vector.length(), vector.length(), dist, outerRadius, radiusOfMaxWind);
    }

    public static double nativeTropicalWindHint(StormObject storm) {
        return nativeTropicalMaxWindMph(storm);
    }

    /**
     * The intensity stage is mapped to 0..1 between FORMING and STAGE5, and Math.max(1, …) guards
     * a zero span. Example: a hurricane at STAGE5 with intensity 1 gives 170 + 22 = 192, clamped
     * to 190.
     */
    private static double nativeTropicalMaxWindMph(StormObject storm) {
        boolean hurricane = DynamicStormController.isNativeHurricane(storm);
        int stage = Math.max(StormObject.STATE_FORMING, storm.levelCurIntensityStage);
        double progress = Mth.clamp((double) (stage - StormObject.STATE_FORMING) / Math.max(1, StormObject.STATE_STAGE5 - StormObject.STATE_FORMING), 0.0, 1.0);
        double stageCap = hurricane ? 112.0 + progress * 58.0 : 52.0 + progress * 68.0;
        double stageIntensityBoost = Mth.clamp(storm.levelCurStagesIntensity, 0.0f, 1.0f) * (hurricane ? 22.0 : 18.0);
        return Mth.clamp(stageCap + stageIntensityBoost, hurricane ? 92.0 : 42.0, hurricane ? 190.0 : 132.0);
    }

    /**
     * Thresholds are checked from the highest stage down. A waterspout below FORMING still gets
     * the forming speed, and anything else below FORMING gets 0.
     */
    public static double stageMaxWindMph(StormObject storm) {
        if (storm == null) {
            return 0.0;
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE5) {
            return Config.WINDFIELD_STAGE5_MPH.get();
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE4) {
            return Config.WINDFIELD_STAGE4_MPH.get();
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE3) {
            return Config.WINDFIELD_STAGE3_MPH.get();
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE2) {
            return Config.WINDFIELD_STAGE2_MPH.get();
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE1) {
            return Config.WINDFIELD_STAGE1_MPH.get();
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_FORMING || storm.attrib_waterSpout) {
            return Config.WINDFIELD_FORMING_MPH.get();
        }
        return 0.0;
    }

    /**
     * Returns 0 for a null storm or a non-positive stage ceiling. A null state is looked up from
     * the controller.
     */
    public static double estimateDynamicMaxWindMph(
        StormObject storm,
        Level level,
        DynamicStormState state,
        long gameTime
    ) {
        if (storm == null) {
            return 0.0;
        }
        double ceiling = stageMaxWindMph(storm);
        if (ceiling <= 0.0) {
            return 0.0;
        }

        // The speed is eased between the floor (the stage below's speed) and the ceiling. Example:
        // floor 100, ceiling 150 and intensity 0.5 give a smoothstep of 0.5 and a speed of 125.
        double floor = stageFloorWindMph(storm);
        double stageAmount = Mth.clamp(storm.levelCurStagesIntensity, 0.0f, 1.0f);
        double stageCurve = smoothstep(stageAmount);
        double speed = Mth.lerp(stageCurve, floor, ceiling);

        DynamicStormState stormState = state == null ? DynamicStormController.stateFor(storm) : state;
        // Each structure strength adds its weight to 1. With all five at 1 the boost is 1.315.
        double structureBoost = 1.0
            + stormState.supercellStructureStrength() * 0.045
            + stormState.mesocycloneStrength() * 0.085
            + stormState.wallCloudRotationStrength() * 0.075
            + stormState.inflowStrength() * 0.06
            + stormState.rfdStrength() * 0.05;

        double cloudWind = 0.0;
        if (storm.manager != null && storm.manager.getWindManager() != null) {
            // Cloud wind is scaled by 18, and the environmental boost reaches its full 8% at 120.
            cloudWind = Math.max(0.0, storm.manager.getWindManager().getWindSpeedForClouds() * 18.0);
        }
        double environmentalBoost = 1.0 + Mth.clamp((float) (cloudWind / 120.0), 0.0f, 1.0f) * 0.08;
        double decayPressure = weakeningPressure(storm, stormState, stageAmount);
        // Growing storms get 3.5%. Peaked storms are scaled from 0.94 down to 0.62 as weakening
        // pressure rises. Storms that are neither growing nor peaked are scaled from 1.0 down to
        // 0.84.
        double lifecycleBoost = storm.isGrowing ? 1.035 : 1.0;
        if (storm.hasStormPeaked) {
            lifecycleBoost *= lerp(decayPressure, 0.94, 0.62);
        } else if (!storm.isGrowing) {
            lifecycleBoost *= lerp(decayPressure, 1.0, 0.84);
        }

        double widthRatio = stormState.damagePathWidth() / Math.max(1.0, Config.effectiveMaxDamageWidthBlocks());
        // Narrower damage paths blow harder: a width ratio of 0 gives 1.08 and a ratio of 1 gives
        // 0.90, within 0.86..1.10.
        double widthBoost = Mth.clamp((float) (1.08 - widthRatio * 0.18), 0.86f, 1.10f);
        // With multi-vortex visuals active, each sub-vortex adds 0.035, capped at 0.12, so four or
        // more give 1.15.
        double vortexBoost = stormState.multiVortexVisualActive() ? 1.03 + Math.min(0.12, stormState.subVortices().size() * 0.035) : 1.0;
        boolean drillBit = stormState.targetFunnelMorphology() == FunnelMorphology.DRILL_BIT
            || stormState.funnelMorphology() == FunnelMorphology.DRILL_BIT;
        double morphologyBoost = drillBit ? 1.08 : 1.0;

        double gustiness = Config.WINDFIELD_DYNAMIC_GUSTINESS.get();
        // Three sines of different periods, phased by storm ID, keep storms gusting out of step.
        // The weights total 1, so with rfdStrength within 0..1 the pulse stays within 1 ±
        // gustiness.
        double gustSeedA = Math.sin(gameTime * 0.041 + storm.ID * 0.173);
        double gustSeedB = Math.sin(gameTime * 0.017 + storm.ID * 0.731);
        double gustSeedC = Math.sin(gameTime * 0.093 + storm.ID * 0.097) * stormState.rfdStrength();
        double gustPulse = 1.0 + gustiness * (gustSeedA * 0.46 + gustSeedB * 0.34 + gustSeedC * 0.20);

        speed *= structureBoost;
        speed *= environmentalBoost;
        speed *= lifecycleBoost;
        speed *= widthBoost;
        speed *= vortexBoost;
        speed *= morphologyBoost;
        speed *= gustPulse;

        if (storm.attrib_waterSpout) {
            // Waterspouts are capped near their stage ceiling, and never below the STAGE1 speed.
            speed = Math.min(speed, Math.max(Config.WINDFIELD_STAGE1_MPH.get(), ceiling * 1.08));
        }
        if (DynamicStormController.isNativeCyclone(storm)) {
            // Native cyclones are scaled by 0.84 and held between 45 and max(90, 1.08 × ceiling).
            double tropicalCap = Math.max(90.0, ceiling * 1.08);
            speed = Mth.clamp(speed * 0.84, 45.0, tropicalCap);
        }

        // The floor multiplier drops from 0.82 to 0.42 as pressure rises, or to 0 when absorbed or
        // decaying. In that case pressure is 1, so the minimum becomes 0.
        double decayingFloorMultiplier = lerp(decayPressure, 0.82, stormState.isAbsorbedOrDecaying() ? 0.0 : 0.42);
        double minimumSpeed = Math.max(0.0, floor * decayingFloorMultiplier);
        // The top is 8% over the ceiling, 10% at STAGE5, and a further 6% for drill-bit funnels.
        double maximumSpeed = Math.max(ceiling, ceiling * (storm.levelCurIntensityStage >= StormObject.STATE_STAGE5 ? 1.10 : 1.08) * (drillBit ? 1.06 : 1.0));
        return Mth.clamp(speed, minimumSpeed, maximumSpeed);
    }

    /**
     * Returns 0..1. It is 1 for a null storm or an absorbed or decaying state. A peaked storm gets
     * 0.38 + 0.62 × (1 − intensity), so intensity 0.5 gives 0.69. A storm that is neither growing
     * nor peaked gets 0.34 × (1 − intensity). Growing storms get 0, and FORMING or lower is raised
     * to at least 0.65.
     */
    private static double weakeningPressure(StormObject storm, DynamicStormState state, double stageAmount) {
        if (storm == null) {
            return 1.0;
        }
        if (state != null && state.isAbsorbedOrDecaying()) {
            return 1.0;
        }

        double effectiveDecay = 1.0 - Mth.clamp(stageAmount, 0.0, 1.0);
        double pressure = 0.0;
        if (storm.hasStormPeaked) {
            pressure = 0.38 + effectiveDecay * 0.62;
        } else if (!storm.isGrowing) {
            pressure = effectiveDecay * 0.34;
        }
        if (storm.levelCurIntensityStage <= StormObject.STATE_FORMING) {
            pressure = Math.max(pressure, 0.65);
        }
        return Mth.clamp(pressure, 0.0, 1.0);
    }

    /**
     * Clamping the amount means this never extrapolates beyond min or max.
     */
    private static double lerp(double amount, double min, double max) {
        return min + (max - min) * Mth.clamp(amount, 0.0, 1.0);
    }

    /**
     * Each stage's floor is the config speed of the stage below. FORMING uses max(45, 0.76 × the
     * forming speed).
     */
    private static double stageFloorWindMph(StormObject storm) {
        if (storm == null) {
            return 0.0;
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE5) {
            return Config.WINDFIELD_STAGE4_MPH.get();
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE4) {
            return Config.WINDFIELD_STAGE3_MPH.get();
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE3) {
            return Config.WINDFIELD_STAGE2_MPH.get();
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE2) {
            return Config.WINDFIELD_STAGE1_MPH.get();
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE1) {
            return Config.WINDFIELD_FORMING_MPH.get();
        }
        if (storm.levelCurIntensityStage >= StormObject.STATE_FORMING || storm.attrib_waterSpout) {
            return Math.max(45.0, Config.WINDFIELD_FORMING_MPH.get() * 0.76);
        }
        return 0.0;
    }

    /**
     * Computes 3x² − 2x³, so 0.25 maps to 0.15625 while 0 and 1 are unchanged.
     */
    private static double smoothstep(double value) {
        double clamped = Mth.clamp(value, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /**
     * Converts an mph vector into an entity motion delta using one config factor.
     */
    public static Vec3 mphToEntityDelta(Vec3 vectorMph) {
        return vectorMph.scale(Config.WINDFIELD_ENTITY_PUSH_SCALE.get());
    }

    public record WindSample(
        Vec3 mphVector,
        double speedMph,
        double strongestLocalMph,
        double distanceFromCore,
        double baseRadius,
        double radiusMaxWind
    ) {
        /**
         * The MAX_VALUE distance makes CALM read as far outside any core.
         */
        public static final WindSample CALM = new WindSample(Vec3.ZERO, 0.0, 0.0, Double.MAX_VALUE, 0.0, 0.0);

        /**
         * Gives one redstone level per 20 mph, rounded, so 300 mph or more gives the full 15.
         */
        public int redstonePower() {
            return Mth.clamp((int) Math.round(speedMph / 20.0), 0, 15);
        }
    }
}
