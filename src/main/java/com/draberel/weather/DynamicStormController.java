/*
 * Runs the addon's own simulation on top of Weather2 storm objects. A weak, synchronized map links
 * each StormObject to a DynamicStormState, and tickStorm advances that state every tick. On the
 * server, the tick promotes ocean storms to cyclones, refreshes vortex lists, runs the damage
 * services, re-rates intensity from the surroundings and periodically sends the state to nearby
 * players. On the client, it applies the latest synced tag and runs only the visual timers. The
 * other static methods take Weather2's original values (steering angle, base size, rolled maximum
 * stage, entity motion, block and entity pickup) and return adjusted ones. They also supply
 * per-layer funnel geometry (bend, shape offset, radius, particle scale, ground lift) read from
 * the same state, and a thread-local flag lets raw base-size lookups skip the width adjustment.
 */
package com.draberel.weather;

import com.draberel.Config;
import com.draberel.compat.immersiveaircraft.ImmersiveAircraftStormCompat;
import com.draberel.network.NetworkSafety;
import com.draberel.network.StormStateSyncPayload;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.TornadoHelper;

public final class DynamicStormController {
    /**
     * Weak keys let a storm's state be garbage-collected along with the storm, so no explicit
     * removal is needed. WeakHashMap is not thread-safe, which is why its only access, stateFor,
     * locks on the map itself.
     */
    private static final Map<StormObject, DynamicStormState> STATES = new WeakHashMap<>();
    // Set while reading Weather2's own base size so adjustedTornadoBaseSize passes it through unchanged.
    private static final ThreadLocal<Boolean> ORIGINAL_BASE_SIZE_LOOKUP = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final String NBT_KEY = "expandedweather2dynamics";
    private static final float MULTIVORTEX_PARENT_CULL_FRACTION = 0.34F;
    private static final float MULTIVORTEX_PARENT_FADE_FRACTION = 0.24F;
    /**
     * Height fraction over which multivortexParentLowerScale shrinks the parent funnel's lower
     * layers. At 0.64 of the height and above, the parent keeps its full radius.
     */
    private static final float MULTIVORTEX_PARENT_LIFT_FRACTION = 0.64F;

    private DynamicStormController() {
    }

    /**
     * Returns the single state object for this storm, creating it with the storm's ID on first
     * use. Every method here reaches the map only through this call. The lock covers lookup and
     * creation, not later use of the returned state.
     */
    public static DynamicStormState stateFor(StormObject storm) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(storm, ignored -> new DynamicStormState(storm.ID));
        }
    }

    /**
     * Per-tick driver, and the order of its steps matters. Cyclone promotion runs before the state
     * ticks, so the state sees the storm's current type. Spin and merge steering come next, then
     * smoothing, supercell structure and subtype classification, so the later steps use the fresh
     * subtype.
     */
    public static void tickStorm(StormObject storm) {
        // A storm without a manager or world is not ticked, and no state is created for it.
        if (storm == null || storm.manager == null || storm.manager.getWorld() == null) {
            return;
        }
        Level world = storm.manager.getWorld();
        DynamicStormState state = stateFor(storm);
        long gameTime = world.getGameTime();
        // The server owns the authoritative state: it may rewrite the storm into a cyclone,
        // advance simulation timers, choose the spin direction and bend the storm's motion toward
        // a merge partner.
        if (world instanceof ServerLevel serverLevel) {
            applyNativeCycloneProgression(serverLevel, storm);
            state.tickServer(serverLevel, storm, gameTime);
            applyRotationDirection(serverLevel, storm, state);
            applyMergeOrbit(storm, state, gameTime);
        } else {
            // Clients take the newest tag pushed by syncAddonState, if one arrived, and then run
            // only visual timers. A missing or empty tag leaves the locally advanced state as it
            // is.
            CompoundTag syncedState = ClientStormStateStore.consume(storm.ID);
            if (syncedState != null && !syncedState.isEmpty()) {
                state.loadClientSync(syncedState);
            }
            applyRotationDirection(world, storm, state);
            state.tickVisual(gameTime);
            state.steerSatelliteTornadoes(storm.pos, storm.motion);
        }
        state.smooth();
        SupercellStructureService.tick(world, storm, state);
        state.setSubtype(StormClassifier.classify(storm, state));
        // Storms being absorbed or decaying skip vortex, damage and intensity work, but the server
        // still syncs them so clients see the decay.
        if (state.isAbsorbedOrDecaying()) {
            if (world instanceof ServerLevel serverLevel) {
                syncAddonState(serverLevel, storm, state, gameTime);
            }
            return;
        }
        if (world instanceof ServerLevel serverLevel) {
            // Vortex, horizontal-vortex and satellite lists are refreshed here, before the merge
            // and damage services run later in this same tick.
            updateSubVortices(storm, state);
            updateHorizontalVortices(storm, state);
            updateSatelliteTornadoes(storm, state);
            TornadoMergeService.tick(serverLevel, storm, state);
            CirculationDamage.tick(serverLevel, storm, state);
            FlyingBlockImpactDamage.tick(serverLevel, storm, state);
            applyEnvironmentalIntensity(serverLevel, storm, state);
            TreeDamage.tick(serverLevel, storm, state);
            // CycloidalMarks.tick reports whether marks were made this tick; players within 96
            // blocks then get the advancement.
            if (CycloidalMarks.tick(serverLevel, storm, state)) {
                awardNearby(serverLevel, storm.pos, "cycloidal_marks", 96.0D);
            }
            if (!state.subVortices().isEmpty()) {
                awardNearby(serverLevel, storm.pos, "multivortex", 220.0D);
            }
            // The flag is cleared right after awarding, so one reintensification awards once
            // rather than on every later tick.
            if (state.recentlyReintensified()) {
                awardNearby(serverLevel, storm.pos, "reintensification", 320.0D);
                state.clearRecentlyReintensified();
            }
            syncAddonState(serverLevel, storm, state, gameTime);
        }
    }

    /**
     * Returns 0 on a client, for a storm without a manager, or when fronts are disabled. Otherwise
     * it returns the front convergence at the storm's position.
     */
    public static float frontConvergence(StormObject storm) {
        if (storm == null || storm.manager == null || !(storm.manager.getWorld() instanceof ServerLevel level)) {
            return 0.0F;
        }
        return Config.WEATHER_FRONTS_ENABLED.get() ? (float) FrontService.convergenceAt(level, storm.pos) : 0.0F;
    }

    /**
     * Wind steering is checked before the dynamics switch, so steering applies even with dynamics
     * off. Otherwise only naturally moving dynamic vortices get the state's wander angle added;
     * machine-controlled, player-controlled and pet storms keep Weather2's angle. Example: an
     * original angle of 90 with a wander of -12 gives 78.
     */
    public static float adjustedAngle(StormObject storm, float originalAngle) {
        if (WindSteeringManager.shouldSteer(storm)) {
            return WindSteeringManager.steeringAngleDegrees(storm, originalAngle);
        }
        if (!Config.DYNAMICS_ENABLED.get() || storm == null || !isDynamicVortex(storm)) {
            return originalAngle;
        }
        if (storm.weatherMachineControlled || storm.isPlayerControlled() || storm.isPet()) {
            return originalAngle;
        }
        DynamicStormState state = stateFor(storm);
        return originalAngle + state.wanderAngle();
    }

    public static boolean isOriginalBaseSizeLookup() {
        return ORIGINAL_BASE_SIZE_LOOKUP.get();
    }

    /**
     * Returns Weather2's value unchanged while the thread-local flag is set, when variable widths
     * are off, or when the storm is not a dynamic vortex.
     */
    public static int adjustedTornadoBaseSize(StormObject storm, int originalSize) {
        if (ORIGINAL_BASE_SIZE_LOOKUP.get() || !Config.VARIABLE_WIDTHS_ENABLED.get() || storm == null || !isDynamicVortex(storm)) {
            return originalSize;
        }
        DynamicStormState state = stateFor(storm);
        // The cap is at least 3 blocks. The rounded configured width is limited to
        // Integer.MAX_VALUE before the int cast, so a huge setting cannot wrap to a negative cap.
        int visibleCap = Math.max(3, (int) Math.min(Integer.MAX_VALUE, Math.round(Config.effectiveMaxVisibleFunnelWidthBlocks())));
        // Wedges compute a second cap from the larger of their visible width and 240, still
        // bounded by the configured maximum width. The larger of the two caps is then used.
        if (state.wedgeMorphologyActive()) {
            int forcedWedgeCap = (int) Math.round(Math.min(Config.effectiveMaxVisibleFunnelWidthBlocks(), Math.max(state.visibleFunnelWidth(), 240.0D)));
            visibleCap = Math.max(visibleCap, forcedWedgeCap);
        }
        // The realistic model ignores Weather2's size and uses half the visible width as the
        // radius. Example: a visible width of 120 gives 60, clamped to 3..cap.
        if (Config.TORNADO_REALISTIC_WIDTH_MODEL.get()) {
            return Mth.clamp(Math.round(state.visibleFunnelWidth() * 0.5F), 3, visibleCap);
        }
        // Otherwise Weather2's size is scaled. Example: an original size of 20 with a width
        // multiplier of 1.5 gives 30, again clamped to 3..cap.
        return Mth.clamp(Math.round(originalSize * state.widthMultiplier()), 3, visibleCap);
    }

    /**
     * Moves one funnel layer sideways to draw a bent, snaking funnel, with layer 0 at the ground
     * end. The returned point keeps the layer's height but takes x and z from the base position
     * plus the offset, so any horizontal offset already in layerPos is replaced. There is no bend
     * unless layerCount exceeds 1.
     */
    public static Vec3 bendFunnelLayer(StormObject storm, Vec3 basePos, Vec3 layerPos, int layerIndex, int layerCount) {
        if (!Config.TORNADO_FUNNEL_BEND_ENABLED.get() || storm == null || basePos == null || layerPos == null || !isDynamicVortex(storm) || layerCount <= 1) {
            return layerPos;
        }
        DynamicStormState state = stateFor(storm);
        // Height fraction of the layer. Example: with 11 layers, layer 5 gives 0.5.
        float fraction = Mth.clamp((float) layerIndex / (float) (layerCount - 1), 0.0F, 1.0F);
        float motionAngle = motionAngleDegrees(storm);
        float bendAngle = state.bendAngle();
        // When the storm moves faster than 0.02 blocks per tick (squared speed 0.0004), the lean
        // swings 42% of the way toward the direction of travel, taking the shorter way round.
        if (storm.motion != null && storm.motion.horizontalDistanceSqr() > 0.0004D) {
            bendAngle = Mth.rotLerp(0.42F, bendAngle, motionAngle);
        }
        double radians = Math.toRadians(bendAngle);
        // The anchor fraction is capped at 0.08. Layers at or below it stay directly over the
        // base, keeping the funnel foot in place.
        double anchor = Math.min(Config.TORNADO_FUNNEL_BEND_ANCHOR_FRACTION.get(), 0.08D);
        if (fraction <= anchor) {
            return layerPos;
        }
        // Remaps the height above the anchor to 0..1. Example: with anchor 0.08, a fraction of 0.5
        // gives (0.5 - 0.08) / 0.92 ≈ 0.457. The 0.05 floor keeps the divisor positive.
        double effectiveFraction = Mth.clamp((fraction - anchor) / Math.max(0.05D, 1.0D - anchor), 0.0D, 1.0D);
        double configuredMax = Math.max(36.0D, Config.TORNADO_FUNNEL_BEND_MAX_BLOCKS.get());
        double widthFreedom = Math.max(baseRadiusForWind(storm) * 1.35D, state.visibleFunnelWidth() * 0.62D);
        // The sidewinding blend (0..1) scales the curve intensity from 0.34 to 1.0 and the local
        // yaw from 0.18 to 1.0, so non-sidewinding funnels bend much less.
        double sidewinding = Mth.clamp(state.sidewindingBendBlend(), 0.0F, 1.0F);
        double curveIntensity = 0.34D + sidewinding * 0.66D;
        double localYawIntensity = 0.18D + sidewinding * 0.82D;
        // Lean at the top of the funnel. It takes the larger of the configured maximum (at least
        // 36) and a width-based allowance, caps that at 2.75 times the configured maximum, then
        // scales by bend strength and curve intensity. Example: configured 36, width allowance 60,
        // strength 1 and no sidewinding give min(60, 99) × 0.34 ≈ 20.4 blocks.
        double maxBend = Math.min(Math.max(configuredMax, widthFreedom), configuredMax * 2.75D) * state.bendStrength() * curveIntensity;
        double sway = Math.max(14.0D, Config.TORNADO_FUNNEL_BEND_SWAY_BLOCKS.get()) * (0.30D + sidewinding * 0.70D);
        double phase = state.bendPhase();
        // yawFlex twists the lean direction along the height, so the plane of the bend rotates
        // instead of staying fixed. The state's bend phase animates this twist over time.
        double yawFlex = Math.sin(phase * 0.54D + effectiveFraction * Math.PI * 1.55D) * 0.62D;
        yawFlex += Math.sin(phase * 0.93D - effectiveFraction * Math.PI * 2.90D) * 0.34D * Math.sin(effectiveFraction * Math.PI);
        double localRadians = radians + yawFlex * Math.min(1.35D, state.bendStrength()) * localYawIntensity;
        Vec3 localLean = new Vec3(Math.cos(localRadians), 0.0D, Math.sin(localRadians));
        Vec3 localCross = new Vec3(-localLean.z, 0.0D, localLean.x);
        double heightEase = Math.pow(effectiveFraction, 0.92D);
        // Terms multiplied by sin(effectiveFraction·π) are zero at the anchor and at the top and
        // peak at mid-height, so they shape the body while both ends stay on the main lean line.
        // upperKink grows with the square of the height, so it mostly affects the top.
        double midBody = Math.sin(effectiveFraction * Math.PI) * sway * 0.92D;
        double freeSnake = Math.sin(phase * 1.18D + effectiveFraction * Math.PI * 2.95D) * sway * (0.20D + sidewinding * 0.22D + effectiveFraction * (0.34D + sidewinding * 0.68D));
        double counterSnake = Math.cos(phase * 0.76D + effectiveFraction * Math.PI * 3.85D) * sway * (0.16D + sidewinding * 0.36D) * Math.sin(effectiveFraction * Math.PI);
        double reverseCurl = Math.sin(phase * 1.31D + effectiveFraction * Math.PI * 4.20D) * sway * (0.10D + sidewinding * 0.38D) * Math.sin(effectiveFraction * Math.PI);
        double upperKink = Math.sin(effectiveFraction * Math.PI * 2.0D + phase * 0.72D) * sway * (0.16D + sidewinding * 0.30D) * effectiveFraction * effectiveFraction;
        // Lean-direction and cross-direction terms are summed separately and then combined into
        // one horizontal offset.
        double primaryLean = maxBend * heightEase + upperKink + counterSnake;
        Vec3 offset = localLean.scale(primaryLean).add(localCross.scale(midBody + freeSnake + reverseCurl));
        return new Vec3(basePos.x + offset.x, layerPos.y, basePos.z + offset.z);
    }

    /**
     * Extra sideways offset for a layer from the funnel's shape type. During a shape change, the
     * offsets for the old and new shapes are both computed and mixed by the smoothstepped
     * progress; for example, progress 0.25 puts a weight of 0.156 on the new shape.
     */
    public static Vec3 funnelLayerMorphologyOffset(StormObject storm, int layerIndex, int layerCount) {
        if (storm == null || !storm.isTornadoFormingOrGreater() || storm.attrib_waterSpout || layerCount <= 1) {
            return Vec3.ZERO;
        }
        DynamicStormState state = stateFor(storm);
        FunnelMorphology from = state.morphologyTransitionFrom();
        FunnelMorphology to = state.morphologyTransitionTo();
        if (from == to) {
            return funnelLayerMorphologyOffsetFor(storm, layerIndex, layerCount, from);
        }
        float transition = smoothstep(state.morphologyTransitionProgress());
        Vec3 fromOffset = funnelLayerMorphologyOffsetFor(storm, layerIndex, layerCount, from);
        Vec3 toOffset = funnelLayerMorphologyOffsetFor(storm, layerIndex, layerCount, to);
        return fromOffset.lerp(toOffset, transition);
    }

    /**
     * Default and wedge shapes, and any shape whose feature switch is off, add no offset; the
     * elephant trunk also needs canUseElephantTrunkVisuals to pass. Drill bit and floater have
     * their own formulas, and every other shape falls through to the trunk curve.
     */
    private static Vec3 funnelLayerMorphologyOffsetFor(StormObject storm, int layerIndex, int layerCount, FunnelMorphology morphology) {
        DynamicStormState state = stateFor(storm);
        if (morphology == FunnelMorphology.DEFAULT) {
            return Vec3.ZERO;
        }
        if (morphology == FunnelMorphology.ELEPHANT_TRUNK && (!Config.TORNADO_ELEPHANT_TRUNK_ENABLED.get() || !canUseElephantTrunkVisuals(state))) {
            return Vec3.ZERO;
        }
        if (morphology == FunnelMorphology.DRILL_BIT && !Config.TORNADO_DRILL_BIT_ENABLED.get()) {
            return Vec3.ZERO;
        }
        if (morphology == FunnelMorphology.FLOATER && !Config.FLOATER_TORNADOES_ENABLED.get()) {
            return Vec3.ZERO;
        }
        if (morphology == FunnelMorphology.WEDGE) {
            return Vec3.ZERO;
        }
        float blend = 1.0F;
        float fraction = Mth.clamp((float) layerIndex / (float) (layerCount - 1), 0.0F, 1.0F);
        // This anchor is 55% of the configured bend anchor, held between 0.035 and 0.08, so shape
        // curves can start slightly lower than the main bend.
        double anchor = Math.min(0.08D, Math.max(0.035D, Config.TORNADO_FUNNEL_BEND_ANCHOR_FRACTION.get() * 0.55D));
        if (fraction <= anchor) {
            return Vec3.ZERO;
        }
        double effective = Mth.clamp((fraction - anchor) / Math.max(0.05D, 1.0D - anchor), 0.0D, 1.0D);
        double angle = Math.toRadians(state.bendAngle());
        // Leans 56% toward the direction of travel when the storm moves faster than 0.02 blocks
        // per tick, more than the 42% used by bendFunnelLayer.
        if (storm.motion != null && storm.motion.horizontalDistanceSqr() > 0.0004D) {
            angle = Math.toRadians(Mth.rotLerp(0.56F, state.bendAngle(), motionAngleDegrees(storm)));
        }
        Vec3 lean = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        Vec3 cross = new Vec3(-lean.z, 0.0D, lean.x);
        double bendLimit = Math.max(36.0D, Config.TORNADO_FUNNEL_BEND_MAX_BLOCKS.get()) * 1.35D;
        // Scale in blocks for all shape offsets: the larger of 34% of the visible width and 78% of
        // the base radius, held between 7 and the bend limit. Example: visible width 50 and base
        // radius 20 give max(17, 15.6) = 17.
        double widthScale = Math.max(7.0D, Math.min(Math.max(state.visibleFunnelWidth() * 0.34D, baseRadiusForWind(storm) * 0.78D), bendLimit));
        if (morphology == FunnelMorphology.DRILL_BIT) {
            // Drill bits coil tightly, on a scale of 34% of the width scale held between 2.75 and
            // 8; for example, a width scale of 17 gives 5.78. The helix runs across the lean
            // direction and completes 2.75 full waves over the height.
            double tightScale = Math.max(2.75D, Math.min(widthScale * 0.34D, 8.0D));
            double helix = Math.sin(effective * Math.PI * 5.50D + state.trunkCurvePhase() * 2.25D) * tightScale * (0.20D + effective * 0.50D);
            double wobble = Math.cos(effective * Math.PI * 3.10D + state.trunkCurvePhase()) * tightScale * 0.30D * Math.sin(effective * Math.PI);
            return lean.scale(wobble * blend).add(cross.scale(helix * blend));
        }
        if (morphology == FunnelMorphology.FLOATER) {
            // Floaters get a gentle weave across the lean and a small hook along it, on a scale
            // held between 4 and 14 blocks. The sine factor keeps the weave at zero at both ends.
            double floatScale = Math.max(4.0D, Math.min(widthScale * 0.42D, 14.0D));
            double weave = Math.sin(effective * Math.PI * 2.35D + state.trunkCurvePhase() * 0.72D) * floatScale * 0.22D * Math.sin(effective * Math.PI);
            double hook = Math.cos(effective * Math.PI * 1.60D + state.trunkCurvePhase()) * floatScale * 0.12D * effective;
            return lean.scale(hook * blend).add(cross.scale(weave * blend));
        }
        // The configured curve strength is raised to at least 1.12 and multiplied by the state's
        // trunk curve strength.
        double strength = blend * state.trunkCurveStrength() * Math.max(1.12D, Config.TORNADO_ELEPHANT_TRUNK_CURVE_STRENGTH.get());
        // The neck height is held between 0.28 and 0.70. neckPull is a half-sine window 0.64 wide
        // centred on the neck, so the neck curl acts only near it.
        double neck = Mth.clamp(state.trunkNeckFraction(), 0.28F, 0.70F);
        double neckPull = Math.sin(Mth.clamp((effective - neck + 0.32D) / 0.64D, 0.0D, 1.0D) * Math.PI);
        double middleBow = Math.sin(effective * Math.PI) * widthScale * 0.82D;
        double upperLean = effective * effective * widthScale * 0.34D;
        // lowerHook acts only below 46% of the height, because of the max(0, 0.46 - effective)
        // factor.
        double lowerHook = Math.sin((1.0D - effective) * Math.PI) * widthScale * 0.42D * Math.max(0.0D, 0.46D - effective);
        double curl = Math.sin(effective * Math.PI * 2.7D + state.trunkCurvePhase()) * widthScale * 0.30D * effective;
        double neckCurl = Math.cos(state.trunkCurvePhase() * 0.84D + effective * Math.PI * 3.35D) * widthScale * 0.16D * neckPull;
        return lean.scale((middleBow + upperLean + lowerHook) * strength).add(cross.scale((curl + neckCurl) * strength));
    }

    /**
     * Returns only the multivortex shrink for non-tornado, waterspout or single-layer funnels.
     * Otherwise the shape profile multiplies it, and during a shape change the old and new results
     * are linearly mixed by the smoothstepped progress.
     */
    public static float funnelLayerRadiusScale(StormObject storm, int layerIndex, int layerCount) {
        float multivortexScale = multivortexParentLowerScale(storm, layerIndex, layerCount);
        if (storm == null || !storm.isTornadoFormingOrGreater() || storm.attrib_waterSpout || layerCount <= 1) {
            return multivortexScale;
        }
        DynamicStormState state = stateFor(storm);
        FunnelMorphology from = state.morphologyTransitionFrom();
        FunnelMorphology to = state.morphologyTransitionTo();
        if (from == to) {
            return funnelLayerRadiusScaleFor(storm, layerIndex, layerCount, from);
        }
        float transition = smoothstep(state.morphologyTransitionProgress());
        float fromScale = funnelLayerRadiusScaleFor(storm, layerIndex, layerCount, from);
        float toScale = funnelLayerRadiusScaleFor(storm, layerIndex, layerCount, to);
        return Mth.lerp(transition, fromScale, toScale);
    }

    /**
     * Default and disabled shapes leave only the multivortex shrink; other shapes multiply it by
     * the normalized profile at this layer's height. Unlike the offset, the wedge shape does
     * change the radius here.
     */
    private static float funnelLayerRadiusScaleFor(StormObject storm, int layerIndex, int layerCount, FunnelMorphology morphology) {
        float multivortexScale = multivortexParentLowerScale(storm, layerIndex, layerCount);
        DynamicStormState state = stateFor(storm);
        if (morphology == FunnelMorphology.DEFAULT) {
            return multivortexScale;
        }
        if (morphology == FunnelMorphology.ELEPHANT_TRUNK && (!Config.TORNADO_ELEPHANT_TRUNK_ENABLED.get() || !canUseElephantTrunkVisuals(state))) {
            return multivortexScale;
        }
        if (morphology == FunnelMorphology.DRILL_BIT && !Config.TORNADO_DRILL_BIT_ENABLED.get()) {
            return multivortexScale;
        }
        if (morphology == FunnelMorphology.FLOATER && !Config.FLOATER_TORNADOES_ENABLED.get()) {
            return multivortexScale;
        }
        float fraction = Mth.clamp((float) layerIndex / Math.max(1.0F, layerCount - 1), 0.0F, 1.0F);
        float profile = normalizedShapeRadiusProfile(storm, fraction, morphology);
        return profile * multivortexScale;
    }

    /**
     * Divides the raw profile by its normalization and holds the result between 0.42 and 1.95.
     */
    private static float normalizedShapeRadiusProfile(StormObject storm, float fraction, FunnelMorphology morphology) {
        if (morphology == FunnelMorphology.DEFAULT) {
            return 1.0F;
        }
        float raw = rawShapeRadiusProfile(storm, fraction, morphology);
        float normalization = shapeProfileAreaNormalization(storm, morphology);
        return Mth.clamp(raw / normalization, 0.42F, 1.95F);
    }

    /**
     * The normalization is the root-mean-square of the raw profile over 32 midpoint samples
     * (fractions 1/64, 3/64, and so on), held between 0.70 and 1.55. Unless that clamp applies,
     * the squared radius then averages near 1, so a shape alters the silhouette more than the
     * overall size. A negative cached value means nothing is stored yet; how long a stored value
     * is kept is up to DynamicStormState.
     */
    private static float shapeProfileAreaNormalization(StormObject storm, FunnelMorphology morphology) {
        DynamicStormState state = stateFor(storm);
        float cached = state.cachedProfileNormalization(morphology);
        if (cached >= 0.0F) {
            return cached;
        }
        double area = 0.0D;
        int samples = 32;
        for (int i = 0; i < samples; i++) {
            float fraction = (i + 0.5F) / samples;
            double radius = rawShapeRadiusProfile(storm, fraction, morphology);
            area += radius * radius;
        }
        float normalization = Mth.clamp((float) Math.sqrt(area / samples), 0.70F, 1.55F);
        state.setCachedProfileNormalization(morphology, normalization);
        return normalization;
    }

    private static float rawShapeRadiusProfile(StormObject storm, float fraction, FunnelMorphology morphology) {
        DynamicStormState state = stateFor(storm);
        if (morphology == FunnelMorphology.WEDGE) {
            // Wedges flare toward the ground according to the ratio of damage-path width to
            // visible width. Example: damage 300 over visible 150 gives a ratio of 2, a ground
            // scale of 1.48 and a shoulder scale of 1.12. At fraction 0 the raw radius is 1.48; at
            // 0.42 the ground weight is 0 and the shoulder sine is 1, giving 1.12.
            float diameterScale = state.damagePathWidth() / Math.max(1.0F, state.visibleFunnelWidth());
            float groundScale = Mth.clamp(1.0F + (diameterScale - 1.0F) * 0.48F, 1.0F, 2.15F);
            float shoulderScale = Mth.clamp(1.0F + (diameterScale - 1.0F) * 0.12F, 1.0F, 1.55F);
            float groundWeight = 1.0F - smoothstep(Mth.clamp(fraction / 0.40F, 0.0F, 1.0F));
            float shoulderWeight = (float) Math.sin(Mth.clamp(fraction / 0.84F, 0.0F, 1.0F) * Math.PI);
            float upperTaper = smoothstep(Mth.clamp((fraction - 0.78F) / 0.22F, 0.0F, 1.0F));
            return Mth.clamp(1.0F + groundWeight * (groundScale - 1.0F) + shoulderWeight * (shoulderScale - 1.0F) - upperTaper * 0.10F, 0.78F, 2.15F);
        }
        if (morphology == FunnelMorphology.DRILL_BIT) {
            // Drill bits are thin at the very bottom, widest at mid-height and tapered above 78%
            // of the height, with raw values kept in 0.34..1.02.
            float lowerRope = 1.0F - smoothstep(Mth.clamp(fraction / 0.24F, 0.0F, 1.0F));
            float body = (float) Math.sin(Mth.clamp(fraction / 0.86F, 0.0F, 1.0F) * Math.PI);
            float upperTaper = smoothstep(Mth.clamp((fraction - 0.78F) / 0.22F, 0.0F, 1.0F));
            return Mth.clamp(0.58F + body * 0.38F - lowerRope * 0.22F - upperTaper * 0.08F, 0.34F, 1.02F);
        }
        if (morphology == FunnelMorphology.FLOATER) {
            // Floaters are thin at the bottom and grow toward the upper base, with extra width
            // around a waist at 48% of the height.
            float lowerDetached = smoothstep(Mth.clamp(fraction / 0.22F, 0.0F, 1.0F));
            float upperBase = smoothstep(Mth.clamp((fraction - 0.54F) / 0.46F, 0.0F, 1.0F));
            float body = (float) Math.sin(Mth.clamp((fraction - 0.12F) / 0.86F, 0.0F, 1.0F) * Math.PI);
            float waist = 1.0F - Mth.clamp(Math.abs(fraction - 0.48F) / 0.36F, 0.0F, 1.0F);
            return Mth.clamp(0.34F + lowerDetached * 0.20F + upperBase * 0.20F + body * 0.24F + waist * 0.10F, 0.28F, 1.08F);
        }
        // Any other shape, including the elephant trunk, pinches at the neck height. Example: with
        // neck 0.5 and fraction 0.5, the body term is 1 and the pinch is 1, with no foot or upper
        // base, so 0.70 + 0.16 - 0.22 = 0.64.
        float neck = Mth.clamp(state.trunkNeckFraction(), 0.28F, 0.70F);
        float neckNarrow = 1.0F - Mth.clamp(Math.abs(fraction - neck) / 0.30F, 0.0F, 1.0F);
        float lowerFoot = 1.0F - smoothstep(Mth.clamp(fraction / 0.18F, 0.0F, 1.0F));
        float upperBase = smoothstep(Mth.clamp((fraction - 0.60F) / 0.40F, 0.0F, 1.0F));
        float body = (float) Math.sin(fraction * Math.PI);
        float trunkScale = 0.70F + body * 0.16F - neckNarrow * 0.22F + lowerFoot * 0.10F + upperBase * 0.10F;
        return Mth.clamp(trunkScale, 0.48F, 1.05F);
    }

    /**
     * Returns full particle size when neither the shape nor the multivortex shrink changes the
     * radius. Otherwise the radius scale, which already includes the shrink, is weighted from 0.92
     * at the base to 1.02 at the top and held in 0.08..1.20. Example: a radius scale of 0.5 at the
     * base gives 0.46.
     */
    public static float funnelParticleScale(StormObject storm, int layerIndex, int layerCount) {
        float radiusScale = funnelLayerRadiusScale(storm, layerIndex, layerCount);
        float multivortexScale = multivortexParentLowerScale(storm, layerIndex, layerCount);
        if (radiusScale >= 0.999F && multivortexScale >= 0.999F) {
            return 1.0F;
        }
        float fraction = Mth.clamp((float) layerIndex / (float) Math.max(1, layerCount - 1), 0.0F, 1.0F);
        float layerDensity = Mth.lerp(fraction, 0.92F, 1.02F);
        return Mth.clamp(radiusScale * layerDensity, 0.08F, 1.20F);
    }

    public static boolean shouldCullMultivortexParentLayer(StormObject storm, int layerIndex, int layerCount) {
        return false;
    }

    /**
     * Parent funnel layers are drawn at 34% opacity while a multivortex visual is active on a
     * multi-layer funnel, and fully opaque otherwise.
     */
    public static float multivortexParentLayerAlpha(StormObject storm, int layerIndex, int layerCount) {
        if (!hasActiveMultivortexParent(storm, layerCount)) {
            return 1.0F;
        }
        return 0.34F;
    }

    /**
     * True only for tornado-stage, non-waterspout storms with multivortex enabled and the state's
     * visual flag set.
     */
    public static boolean hasActiveMultivortexVisual(StormObject storm) {
        if (storm == null || !Config.MULTIVORTEX_ENABLED.get() || !storm.isTornadoFormingOrGreater() || storm.attrib_waterSpout) {
            return false;
        }
        return stateFor(storm).multiVortexVisualActive();
    }

    public static boolean shouldHideMultivortexParentFunnel(StormObject storm) {
        return false;
    }

    /**
     * Height in blocks to raise a layer off the ground, mixed between shapes during a shape
     * change. It is zero for non-tornado, waterspout and single-layer funnels.
     */
    public static double mainFunnelGroundLift(StormObject storm, int layerIndex, int layerCount) {
        if (storm == null || !storm.isTornadoFormingOrGreater() || storm.attrib_waterSpout || layerCount <= 1) {
            return 0.0D;
        }
        DynamicStormState state = stateFor(storm);
        FunnelMorphology from = state.morphologyTransitionFrom();
        FunnelMorphology to = state.morphologyTransitionTo();
        if (from != to) {
            double transition = smoothstep(state.morphologyTransitionProgress());
            return Mth.lerp((float) transition, mainFunnelGroundLiftFor(storm, layerIndex, layerCount, from), mainFunnelGroundLiftFor(storm, layerIndex, layerCount, to));
        }
        return mainFunnelGroundLiftFor(storm, layerIndex, layerCount, from);
    }

    private static double mainFunnelGroundLiftFor(StormObject storm, int layerIndex, int layerCount, FunnelMorphology morphology) {
        DynamicStormState state = stateFor(storm);
        float fraction = Mth.clamp((float) layerIndex / (float) Math.max(1, layerCount - 1), 0.0F, 1.0F);
        // lowerWeight fades from 1 at the base to 0 at 58% of the height, so only the lower funnel
        // lifts while the upper layers stay in place.
        double lowerWeight = 1.0D - smoothstep(Mth.clamp((float) (fraction / 0.58D), 0.0F, 1.0F));
        // Floaters hang well off the ground: 18 blocks plus 22% of the visible width, at most 64.
        // Example: a visible width of 100 gives 40.
        if (morphology == FunnelMorphology.FLOATER && Config.FLOATER_TORNADOES_ENABLED.get()) {
            double lift = Mth.clamp(18.0D + state.visibleFunnelWidth() * 0.22D, 18.0D, 64.0D);
            return lift * lowerWeight;
        }
        double windMph = TornadoWindField.maxWindMph(storm);
        double stageBlend = Mth.clamp((storm.levelCurIntensityStage - StormObject.STATE_FORMING) / 5.0D, 0.0D, 1.0D);
        double intensity = Mth.clamp(storm.levelCurStagesIntensity, 0.0F, 1.0F);
        // Multivortex lift starts high while the funnel forms (formation progress reaches 1 after
        // 160 ticks), rises with wind above 105 mph and falls with maturity, held in 4..26.
        // Example: fully formed at 185 mph with maturity 0.5 gives 8 + 6 - 3 = 11 blocks.
        if (Config.MULTIVORTEX_ENABLED.get() && state.multiVortexVisualActive()) {
            double maturity = Mth.clamp(stageBlend * 0.72D + intensity * 0.28D, 0.0D, 1.0D);
            double formationProgress = Mth.clamp(state.formationTicks() / 160.0D, 0.0D, 1.0D);
            double windLift = Mth.clamp((windMph - 105.0D) * 0.075D, 0.0D, 10.0D);
            double lift = Mth.clamp(8.0D + windLift + (1.0D - formationProgress) * 12.0D - maturity * 6.0D, 4.0D, 26.0D);
            return lift * lowerWeight;
        }

        // Otherwise, lift applies only while the storm grows, or before it peaks with stageBlend
        // below 0.34. Since the stage difference is an integer, that means at most 1 above
        // STATE_FORMING.
        if (!storm.isGrowing && !(!storm.hasStormPeaked && stageBlend < 0.34D)) {
            return 0.0D;
        }

        // Before touchdown the funnel starts lifted and settles as formation ticks approach 160.
        // Example: a new storm at forming, zero intensity, 70 mph and visible width 50 gives 14 +
        // 6 + 3 = 23 plus an organized lift of 4, clamped to 26. Once formed, only the organized
        // part (here 4) remains.
        double formationProgress = Mth.clamp(state.formationTicks() / 160.0D, 0.0D, 1.0D);
        double preTouchdown = Mth.clamp(1.0D - stageBlend * 0.58D - intensity * 0.34D, 0.0D, 1.0D);
        double windContribution = Mth.clamp((windMph - 70.0D) * 0.035D, 0.0D, 4.0D);
        double initialLift = 14.0D + preTouchdown * 6.0D + state.visibleFunnelWidth() * 0.06D;
        double organizedLift = preTouchdown * 4.0D + windContribution;
        double lift = Mth.clamp(initialLift * (1.0D - formationProgress) + organizedLift, 2.0D, 26.0D);
        return lift * lowerWeight;
    }

    /**
     * Takes the larger of a share of the parent's peak wind and a fixed range set by the vortex
     * intensity and the parent's stage, held in 100..335 mph. Example: parent 200 mph, intensity
     * 0.5 and stage blend 0.4 give max(202, 207.1) = 207.1.
     */
    public static double subVortexWindMph(StormObject storm, DynamicStormState.SubVortex vortex) {
        if (storm == null || vortex == null) {
            return 0.0D;
        }
        double parentWind = TornadoWindField.maxWindMph(storm);
        double intensity = Mth.clamp(vortex.intensityFraction(), 0.05F, 1.0F);
        double stageBlend = Mth.clamp((storm.levelCurIntensityStage - StormObject.STATE_FORMING) / 5.0D, 0.0D, 1.0D);
        double physicsWind = parentWind * (0.58D + intensity * 0.86D);
        double explicitRangeWind = 100.0D + intensity * 155.0D + stageBlend * 74.0D;
        return Mth.clamp(Math.max(physicsWind, explicitRangeWind), 100.0D, 335.0D);
    }

    /**
     * Shrinks the parent funnel's lower part while multivortex visuals are active. The scale is
     * 0.018 at the base and eases up to 1 at the lift fraction through smoothstep.
     */
    private static float multivortexParentLowerScale(StormObject storm, int layerIndex, int layerCount) {
        if (!hasActiveMultivortexParent(storm, layerCount)) {
            return 1.0F;
        }
        float fraction = Mth.clamp((float) layerIndex / (float) (layerCount - 1), 0.0F, 1.0F);
        float lowerBlend = 1.0F - smoothstep(Mth.clamp(fraction / MULTIVORTEX_PARENT_LIFT_FRACTION, 0.0F, 1.0F));
        return Mth.lerp(lowerBlend, 1.0F, 0.018F);
    }

    private static boolean hasActiveMultivortexParent(StormObject storm, int layerCount) {
        if (layerCount <= 1) {
            return false;
        }
        return hasActiveMultivortexVisual(storm);
    }

    /**
     * Elephant-trunk visuals are limited to narrow funnels: damage path at most 260, visible width
     * at most 150, and visible width at most the configured fraction of the damage path (a
     * threshold of at least 0.70). Example: 60 over 120 is 0.5 and passes. A damage width of 1 or
     * less counts as fraction 1.
     */
    public static boolean canUseElephantTrunkVisuals(DynamicStormState state) {
        if (state == null) {
            return false;
        }
        float damageWidth = state.damagePathWidth();
        float visibleWidth = state.visibleFunnelWidth();
        if (damageWidth > 260.0F || visibleWidth > 150.0F) {
            return false;
        }
        float widthFraction = damageWidth <= 1.0F ? 1.0F : visibleWidth / damageWidth;
        return widthFraction <= Math.max(0.70F, Config.TORNADO_ELEPHANT_TRUNK_MAX_VISIBLE_WIDTH_FRACTION.get().floatValue());
    }

    /**
     * Writes the state into Weather2's per-storm NBT cache under the addon key; loadStateFromStorm
     * reads it back only when that key is present. Both do nothing when persistence is off.
     */
    public static void saveStateToStorm(StormObject storm) {
        if (!Config.PERSISTENCE_ENABLED.get() || storm == null || storm.getNbtCache() == null) {
            return;
        }
        storm.getNbtCache().put(NBT_KEY, stateFor(storm).save());
    }

    public static void loadStateFromStorm(StormObject storm) {
        if (!Config.PERSISTENCE_ENABLED.get() || storm == null || storm.getNbtCache() == null || !storm.getNbtCache().contains(NBT_KEY)) {
            return;
        }
        CompoundTag tag = storm.getNbtCache().get(NBT_KEY);
        stateFor(storm).load(tag);
    }

    /**
     * Storms that are native cyclones after a stage change are given the CYCLONE subtype.
     */
    public static void afterStageNext(StormObject storm) {
        if (!Config.CYCLONES_ENABLED.get() || storm == null) {
            return;
        }
        if (isNativeCyclone(storm)) {
            stateFor(storm).setSubtype(StormSubtype.CYCLONE);
        }
    }

    /**
     * Reshapes Weather2's rolled maximum stage for natural land storms using the day's outlook.
     * Controlled, pet, waterspout, water-type and helper storms keep the original roll, as do
     * clients and storms when the switch is off.
     */
    public static int adjustRolledMaxIntensity(StormObject storm, int originalMax) {
        if (!Config.TORNADO_WEIGHTED_INTENSITY_DISTRIBUTION.get() || storm == null || storm.manager == null || storm.manager.getWorld() == null) {
            return originalMax;
        }
        if (storm.weatherMachineControlled || storm.isPlayerControlled() || storm.isPet() || storm.attrib_waterSpout
                || storm.stormType == StormObject.TYPE_WATER || AddonWeatherEventService.isSquallLineHelperStorm(storm)
                || AddonWeatherEventService.isHurricaneHelperStorm(storm)) {
            return originalMax;
        }

        Level world = storm.manager.getWorld();
        if (!(world instanceof ServerLevel level)) {
            return originalMax;
        }

        // Storms without a position read the outlook at world spawn.
        BlockPos origin = storm.pos == null ? level.getSharedSpawnPos() : BlockPos.containing(storm.pos);
        DailySpcOutlook outlook = DailySpcOutlookService.current(level, origin);
        // Severity, CAPE and shear are each normalized to 0..1: severity as risk levels above
        // marginal divided by 4, CAPE over 4500 J/kg, and deep-layer shear over 32 m/s.
        double severity = Mth.clamp((outlook.risk().severity() - SpcRisk.MARGINAL.severity()) / 4.0D, 0.0D, 1.0D);
        double cape = Mth.clamp(outlook.profile().capeJkg() / 4500.0D, 0.0D, 1.0D);
        double shear = Mth.clamp(outlook.profile().deepLayerShearMps() / 32.0D, 0.0D, 1.0D);

        // A storm not yet tornado-capable must first pass a chance roll capped at 34%; failing
        // keeps the original maximum. Example: tornado probability 0.1, severity 0.5 and boost 1
        // give 0.025 + 0.034 + 0.0175 = 0.0765.
        boolean alreadyTornadoCapable = originalMax >= StormObject.STATE_FORMING || storm.levelCurIntensityStage >= StormObject.STATE_FORMING;
        if (!alreadyTornadoCapable) {
            double rateBoost = Mth.clamp(Config.TORNADO_CAPABLE_RATE_BOOST.get(), 0.0D, 4.0D);
            double tornadoCapableChance = Mth.clamp((0.025D + outlook.tornadoProbability() * 0.34D + severity * 0.035D) * rateBoost, 0.0D, 0.34D);
            if (level.random.nextDouble() >= tornadoCapableChance) {
                return originalMax;
            }
        }

        // The result is the higher of the weighted roll and the current stage, capped at STAGE5.
        // It is at least FORMING because the roll is.
        int weightedStage = weightedNaturalTornadoMaxStage(level, severity, cape, shear, outlook.allowsViolentOutbreak());
        return Mth.clamp(Math.max(weightedStage, storm.levelCurIntensityStage), originalMax >= StormObject.STATE_FORMING ? StormObject.STATE_FORMING : originalMax, StormObject.STATE_STAGE5);
    }

    /**
     * Cumulative weighted pick: the roll steps down the weights and returns the bucket it falls
     * in. With severity, CAPE and shear all 0 and no violent outbreak, the weights are 58, 43, 16,
     * 7, 1 and 0.2 (total 125.2), giving FORMING about 46% and STAGE5 about 0.16%. With all three
     * at 1 and a violent outbreak, the weights become 46, 51, 35, 24, 5.6 and 1.89, putting STAGE5
     * near 1.2%.
     */
    private static int weightedNaturalTornadoMaxStage(ServerLevel level, double severity, double cape, double shear, boolean violentOutbreak) {
        double formingWeight = 58.0D - severity * 12.0D;
        double ef1Weight = 43.0D + severity * 8.0D;
        double ef2Weight = 16.0D + severity * 14.0D + cape * 5.0D;
        double ef3Weight = 7.0D + severity * 10.0D + shear * 7.0D;
        double ef4Weight = 1.0D + severity * 3.2D + (severity >= 0.70D ? 1.4D : 0.0D);
        double ef5Weight = 0.20D + (violentOutbreak ? 1.15D : 0.0D) + Math.max(0.0D, severity - 0.82D) * 3.0D;
        double total = formingWeight + ef1Weight + ef2Weight + ef3Weight + ef4Weight + ef5Weight;
        double roll = level.random.nextDouble() * total;
        if ((roll -= formingWeight) < 0.0D) {
            return StormObject.STATE_FORMING;
        }
        if ((roll -= ef1Weight) < 0.0D) {
            return StormObject.STATE_STAGE1;
        }
        if ((roll -= ef2Weight) < 0.0D) {
            return StormObject.STATE_STAGE2;
        }
        if ((roll -= ef3Weight) < 0.0D) {
            return StormObject.STATE_STAGE3;
        }
        if ((roll -= ef4Weight) < 0.0D) {
            return StormObject.STATE_STAGE4;
        }
        return StormObject.STATE_STAGE5;
    }

    /**
     * When the config asks, natural storms (not machine-controlled, player-controlled or pets)
     * have Weather2's aim-at-player on spawn cancelled.
     */
    public static boolean shouldCancelNaturalPlayerAim(StormObject storm) {
        return Config.NO_PLAYER_AIM_ON_SPAWN.get() && storm != null && !storm.weatherMachineControlled && !storm.isPlayerControlled() && !storm.isPet();
    }

    public static Vec3 adjustEntityMotion(StormObject storm, Vec3 position, Vec3 originalMotion) {
        return adjustEntityMotion(storm, position, originalMotion, false, false, 1.0F);
    }

    /**
     * Replaces Weather2's pull on an entity with the addon wind field. Dynamic vortices sample the
     * tornado field; other storms sample the supercell field and act only when straight-line
     * rear-flank wind is enabled. A sample of 1 mph or less leaves the motion unchanged.
     */
    public static Vec3 adjustEntityMotion(StormObject storm, Vec3 position, Vec3 originalMotion, boolean forPlayer, boolean forCube, float grabAdj) {
        if (!Config.WINDFIELD_ENABLED.get() || storm == null || storm.manager == null || storm.manager.getWorld() == null) {
            return originalMotion;
        }
        TornadoWindField.WindSample sample = isDynamicVortex(storm)
                ? TornadoWindField.sample(storm, storm.manager.getWorld(), position)
                : SupercellStructureService.sampleWind(storm, storm.manager.getWorld(), position);
        if (!isDynamicVortex(storm) && !Config.SUPERCELL_STRUCTURE_RFD_STRAIGHT_LINE_WIND.get()) {
            return originalMotion;
        }
        if (sample.speedMph() <= 1.0D) {
            return originalMotion;
        }
        return TornadoDamageModel.adjustEntityMotion(storm, sample, originalMotion, forPlayer, forCube, grabAdj);
    }

    /**
     * Gates for Weather2's block ripping, checked in order: damage on, vanilla lifting in use,
     * chunk loaded when required, block editable, wind decision allows pickup. If the decision is
     * to open a door and a door does open, the block is not ripped. tryConsumeBlockDamage on the
     * storm's state for the current game time has the final say.
     */
    public static boolean shouldTryRip(TornadoHelper helper, Level level, BlockPos pos) {
        if (!Config.DAMAGE_ENABLED.get() || helper == null || helper.storm == null) {
            return false;
        }
        if (!CompatHooks.useVanillaBlockLifting()) {
            return false;
        }
        BlockGrabSafety.BlockSample sample = BlockGrabSafety.sample(level, pos, null);
        if (Config.DAMAGE_LOADED_CHUNKS_ONLY.get() && !sample.loaded()) {
            return false;
        }
        if (!BlockGrabSafety.canEdit(sample)) {
            return false;
        }
        TornadoWindField.WindSample wind = TornadoWindField.sample(helper.storm, level, Vec3.atCenterOf(pos));
        TornadoDamageModel.PickupDecision decision = TornadoDamageModel.evaluatePickup(helper.storm, level, sample, wind);
        if (decision.action() == TornadoDamageModel.PickupAction.OPEN && BlockGrabSafety.tryOpenDoor(level, sample)) {
            return false;
        }
        if (!decision.allowsWeather2Pickup()) {
            return false;
        }
        return stateFor(helper.storm).tryConsumeBlockDamage(level.getGameTime());
    }

    /**
     * Uses the same safety and wind gates as shouldTryRip, without door opening or the state's
     * damage check, and adds hardness and depth rules.
     */
    public static boolean canGrabBlock(TornadoHelper helper, Level level, BlockState state, BlockPos pos) {
        if (!Config.DAMAGE_ENABLED.get() || helper == null || helper.storm == null) {
            return false;
        }
        if (!CompatHooks.useVanillaBlockLifting()) {
            return false;
        }
        BlockGrabSafety.BlockSample sample = BlockGrabSafety.sample(level, pos, state);
        if (Config.DAMAGE_LOADED_CHUNKS_ONLY.get() && !sample.loaded()) {
            return false;
        }
        if (!BlockGrabSafety.canEdit(sample)) {
            return false;
        }
        TornadoWindField.WindSample wind = TornadoWindField.sample(helper.storm, level, Vec3.atCenterOf(pos));
        TornadoDamageModel.PickupDecision decision = TornadoDamageModel.evaluatePickup(helper.storm, level, sample, wind);
        if (!decision.allowsWeather2Pickup()) {
            return false;
        }
        float hardness = sample.destroySpeed();
        // Negative hardness, which Minecraft uses for unbreakable blocks, is rejected; otherwise
        // hardness must not exceed the wind decision's limit.
        if (hardness < 0.0F) {
            return false;
        }
        if (hardness > decision.hardnessLimit()) {
            return false;
        }
        // Blocks below the surface need ground scouring enabled plus a stage that depends on
        // depth: 1 needs the light stage, 2–3 the medium stage, and 4 or more the heavy stage.
        // Example: a surface at 65 and a block at 62 give depth 2.
        int surfaceDepth = depthBelowSurface(level, pos);
        if (surfaceDepth > 0) {
            if (!Config.DAMAGE_GROUND_SCOURING.get()) {
                return false;
            }
            int requiredStage = Config.DAMAGE_LIGHT_SCOURING_STAGE.get();
            if (surfaceDepth >= 2) {
                requiredStage = Config.DAMAGE_MEDIUM_SCOURING_STAGE.get();
            }
            if (surfaceDepth >= 4) {
                requiredStage = Config.DAMAGE_HEAVY_SCOURING_STAGE.get();
            }
            if (helper.storm.levelCurIntensityStage < requiredStage) {
                return false;
            }
        }
        return true;
    }

    /**
     * Boats and aircraft are grabbed only inside the vehicle pickup field; players and other
     * living entities follow their config switches; all other entities may be grabbed.
     */
    public static boolean canGrabEntity(TornadoHelper helper, Entity entity) {
        if (!Config.DAMAGE_ENABLED.get() || helper == null || helper.storm == null) {
            return false;
        }
        if (isVehiclePickupTarget(entity)) {
            return shouldForceGrabEntity(helper, entity);
        }
        if (entity instanceof Player) {
            return Config.DAMAGE_GRAB_PLAYERS.get();
        }
        if (entity instanceof LivingEntity) {
            return Config.DAMAGE_GRAB_LIVING_ENTITIES.get();
        }
        return true;
    }

    public static boolean shouldForceGrabEntity(TornadoHelper helper, Entity entity) {
        if (!Config.DAMAGE_ENABLED.get() || helper == null || helper.storm == null || entity == null) {
            return false;
        }
        if (!isVehiclePickupTarget(entity)) {
            return false;
        }
        TornadoWindField.WindSample wind = TornadoWindField.sample(helper.storm, entity.level(), entity.position());
        return isInsideVehiclePickupWindField(helper.storm, entity.level(), entity.position(), wind);
    }

    private static boolean isVehiclePickupTarget(Entity entity) {
        return entity instanceof Boat || ImmersiveAircraftStormCompat.isAircraftEntity(entity);
    }

    /**
     * Vehicles are picked up only where wind reaches 35 mph and the point lies near a core: within
     * the parent pickup radius, 3.5 sub-vortex cores or 4.2 satellite cores. Distances are
     * horizontal, because each center is taken at the entity's height.
     */
    private static boolean isInsideVehiclePickupWindField(StormObject storm, Level level, Vec3 position, TornadoWindField.WindSample wind) {
        if (storm == null || level == null || position == null || wind == null) {
            return false;
        }
        double windMph = Math.max(wind.speedMph(), wind.strongestLocalMph());
        if (windMph < 35.0D) {
            return false;
        }

        // Example: a base radius of 20 and a max-wind radius of 11 give max(43, 46.75) = 46.75
        // blocks.
        double parentPickupRadius = Math.max(wind.baseRadius() * 2.15D, wind.radiusMaxWind() * 4.25D);
        if (wind.distanceFromCore() <= parentPickupRadius) {
            return true;
        }

        DynamicStormState state = stateFor(storm);
        double baseRadius = Math.max(6.0D, wind.baseRadius());
        for (DynamicStormState.SubVortex vortex : state.subVortices()) {
            Vec3 center = TornadoWindField.subVortexGroundCenter(level, storm, vortex, position.y);
            double distance = Math.sqrt(position.distanceToSqr(center.x, position.y, center.z));
            // The sub-vortex core is at least 1.5 blocks. Example: base 20 and radius fraction 0.3
            // give 1.68, reaching 5.88 blocks.
            double subCoreRadius = Math.max(1.5D, baseRadius * vortex.radiusFraction() * 0.28D);
            if (distance <= subCoreRadius * 3.5D) {
                return true;
            }
        }

        for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
            Vec3 center = satelliteCenter(storm, satellite, position.y);
            double distance = Math.sqrt(position.distanceToSqr(center.x, position.y, center.z));
            double satelliteCore = Math.max(2.0D, satellite.radiusOfMaxWind());
            if (distance <= satelliteCore * 4.2D) {
                return true;
            }
        }

        return false;
    }

    /**
     * Waterspouts count before the cyclone check runs; native cyclones and hurricane helper storms
     * are excluded; other storms count once they are tornado-forming or stronger.
     */
    public static boolean isDynamicVortex(StormObject storm) {
        if (storm == null) {
            return false;
        }
        if (storm.attrib_waterSpout) {
            return true;
        }
        if (isNativeCyclone(storm) || AddonWeatherEventService.isHurricaneHelperStorm(storm)) {
            return false;
        }
        return storm.isTornadoFormingOrGreater();
    }

    /**
     * The three native-cyclone predicates all require water-type storms and differ only in their
     * stage threshold: FORMING, STAGE1 and STAGE5.
     */
    public static boolean isNativeCyclone(StormObject storm) {
        return storm != null && storm.stormType == StormObject.TYPE_WATER && storm.levelCurIntensityStage >= StormObject.STATE_FORMING;
    }

    public static boolean isNativeTropicalCyclone(StormObject storm) {
        return storm != null && storm.stormType == StormObject.TYPE_WATER && storm.levelCurIntensityStage >= StormObject.STATE_STAGE1;
    }

    public static boolean isNativeHurricane(StormObject storm) {
        return storm != null && storm.stormType == StormObject.TYPE_WATER && storm.levelCurIntensityStage >= StormObject.STATE_STAGE5;
    }

    /**
     * Fallback chain for the circulation center: the cached base formation position, a fresh
     * calculation, the funnel center, and finally the storm position. An exception or a non-finite
     * vector moves on to the next source.
     */
    public static Vec3 tornadoCirculationCenter(StormObject storm) {
        if (storm == null || storm.pos == null) {
            return Vec3.ZERO;
        }
        Vec3 center = finiteVector(storm.posBaseFormationPos) ? storm.posBaseFormationPos : null;
        if (center == null) {
            try {
                center = storm.calculateBaseFormationPos();
            } catch (RuntimeException ignored) {
            }
        }
        if (!finiteVector(center)) {
            try {
                center = storm.getFunnelCenter(storm.pos);
            } catch (RuntimeException ignored) {
            }
        }
        return finiteVector(center) ? center : storm.pos;
    }

    private static boolean finiteVector(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * The thresholds match the Saffir-Simpson category lower bounds in mph. Example: 120 mph gives
     * STAGE3, and anything below 74 gives FORMING.
     */
    public static int cycloneStageForWind(double windMph) {
        if (windMph >= 157.0D) {
            return StormObject.STATE_STAGE5;
        }
        if (windMph >= 130.0D) {
            return StormObject.STATE_STAGE4;
        }
        if (windMph >= 111.0D) {
            return StormObject.STATE_STAGE3;
        }
        if (windMph >= 96.0D) {
            return StormObject.STATE_STAGE2;
        }
        if (windMph >= 74.0D) {
            return StormObject.STATE_STAGE1;
        }
        return StormObject.STATE_FORMING;
    }

    /**
     * Turns a storm into a native cyclone and raises, never lowers, its stage, intensity,
     * momentum, water and size to floors derived from the target wind. Without force, the storm
     * must be an ocean candidate and its stage floor comes from its current stage. With force, the
     * stage and maximum are raised to at least the wind's stage.
     */
    public static boolean promoteNativeCyclone(ServerLevel level, StormObject storm, boolean force, double targetWindMph) {
        if (!Config.CYCLONES_ENABLED.get() || level == null || storm == null || storm.pos == null || storm.manager == null) {
            return false;
        }
        if (!force && !isOceanCycloneCandidate(level, storm)) {
            return false;
        }

        boolean wasNativeCyclone = isNativeCyclone(storm);
        storm.stormType = StormObject.TYPE_WATER;
        storm.attrib_waterSpout = false;
        storm.setPrecipitating(true);
        storm.setCloudlessStorm(false);
        storm.isGrowing = true;
        storm.hasStormPeaked = false;
        storm.canBeDeadly = true;

        int requestedStage = cycloneStageForWind(targetWindMph);
        // An existing cyclone keeps its maximum; a new one rolls a fresh maximum.
        int rolledMax = wasNativeCyclone ? storm.levelStormIntensityMax : storm.rollDiceOnMaxIntensity();
        int stageFloor = force ? requestedStage : Math.max(storm.levelCurIntensityStage, StormObject.STATE_FORMING);
        int maxFloor = force ? requestedStage : Math.max(stageFloor, StormObject.STATE_STAGE1);
        storm.levelCurIntensityStage = Math.max(storm.levelCurIntensityStage, stageFloor);
        storm.levelCurStagesIntensity = Math.max(storm.levelCurStagesIntensity, force ? 0.72F : 0.42F);
        storm.levelStormIntensityMax = Math.max(Math.max(storm.levelStormIntensityMax, rolledMax), maxFloor);
        storm.maxIntensityStage = Math.max(storm.maxIntensityStage, storm.levelStormIntensityMax);

        // Hurricane tier starts at 130 mph or STAGE4 and changes every floor below. Example: an
        // unforced 90 mph storm gets momentum 90/82 ≈ 1.10, a size floor of clamp(330, 220, 420) =
        // 330 and a max-size floor of 330 + 122 = 452.
        boolean hurricane = targetWindMph >= 130.0D || storm.levelCurIntensityStage >= StormObject.STATE_STAGE4;
        storm.levelWindMomentum = Math.max(storm.levelWindMomentum, (float) Mth.clamp(targetWindMph / (hurricane ? 105.0D : 82.0D), 0.55D, hurricane ? 2.15D : 1.75D));
        storm.levelWater = Math.max(storm.levelWater, Math.max(hurricane ? 220 : 120, storm.levelWaterStartRaining * (hurricane ? 6 : 4)));
        int sizeFloor = hurricane ? Mth.clamp(420 + (int) Math.round(targetWindMph * 2.8D), 560, force ? 1120 : 860) : Mth.clamp(150 + (int) Math.round(targetWindMph * 2.0D), 220, force ? 560 : 420);
        int maxSizeFloor = hurricane ? Mth.clamp(sizeFloor + (int) Math.round(targetWindMph * 2.4D), 760, force ? 1700 : 1280) : Mth.clamp(sizeFloor + (int) Math.round(targetWindMph * 1.35D), 320, force ? 760 : 620);
        storm.size = Math.max(storm.size, sizeFloor);
        storm.maxSize = Math.max(storm.maxSize, maxSizeFloor);
        storm.alwaysProgresses = true;
        // This later assignment leaves canBeDeadly equal to the hurricane flag.
        storm.canBeDeadly = hurricane;
        // A near-still spin gets a default value; existing spin of 0.02 or more is kept.
        if (Math.abs(storm.spinSpeed) < 0.02D) {
            storm.spinSpeed = hurricane ? 0.028D : 0.035D;
        }

        stateFor(storm).setSubtype(isNativeHurricane(storm) ? StormSubtype.HURRICANE : StormSubtype.CYCLONE);
        // Only a server manager can push the changed storm to clients.
        if (storm.manager instanceof WeatherManagerServer manager) {
            manager.syncStormUpdate(storm);
        }
        return true;
    }

    /**
     * Tornado-stage, non-waterspout storms assigned anti-cyclonic, with the feature enabled, flip
     * their rotation sign to -1.
     */
    public static boolean isAntiCyclonicTornado(StormObject storm) {
        return Config.ANTI_CYCLONIC_TORNADOES_ENABLED.get() && storm != null && storm.isTornadoFormingOrGreater() && !storm.attrib_waterSpout && stateFor(storm).isAntiCyclonic();
    }

    public static double rotationSign(StormObject storm) {
        return isAntiCyclonicTornado(storm) ? -1.0D : 1.0D;
    }

    /**
     * The visual sign needs no tornado stage but does need the direction to be assigned, so storms
     * still awaiting assignment are drawn cyclonic.
     */
    public static double visualRotationSign(StormObject storm) {
        if (!Config.ANTI_CYCLONIC_TORNADOES_ENABLED.get() || storm == null || storm.attrib_waterSpout) {
            return 1.0D;
        }
        DynamicStormState state = stateFor(storm);
        return state.rotationAssigned() && state.isAntiCyclonic() ? -1.0D : 1.0D;
    }

    public static float visualSpinSpeed(StormObject storm) {
        return storm == null ? 0.0F : stateFor(storm).visualSpinSpeed();
    }

    /**
     * Applies the state's visual spin, with its sign, to Weather2's spin for tornado-stage storms
     * when wind-speed spin is on.
     */
    public static void applyClientVisualSpin(StormObject storm) {
        if (storm == null || !Config.TORNADO_WIND_SPEED_SPIN_ENABLED.get() || !storm.isTornadoFormingOrGreater() || storm.attrib_waterSpout) {
            return;
        }
        DynamicStormState state = stateFor(storm);
        applySignedVisualSpin(storm, state);
    }

    /**
     * Extra per-layer twist in degrees, growing with visual spin above the configured minimum and
     * scaling from 65% at the base to full at the top. Example: spin 0.5, minimum 0.2 and the
     * default shape give 0.3 × 70 = 21 at the top and 13.65 at the base, within ±24. A current or
     * target drill bit or floater spins faster and has a higher limit.
     */
    public static float extraFunnelLayerSpinDegrees(StormObject storm, int layerIndex, int layerCount) {
        if (storm == null || !Config.TORNADO_WIND_SPEED_SPIN_ENABLED.get() || !storm.isTornadoFormingOrGreater() || storm.attrib_waterSpout || layerCount <= 1) {
            return 0.0F;
        }
        float fraction = Mth.clamp((float) layerIndex / (float) (layerCount - 1), 0.0F, 1.0F);
        float layerScale = Mth.lerp(fraction, 0.65F, 1.0F);
        float baseline = Math.max(0.0F, Config.TORNADO_WIND_SPEED_SPIN_MIN.get().floatValue());
        DynamicStormState state = stateFor(storm);
        boolean drillBit = state.targetFunnelMorphology() == FunnelMorphology.DRILL_BIT || state.funnelMorphology() == FunnelMorphology.DRILL_BIT;
        boolean floater = state.targetFunnelMorphology() == FunnelMorphology.FLOATER || state.funnelMorphology() == FunnelMorphology.FLOATER;
        float spinDelta = Math.max(0.0F, state.visualSpinSpeed() - baseline) * (drillBit ? 108.0F : floater ? 84.0F : 70.0F);
        float spinLimit = drillBit ? 36.0F : floater ? 30.0F : 24.0F;
        return Mth.clamp(spinDelta * layerScale * (float) rotationSign(storm), -spinLimit, spinLimit);
    }

    public static boolean isAbsorbedOrDecaying(StormObject storm) {
        return storm != null && stateFor(storm).isAbsorbedOrDecaying();
    }

    /**
     * Reads Weather2's own base size with the bypass flag set, then restores the earlier value in
     * finally, so nested lookups and exceptions leave the flag as they found it. The result is at
     * least 8.
     */
    public static int rawBaseRadiusForWind(StormObject storm) {
        if (storm == null || storm.tornadoHelper == null) {
            return 8;
        }
        boolean alreadyLookingUpOriginal = ORIGINAL_BASE_SIZE_LOOKUP.get();
        ORIGINAL_BASE_SIZE_LOOKUP.set(true);
        try {
            return Math.max(8, storm.tornadoHelper.getTornadoBaseSize());
        } finally {
            ORIGINAL_BASE_SIZE_LOOKUP.set(alreadyLookingUpOriginal);
        }
    }

    /**
     * With the realistic model, the radius is half the damage-path width, at least 8. Example: a
     * 60-block path gives 30.
     */
    public static int baseRadiusForWind(StormObject storm) {
        if (storm == null) {
            return 8;
        }
        if (Config.TORNADO_REALISTIC_WIDTH_MODEL.get()) {
            return Math.max(8, Math.round(stateFor(storm).damagePathWidth() * 0.5F));
        }
        return rawBaseRadiusForWind(storm);
    }

    /**
     * At least 3 blocks. The non-realistic model takes 55% of the base radius; for example, 20
     * gives 11.
     */
    public static double radiusOfMaxWind(StormObject storm) {
        if (storm == null) {
            return 3.0D;
        }
        if (Config.TORNADO_REALISTIC_WIDTH_MODEL.get()) {
            return Math.max(3.0D, stateFor(storm).radiusOfMaxWind());
        }
        return Math.max(3.0D, baseRadiusForWind(storm) * 0.55D);
    }

    public static Vec3 satelliteCenter(StormObject storm, DynamicStormState.TornadoCirculationState satellite, double y) {
        return satellite.center(storm.pos, y);
    }

    /**
     * Satellite wind is the parent's peak wind times the satellite's wind fraction; its radius is
     * half its damage path, at least 3.
     */
    public static double satelliteWindMph(StormObject storm, DynamicStormState.TornadoCirculationState satellite) {
        return TornadoWindField.maxWindMph(storm) * satellite.windFraction();
    }

    public static double satelliteRadius(StormObject storm, DynamicStormState.TornadoCirculationState satellite) {
        return Math.max(3.0D, satellite.damagePathWidth() * 0.5D);
    }

    /**
     * Heading in degrees from atan2(z, x), the same convention the cos/sin lean vectors use. Below
     * 0.02 blocks per tick it falls back to Weather2's adjusted angle.
     */
    private static float motionAngleDegrees(StormObject storm) {
        if (storm.motion != null && storm.motion.horizontalDistanceSqr() > 0.0004D) {
            return (float) Math.toDegrees(Math.atan2(storm.motion.z, storm.motion.x));
        }
        return storm.getAdjustedAngle();
    }

    /**
     * Returns false if the column's chunk is unloaded or no surface is found. Returns true if the
     * block under the motion-blocking surface is water or the biome id path contains ocean or
     * beach.
     */
    public static boolean isOverWaterOrOcean(Level level, double x, double z) {
        BlockPos sample = new BlockPos(Mth.floor(x), 0, Mth.floor(z));
        if (!level.isLoaded(sample)) {
            return false;
        }
        BlockPos surface = BlockGrabSafety.safeSurface(level, sample, Heightmap.Types.MOTION_BLOCKING);
        if (surface == null) {
            return false;
        }
        BlockState below = level.getBlockState(surface.below());
        if (below.getFluidState().is(FluidTags.WATER)) {
            return true;
        }
        return level.getBiome(surface).unwrapKey().map(key -> {
            String path = key.location().getPath();
            return path.contains("ocean") || path.contains("beach");
        }).orElse(false);
    }

    /**
     * Water-type storms at forming or above are promoted again with force on every server tick, so
     * their floors track 140 mph (hurricane) or 78 mph, or Weather2's wind hint if higher.
     * Qualifying land storms are promoted without force at 74 mph or 42% of peak wind, whichever
     * is larger.
     */
    private static void applyNativeCycloneProgression(ServerLevel level, StormObject storm) {
        if (!Config.CYCLONES_ENABLED.get() || storm == null || storm.pos == null) {
            return;
        }
        if (isNativeCyclone(storm) || storm.stormType == StormObject.TYPE_WATER) {
            // Every water-type storm loses its waterspout flag here, even below forming.
            storm.attrib_waterSpout = false;
            if (storm.levelCurIntensityStage >= StormObject.STATE_FORMING) {
                double targetWind = isNativeHurricane(storm) ? 140.0D : 78.0D;
                promoteNativeCyclone(level, storm, true, Math.max(targetWind, TornadoWindField.nativeTropicalWindHint(storm)));
                stateFor(storm).setSubtype(isNativeHurricane(storm) ? StormSubtype.HURRICANE : StormSubtype.CYCLONE);
            }
            return;
        }
        if (isOceanCycloneCandidate(level, storm)) {
            double targetWind = Math.max(74.0D, TornadoWindField.maxWindMph(storm) * 0.42D);
            promoteNativeCyclone(level, storm, false, targetWind);
        }
    }

    /**
     * Natural storms only. Water-type storms qualify directly; land storms qualify between thunder
     * and forming stage while over water or an ocean or beach biome.
     */
    private static boolean isOceanCycloneCandidate(ServerLevel level, StormObject storm) {
        if (level == null || storm == null || storm.pos == null || storm.isDead) {
            return false;
        }
        if (storm.weatherMachineControlled || storm.isPlayerControlled() || storm.isPet()
                || AddonWeatherEventService.isSquallLineHelperStorm(storm) || AddonWeatherEventService.isHurricaneHelperStorm(storm)) {
            return false;
        }
        if (storm.stormType == StormObject.TYPE_WATER) {
            return true;
        }
        if (storm.stormType == StormObject.TYPE_LAND && storm.levelCurIntensityStage >= StormObject.STATE_THUNDER && storm.levelCurIntensityStage <= StormObject.STATE_FORMING) {
            return isOverWaterOrOcean(level, storm.pos.x, storm.pos.z);
        }
        return false;
    }

    private static float strengthMultiplierFor(StormObject storm) {
        float min = Config.DAMAGE_BLOCK_STRENGTH_MIN_MULTIPLIER.get().floatValue();
        float max = Config.DAMAGE_BLOCK_STRENGTH_MAX_MULTIPLIER.get().floatValue();
        float stage = Mth.clamp((storm.levelCurIntensityStage - StormObject.STATE_FORMING) / 5.0F, 0.0F, 1.0F);
        return Mth.lerp(stage, Math.min(min, max), Math.max(min, max));
    }

    /**
     * The block just under the surface position has depth 0. Unloaded or surfaceless columns also
     * give 0, which skips the scouring rules.
     */
    private static int depthBelowSurface(Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return 0;
        }
        BlockPos surface = BlockGrabSafety.safeSurface(level, pos, Heightmap.Types.MOTION_BLOCKING);
        if (surface == null) {
            return 0;
        }
        return Math.max(0, surface.getY() - 1 - pos.getY());
    }

    /**
     * The minimum stage is never below STAGE2. When disabled or below the minimum, a desired count
     * of 0 is passed rather than skipping the call. Example: two stages above the minimum gives 3;
     * intensity 0.8 adds 1 and 2, a wedge adds 2 and 200 mph adds 1, making 9. That total is then
     * capped at the configured count, which is itself at most 10.
     */
    private static void updateSubVortices(StormObject storm, DynamicStormState state) {
        int effectiveMinStage = Math.max(Config.MULTIVORTEX_MIN_STAGE.get(), StormObject.STATE_STAGE2);
        int effectiveMaxCount = Math.min(Math.max(0, Config.MULTIVORTEX_MAX_COUNT.get()), 10);
        if (!Config.MULTIVORTEX_ENABLED.get() || storm.levelCurIntensityStage < effectiveMinStage || !isDynamicVortex(storm) || effectiveMaxCount <= 0) {
            state.updateSubVortices(storm.manager.getWorld().getGameTime(), 0, baseRadiusForWind(storm), storm.levelCurIntensityStage, storm.levelCurStagesIntensity);
            return;
        }
        int stageOverMinimum = Math.max(0, storm.levelCurIntensityStage - effectiveMinStage);
        double maxWind = TornadoWindField.maxWindMph(storm);
        int desired = 1 + stageOverMinimum;
        if (storm.levelCurStagesIntensity > 0.55F) {
            desired++;
        }
        if (storm.levelCurStagesIntensity > 0.78F) {
            desired += 2;
        }
        if (state.wedgeMorphologyActive()) {
            desired += 2;
        }
        if (maxWind >= 190.0D) {
            desired++;
        }
        if (maxWind >= 250.0D) {
            desired++;
        }
        desired = Mth.clamp(desired, 0, effectiveMaxCount);
        state.updateSubVortices(storm.manager.getWorld().getGameTime(), desired, baseRadiusForWind(storm), storm.levelCurIntensityStage, storm.levelCurStagesIntensity);
    }

    /**
     * Same scheme for horizontal vortices: 90, 135 and 180 mph each add one, an active multivortex
     * adds a third of the sub-vortex count (1 to 3), and a wedge adds one. Example: 150 mph, 7
     * sub-vortices and a wedge give 2 + 2 + 1 = 5, capped at the config (at most 10).
     */
    private static void updateHorizontalVortices(StormObject storm, DynamicStormState state) {
        int effectiveMaxCount = Math.min(Math.max(0, Config.HORIZONTAL_VORTICES_MAX_COUNT.get()), 10);
        int effectiveMinStage = Math.max(Config.HORIZONTAL_VORTICES_MIN_STAGE.get(), StormObject.STATE_STAGE1);
        if (!Config.HORIZONTAL_VORTICES_ENABLED.get() || storm.levelCurIntensityStage < effectiveMinStage || !isDynamicVortex(storm) || effectiveMaxCount <= 0) {
            state.updateHorizontalVortices(storm.manager.getWorld().getGameTime(), 0, baseRadiusForWind(storm), false);
            return;
        }
        double maxWind = TornadoWindField.maxWindMph(storm);
        int desired = maxWind >= 90.0D ? 1 : 0;
        if (maxWind >= 135.0D) {
            desired++;
        }
        if (maxWind >= 180.0D) {
            desired++;
        }
        if (state.multiVortexVisualActive()) {
            desired += Math.min(3, Math.max(1, state.subVortices().size() / 3));
        }
        if (state.wedgeMorphologyActive()) {
            desired++;
        }
        desired = Mth.clamp(desired, 0, effectiveMaxCount);
        state.updateHorizontalVortices(storm.manager.getWorld().getGameTime(), desired, baseRadiusForWind(storm), state.multiVortexVisualActive());
    }

    /**
     * Disabled or non-tornado storms pass a desired count of 0. Otherwise at most one satellite is
     * requested, and the configured parent stage is lowered to STAGE1 if higher, then clamped to
     * FORMING..STAGE5.
     */
    private static void updateSatelliteTornadoes(StormObject storm, DynamicStormState state) {
        if (!Config.SATELLITE_TORNADOES_ENABLED.get() || !Config.SATELLITE_TORNADOES_REAL_CIRCULATION.get() || !storm.isTornadoFormingOrGreater()
                || storm.manager == null || storm.manager.getWorld() == null) {
            state.updateSatelliteTornadoes(0L, 0, storm == null ? 0 : storm.levelCurIntensityStage, Config.SATELLITE_TORNADOES_MIN_PARENT_STAGE.get(), 0.0F,
                    storm == null ? null : storm.pos, storm == null ? null : storm.motion, Config.SATELLITE_TORNADOES_MAX_WIND_FRACTION.get());
            return;
        }

        int configuredMax = Config.SATELLITE_TORNADOES_MAX_ACTIVE.get();
        int desiredMax = Mth.clamp(configuredMax, 0, 1);
        int minParentStage = Mth.clamp(Math.min(Config.SATELLITE_TORNADOES_MIN_PARENT_STAGE.get(), StormObject.STATE_STAGE1), StormObject.STATE_FORMING, StormObject.STATE_STAGE5);
        state.updateSatelliteTornadoes(storm.manager.getWorld().getGameTime(), desiredMax, storm.levelCurIntensityStage, minParentStage, baseRadiusForWind(storm),
                storm.pos, storm.motion, Config.SATELLITE_TORNADOES_MAX_WIND_FRACTION.get());
    }

    /**
     * Sets the sign and size of Weather2's spin each tick. Non-tornadoes and waterspouts only have
     * negative spin made positive when inversion is on. Tornadoes take the wind-based visual spin
     * with their assigned sign, or otherwise keep their spin magnitude with the sign set by
     * direction, using 0.08 when the spin is near zero.
     */
    private static void applyRotationDirection(Level world, StormObject storm, DynamicStormState state) {
        if (storm == null || state == null) {
            return;
        }
        assignRotationDirectionIfNeeded(world, storm, state);
        if (!storm.isTornadoFormingOrGreater() || storm.attrib_waterSpout) {
            if (Config.ANTI_CYCLONIC_INVERT_WEATHER2_SPIN.get() && storm.spinSpeed < 0.0D) {
                storm.spinSpeed = Math.abs(storm.spinSpeed);
            }
            return;
        }
        if (Config.TORNADO_WIND_SPEED_SPIN_ENABLED.get()) {
            state.updateVisualSpin(TornadoWindField.maxWindMph(storm));
            applySignedVisualSpin(storm, state);
            return;
        }
        if (!Config.ANTI_CYCLONIC_TORNADOES_ENABLED.get() || !Config.ANTI_CYCLONIC_INVERT_WEATHER2_SPIN.get()) {
            return;
        }
        double magnitude = Math.abs(storm.spinSpeed);
        if (magnitude < 0.00001D) {
            magnitude = 0.08D;
        }
        storm.spinSpeed = state.isAntiCyclonic() ? -magnitude : magnitude;
    }

    private static void applySignedVisualSpin(StormObject storm, DynamicStormState state) {
        double magnitude = Math.max(0.0D, state.visualSpinSpeed());
        storm.spinSpeed = magnitude * rotationSign(storm);
    }

    /**
     * The direction is picked once, on the server; clients wait for the synced state. Disqualified
     * storms are set cyclonic. Others are rolled against the configured chance once they reach
     * hail stage or tornado forming, and until then stay unassigned and are checked again each
     * tick.
     */
    private static void assignRotationDirectionIfNeeded(Level world, StormObject storm, DynamicStormState state) {
        if (state.rotationAssigned()) {
            return;
        }
        if (!(world instanceof ServerLevel level)) {
            return;
        }
        if (rotationAssignmentDisqualified(storm)) {
            state.assignCyclonicIfUnset();
            return;
        }
        if (storm != null && (storm.isTornadoFormingOrGreater() || storm.levelCurIntensityStage >= StormObject.STATE_HAIL)) {
            boolean antiCyclonic = Config.ANTI_CYCLONIC_TORNADOES_ENABLED.get()
                    && level.random.nextDouble() < Config.ANTI_CYCLONIC_TORNADO_CHANCE.get();
            state.setAntiCyclonic(antiCyclonic);
        }
    }

    private static boolean rotationAssignmentDisqualified(StormObject storm) {
        return storm == null
                || storm.attrib_waterSpout
                || storm.stormType != StormObject.TYPE_LAND
                || isNativeCyclone(storm)
                || AddonWeatherEventService.isSquallLineHelperStorm(storm)
                || AddonWeatherEventService.isHurricaneHelperStorm(storm);
    }

    /**
     * Steers a storm toward its merge orbit target while keeping its horizontal speed and vertical
     * motion, mixing the current heading with the target direction by the steer strength. Example:
     * steer 0.25, moving +x at 0.02, with the target along +z, gives direction (0.75, 0, 0.25)
     * normalized at speed 0.02. A stalled storm starts at min(0.035, steer × 0.12) but at least
     * 0.012, here 0.03. Decaying storms drop the 0.012 floor and lose 18% of their speed.
     */
    private static void applyMergeOrbit(StormObject storm, DynamicStormState state, long gameTime) {
        if (!Config.MERGE_ORBIT_BEFORE_ABSORB.get() || storm == null || storm.pos == null || !state.mergeOrbitActive(gameTime)) {
            return;
        }
        Vec3 target = state.mergeOrbitTarget(storm.pos.y);
        Vec3 delta = target.subtract(storm.pos);
        Vec3 horizontal = new Vec3(delta.x, 0.0D, delta.z);
        // A storm already at the target has no heading to steer toward.
        if (horizontal.horizontalDistanceSqr() < 0.0001D) {
            return;
        }
        Vec3 current = storm.motion == null ? Vec3.ZERO : storm.motion;
        Vec3 currentHorizontal = new Vec3(current.x, 0.0D, current.z);
        double currentSpeed = currentHorizontal.length();
        boolean decaying = state.isAbsorbedOrDecaying();
        Vec3 desiredDirection = horizontal.normalize();
        double steer = Mth.clamp(Config.MERGE_ORBIT_STRENGTH.get(), 0.0D, 1.0D);
        double activeSpeedFloor = decaying ? 0.0D : 0.012D;
        double preservedSpeed = currentSpeed > 0.0001D
                ? Math.max(currentSpeed, activeSpeedFloor)
                : Math.max(activeSpeedFloor, Math.min(0.035D, steer * 0.12D));
        Vec3 blendedDirection = currentSpeed > 0.0001D
                ? currentHorizontal.normalize().scale(1.0D - steer).add(desiredDirection.scale(steer))
                : desiredDirection;
        // With steer 0.5 and opposite current and target headings, the mix cancels to nothing, so
        // the target direction is used instead.
        if (blendedDirection.horizontalDistanceSqr() < 0.00001D) {
            blendedDirection = desiredDirection;
        }
        Vec3 newHorizontal = blendedDirection.normalize().scale(preservedSpeed);
        if (decaying) {
            newHorizontal = newHorizontal.scale(0.82D);
        }
        storm.motion = new Vec3(newHorizontal.x, current.y, newHorizontal.z);
    }

    /**
     * Smoothstep 3t² - 2t³ on t clamped to 0..1. Example: 0.25 gives 0.156 and 0.5 gives 0.5.
     */
    private static float smoothstep(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - (2.0F * clamped));
    }

    /**
     * Sends the full saved state to players in range on ticks where game time is a multiple of the
     * interval (at least 5), and only for dynamic vortices with persistence on. The client tick
     * reads such tags back from ClientStormStateStore.
     */
    private static void syncAddonState(ServerLevel level, StormObject storm, DynamicStormState state, long gameTime) {
        int interval = Math.max(5, Config.MULTIPLAYER_STATE_SYNC_INTERVAL_TICKS.get());
        if (!Config.PERSISTENCE_ENABLED.get() || !isDynamicVortex(storm) || gameTime % interval != 0L) {
            return;
        }
        NetworkSafety.sendToPlayersNear(level, storm.pos.x, storm.pos.y, storm.pos.z, Config.MULTIPLAYER_SYNC_RANGE_BLOCKS.get(), new StormStateSyncPayload(storm.ID, state.save()));
    }

    /**
     * Re-rates natural, non-machine storms from their surroundings at scheduled times. The next
     * evaluation is scheduled before the cooldown check, so scans keep their rhythm while changes
     * are blocked.
     */
    private static void applyEnvironmentalIntensity(ServerLevel level, StormObject storm, DynamicStormState state) {
        if (!Config.ENVIRONMENTAL_INTENSITY_ENABLED.get() || !storm.isRealStorm() || storm.weatherMachineControlled) {
            return;
        }
        long gameTime = level.getGameTime();
        if (!state.shouldEvaluateIntensity(gameTime)) {
            return;
        }
        state.scheduleNextIntensityEvaluation(gameTime, Config.ENVIRONMENT_SCAN_INTERVAL_TICKS.get());
        if (!state.canChangeIntensity(gameTime)) {
            return;
        }

        double score = environmentScore(level, storm);
        // A good score adds 0.22 intensity, up to 1.05, and advances a stage on reaching 1, but
        // only below both the storm's maximum stage and STAGE5. Example: 0.9 becomes 1.05 and the
        // stage advances.
        if (score >= Config.ENVIRONMENT_REINTENSIFY_THRESHOLD.get() && storm.levelCurIntensityStage < Math.min(storm.maxIntensityStage, StormObject.STATE_STAGE5)) {
            storm.hasStormPeaked = false;
            storm.levelCurStagesIntensity = Math.min(1.05F, storm.levelCurStagesIntensity + 0.22F);
            if (storm.levelCurStagesIntensity >= 1.0F) {
                storm.stageNext();
                state.markIntensityChanged(gameTime, true);
            }
        } else if (score <= Config.ENVIRONMENT_DEINTENSIFY_THRESHOLD.get() && storm.levelCurIntensityStage > StormObject.STATE_THUNDER) {
            storm.levelCurStagesIntensity = Math.max(-0.05F, storm.levelCurStagesIntensity - 0.24F);
            if (storm.levelCurStagesIntensity <= 0.0F) {
                storm.stagePrev();
                state.markIntensityChanged(gameTime, false);
            }
        }
    }

    /**
     * Weighted score of 0..1 (weights 0.24, 0.20, 0.20, 0.20 and 0.16 add to 1) minus terrain
     * roughness. Example: base temperature 0.8 gives 0.655, precipitation gives moisture 1, cloud
     * wind 0.6 gives 0.5, 140 mph gives 0.5 and there is no front. That makes 0.157 + 0.20 + 0.10
     * + 0.10 = 0.557, and a full 0.28 penalty leaves 0.277.
     */
    private static double environmentScore(ServerLevel level, StormObject storm) {
        BlockPos pos = BlockPos.containing(storm.pos);
        float temperature = level.getBiome(pos).value().getBaseTemperature();
        double temperatureScore = Mth.clamp((temperature + 0.15D) / 1.45D, 0.0D, 1.0D);
        boolean overWater = isOverWaterOrOcean(level, storm.pos.x, storm.pos.z);
        double moistureScore = overWater || storm.isPrecipitating() ? 1.0D : 0.42D;
        double windScore = Mth.clamp(storm.manager.getWindManager().getWindSpeedForClouds() / 1.2D, 0.0D, 1.0D);
        double inflowScore = Mth.clamp(TornadoWindField.maxWindMph(storm) / 280.0D, 0.0D, 1.0D);
        double frontConvergence = Config.WEATHER_FRONTS_ENABLED.get() ? FrontService.convergenceAt(level, storm.pos) : 0.0D;
        double terrainPenalty = terrainRoughnessPenalty(level, pos);
        return Mth.clamp(temperatureScore * 0.24D + moistureScore * 0.20D + windScore * 0.20D + inflowScore * 0.20D + frontConvergence * 0.16D - terrainPenalty, 0.0D, 1.0D);
    }

    /**
     * Samples a 5×5 grid at 12-block spacing out to 24 blocks, skipping unloaded columns, and
     * turns the range of surface heights into a penalty of range/80. The penalty is capped at
     * 0.28, which a range of 22.4 blocks reaches. With no loaded samples, the penalty is 0.
     */
    private static double terrainRoughnessPenalty(ServerLevel level, BlockPos center) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int x = -24; x <= 24; x += 12) {
            for (int z = -24; z <= 24; z += 12) {
                BlockPos sample = center.offset(x, 0, z);
                if (!level.isLoaded(sample)) {
                    continue;
                }
                BlockPos surface = BlockGrabSafety.safeSurface(level, sample, Heightmap.Types.MOTION_BLOCKING);
                if (surface != null) {
                    int y = surface.getY();
                    min = Math.min(min, y);
                    max = Math.max(max, y);
                }
            }
        }
        if (min == Integer.MAX_VALUE) {
            return 0.0D;
        }
        return Mth.clamp((max - min) / 80.0D, 0.0D, 0.28D);
    }

    /**
     * Awards the advancement to each player of this level within range, comparing squared
     * distances so no square root is needed.
     */
    private static void awardNearby(ServerLevel level, Vec3 pos, String advancement, double range) {
        var players = level.players();
        double rangeSqr = range * range;
        for (var player : players) {
            if (player.distanceToSqr(pos) <= rangeSqr) {
                AdvancementAwarder.award(player, advancement);
            }
        }
    }
}
