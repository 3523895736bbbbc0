/*
 * Keeps the evolving state of one tornado: wander, width, bend, funnel shape and live wind values,
 * each eased toward a target that is re-rolled on its own random schedule. It also holds the lists
 * of sub vortices, horizontal vortices and at most one satellite circulation. The server calls
 * tickServer each tick to re-roll due targets and then advance phases through tickVisual, while
 * smooth moves the current values toward those targets. A precedence check keeps the multi-vortex,
 * shaped funnel and sidewinder looks from showing at once, and a wedge shape is exempt from being
 * cleared by a multi-vortex episode. save and load carry the whole state through NBT with
 * fallbacks for missing keys, and loadClientSync applies a synced copy while keeping locally
 * smoothed widths, bend and morphology transition.
 */
package com.draberel.weather;

import com.draberel.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.storm.StormObject;

// Per-storm tornado state driven by a seeded random source: wander, width, bend and funnel shape targets, sub vortices and satellites. It is saved to NBT and synced to clients for visual use
public final class DynamicStormState {
	/**
	 * Wedge hysteresis: a storm becomes a wedge once its smoothed damage path width reaches 220
	 * blocks, but an active wedge is only dropped below 190. The 30-block gap stops the shape from
	 * flickering when the width hovers near one threshold.
	 */
	private static final float WEDGE_ENTER_WIDTH_BLOCKS = 220.0F;
	private static final float WEDGE_EXIT_WIDTH_BLOCKS = 190.0F;
	/**
	 * Upper bound for the locked visible wedge width, unless the configured maximum visible width
	 * is larger, in which case that maximum wins.
	 */
	private static final float WEDGE_FORCED_VISIBLE_CAP_BLOCKS = 360.0F;
	/**
	 * Also supplies the upper 32 bits of every satellite id this storm allocates.
	 */
	private final long stormId;
	/**
	 * Seeded from the storm id in the constructor and not written to NBT, so a state rebuilt by
	 * load starts the sequence again from the seed.
	 */
	private final Random random;
	/**
	 * Fixed per-storm factor in the range 0.88 to 1.12 that scales the realistic width model, so
	 * two storms in the same conditions still differ in size.
	 */
	private final float widthCharacter;
	private float wanderAngle;
	private float targetWanderAngle;
	private long nextWanderRetargetTick;
	/**
	 * Visible funnel width divided by the storm's base radius, floored at 3, so renderers can
	 * scale the base funnel; eased toward its target in smooth.
	 */
	private float widthMultiplier = 1.0F;
	private float targetWidthMultiplier = 1.0F;
	/**
	 * Ground damage width in blocks; coreRadius and radiusOfMaxWind are recomputed from it on
	 * every smooth call.
	 */
	private float damagePathWidth = 24.0F;
	private float targetDamagePathWidth = 24.0F;
	/**
	 * Rendered funnel width in blocks, normally a configured fraction of the damage path width.
	 */
	private float visibleFunnelWidth = 12.0F;
	private float targetVisibleFunnelWidth = 12.0F;
	/**
	 * Counts up by one per server tick to a cap of 400 while the storm is forming or stronger and
	 * not a waterspout; it resets to zero when the storm drops below forming.
	 */
	private long formationTicks;
	/**
	 * Two-slot cache of funnel profile normalization values, each slot keyed by a morphology and
	 * by the damage-to-visible width ratio at the time it was stored.
	 */
	private FunnelMorphology cachedProfileMorphologyA = FunnelMorphology.DEFAULT;
	private FunnelMorphology cachedProfileMorphologyB = FunnelMorphology.DEFAULT;
	private float cachedProfileDiameterRatioA = 1.0F;
	private float cachedProfileDiameterRatioB = 1.0F;
	private float cachedProfileNormalizationA = 1.0F;
	private float cachedProfileNormalizationB = 1.0F;
	private boolean cachedProfileValidA;
	private boolean cachedProfileValidB;
	private float coreRadius = 4.0F;
	private float radiusOfMaxWind = 5.0F;
	/**
	 * Extra damage width from the last merge; it enters the realistic width target and decays by
	 * 1.5 percent per server tick.
	 */
	private float mergeWidthBoost;
	private long nextWidthRetargetTick;
	private float bendAngle;
	private float targetBendAngle;
	private float bendStrength;
	private float targetBendStrength;
	/**
	 * Advanced by bendPhaseRate on every visual tick; the rate is re-rolled with each bend
	 * retarget and is faster for sidewinding.
	 */
	private float bendPhase;
	private float bendPhaseRate = 0.015F;
	private long nextBendRetargetTick;
	/**
	 * Weight from 0 to 1 of the sidewinding bend look; its target is either 0 or 1 and smooth
	 * eases toward it at 4 percent per call.
	 */
	private float sidewindingBendBlend;
	private float targetSidewindingBendBlend;
	/**
	 * Once set by a sidewinding bend roll, it keeps later bend retargets sidewinding until
	 * clearSidewinderTag drops it.
	 */
	private boolean sidewinderTagLocked;
	private FunnelMorphology funnelMorphology = FunnelMorphology.DEFAULT;
	private FunnelMorphology targetFunnelMorphology = FunnelMorphology.DEFAULT;
	/**
	 * True while a drill bit, elephant trunk or floater shape is held; a locked shaped target is
	 * not re-rolled and also blocks new multi-vortex episodes.
	 */
	private boolean funnelMorphologyLocked;
	/**
	 * Wedge width lock: while set and a wedge is active, width targets are pinned to the two
	 * anchors below instead of the width model.
	 */
	private boolean wedgeWidthLocked;
	/**
	 * A released wedge cannot be re-entered before this tick.
	 */
	private long wedgeReentryAllowedTick;
	private float wedgeDamageWidthAnchor;
	private float wedgeVisibleWidthAnchor;
	/**
	 * Fraction of the shaped look that is shown, stepped linearly toward 1 for a shaped target or
	 * 0 for DEFAULT.
	 */
	private float funnelMorphologyBlend;
	private FunnelMorphology morphologyTransitionFrom = FunnelMorphology.DEFAULT;
	private FunnelMorphology morphologyTransitionTo = FunnelMorphology.DEFAULT;
	/**
	 * Progress from 0 to 1 of the switch from morphologyTransitionFrom to morphologyTransitionTo;
	 * 1 means no switch is running.
	 */
	private float morphologyTransitionProgress = 1.0F;
	/**
	 * Vertical point of the funnel neck as a fraction of its height; load clamps it to 0.22..0.78
	 * and a wedge pins its target at the top of that range.
	 */
	private float trunkNeckFraction = 0.5F;
	private float targetTrunkNeckFraction = 0.5F;
	private float trunkCurvePhase;
	private float trunkCurveStrength = 1.0F;
	private long nextMorphologyRetargetTick;
	private float visualSpinSpeed = 0.055F;
	private float targetVisualSpinSpeed = 0.055F;
	private float liveMaxWindMph;
	private float targetLiveMaxWindMph;
	private long nextLiveWindRetargetTick;
	/**
	 * Set after the first client sync; from then on a sync keeps the locally eased spin values
	 * when wind-driven spin is enabled.
	 */
	private boolean clientVisualSpinInitialized;
	/**
	 * Tick that blockDamageCount belongs to; the count resets whenever a call arrives on a
	 * different tick.
	 */
	private long blockDamageTick = -1L;
	private int blockDamageCount;
	/**
	 * Starts far in the past so the first alert is not held back by any cooldown measured from
	 * this tick.
	 */
	private long lastAlertTick = -1_000_000L;

	private StormSubtype subtype = StormSubtype.NONE;
	/**
	 * Distinguishes "never set" from a set cyclonic rotation, so assignCyclonicIfUnset does not
	 * override an explicit anti-cyclonic choice.
	 */
	private boolean rotationAssigned;
	private boolean antiCyclonic;
	private final List<SubVortex> subVortices = new ArrayList<>();
	private final List<HorizontalVortex> horizontalVortices = new ArrayList<>();
	private final List<TornadoCirculationState> satelliteTornadoes = new ArrayList<>();
	private long nextSubVortexRetargetTick;
	private long nextSubVortexId = 1L;
	private long nextHorizontalVortexRetargetTick;
	private long nextHorizontalVortexId = 1L;
	/**
	 * A multi-vortex episode spans many ticks; the locked tag lets the next episode start without
	 * waiting for the attempt timer or the chance roll.
	 */
	private boolean multiVortexEpisodeActive;
	private boolean multiVortexTagLocked;
	private long nextMultiVortexEpisodeAttemptTick;
	private long multiVortexEpisodeEndTick;
	private long nextSatelliteAttemptTick;
	private long nextSatelliteId = 1L;
	// Intensity evaluation: per-storm re-evaluation gate.
	private long nextIntensityEvaluationTick;
	/**
	 * Starts a million ticks back so canChangeIntensity already holds from game time zero, since
	 * -1,000,000 + 400 is below zero.
	 */
	private long lastIntensityChangeTick = -1_000_000L;
	private long lastMergeTick = -1_000_000L;
	private long lastSupercellMergeTick = -1_000_000L;
	private long supercellAbsorbedTick = -1_000_000L;
	/**
	 * Long.MIN_VALUE marks that no absorbing storm is recorded.
	 */
	private long absorbedByStormId = Long.MIN_VALUE;
	private boolean absorbedBySupercell;
	private boolean recentlyReintensified;
	private boolean cycloidalMarksRecorded;

	private float supercellStructureStrength;
	private float mesocycloneStrength;
	private float inflowStrength;
	private float rfdStrength;
	private float ffdStrength;
	private float hailCoreStrength;
	private float wallCloudStrength;
	private float wallCloudLoweringDepth;
	private float wallCloudRotationStrength;
	/**
	 * Grows while the wall cloud is present and shrinks twice as fast while it is absent; capped
	 * at 36,000.
	 */
	private int wallCloudPersistenceTicks;
	private long lastStructureTick = -1_000_000L;

	// Merge orbit: the storm circles a shared center with its merge partner.
	private long mergeOrbitPartnerId = Long.MIN_VALUE;
	/**
	 * Only meaningful while mergeOrbitPartnerId is not Long.MIN_VALUE; reset to a million ticks
	 * back on clear.
	 */
	private long mergeOrbitStartTick = -1_000_000L;
	private double mergeOrbitCenterX;
	private double mergeOrbitCenterY;
	private double mergeOrbitCenterZ;
	private float mergeOrbitRadius;
	private float mergeOrbitPhase;
	/**
	 * Either 1 or -1; tickVisual moves the orbit phase by 4.5 degrees per tick in this direction.
	 */
	private float mergeOrbitDirection = 1.0F;

	/**
	 * The random seed and the width character both derive from the storm id, so the same id always
	 * yields the same width character. The width character takes 16 bits of a seeded product and
	 * maps them linearly: bits 0 give 0.88, 65535 give 1.12 and 32768 gives about 1.0.
	 */
	DynamicStormState(long stormId) {
		this.stormId = stormId;
		this.random = new Random(stormId * 31L + 17L);
		long widthSeed = stormId * 2862933555777941757L + 3037000493L;
		this.widthCharacter = 0.88F + (float) (((widthSeed >>> 16) & 0xFFFFL) / 65535.0) * 0.24F;
	}

	/**
	 * Order per server tick: re-roll due wander and width targets, check the wedge against the
	 * current width, re-roll bend, morphology and live wind, update the formation count, reconcile
	 * visual tags, decay the merge boost and run the visual tick. Easing toward the targets is not
	 * done here; it happens in smooth, which callers run separately.
	 */
	void tickServer(ServerLevel level, StormObject storm, long gameTime) {
		if (gameTime >= nextWanderRetargetTick)
			retargetWander(gameTime);

		if (gameTime >= nextWidthRetargetTick)
			retargetWidth(level, storm, gameTime);

		// Runs every tick, not only on width retargets, so a width that crosses a wedge threshold
		// changes shape within one tick.
		refreshWedgeMorphology(storm, gameTime);

		if (gameTime >= nextBendRetargetTick)
			retargetBend(storm, gameTime);

		if (gameTime >= nextMorphologyRetargetTick)
			retargetFunnelMorphology(level, storm, gameTime);

		retargetLiveWind(level, storm, gameTime);

		// A forming waterspout matches neither branch, so its count is held rather than grown or
		// reset.
		if (storm != null && storm.isTornadoFormingOrGreater() && !storm.attrib_waterSpout)
			formationTicks = Math.min(400L, formationTicks + 1L);
		else if (storm == null || !storm.isTornadoFormingOrGreater())
			formationTicks = 0L;

		// Re-run each tick because the retarget calls above can raise a tag that conflicts with
		// one already shown.
		enforceExclusiveVisualTags();
		mergeWidthBoost *= 0.985F;

		tickVisual(gameTime);
	}

	/**
	 * Needs only game time, so it can advance phases without a level or storm. It drops expired
	 * vortices, turns every orbiting child in the storm's rotation direction, eases their orbit
	 * radii and advances the merge orbit phase.
	 */
	void tickVisual(long gameTime) {
		subVortices.removeIf(vortex -> vortex.isExpired(gameTime));
		horizontalVortices.removeIf(vortex -> vortex.isExpired(gameTime));

		bendPhase += bendPhaseRate;
		// The trunk curve moves with a fixed base plus part of the bend rate; with the default
		// bend rate of 0.015 it gains 0.012 + 0.00825 = 0.02025 per tick.
		trunkCurvePhase += 0.012F + bendPhaseRate * 0.55F;
		// Anti-cyclonic storms turn every sub vortex, horizontal vortex and satellite the other
		// way.
		float rotationDirection = antiCyclonic ? -1.0F : 1.0F;
		for (SubVortex vortex : subVortices) {
			vortex.orbitDegrees = wrapDegrees(vortex.orbitDegrees + vortex.orbitSpeedDegrees * rotationDirection);
			// Closes 2 percent of the gap to the target radius per tick, so a retargeted radius
			// settles gradually instead of jumping.
			vortex.orbitRadius += (vortex.targetOrbitRadius - vortex.orbitRadius) * 0.02F;
			vortex.pulse += vortex.pulseRate;
		}
		for (HorizontalVortex vortex : horizontalVortices) {
			vortex.orbitDegrees = wrapDegrees(vortex.orbitDegrees + vortex.orbitSpeedDegrees * rotationDirection);
			vortex.orbitRadius += (vortex.targetOrbitRadius - vortex.orbitRadius) * 0.024F;
			vortex.pulse += vortex.pulseRate;
		}
		for (TornadoCirculationState satellite : satelliteTornadoes)
			satellite.tickVisual(rotationDirection);
		if (mergeOrbitPartnerId != Long.MIN_VALUE)
			mergeOrbitPhase = wrapDegrees(mergeOrbitPhase + mergeOrbitDirection * 4.5F);
		// Runs after the satellites have rotated, so an expired satellite is still turned on its
		// last tick before removal.
		expireSatelliteTornadoes(gameTime);
	}

	/**
	 * Removes satellites that reached their expiry tick or were marked absorbed by an absorb call.
	 */
	void expireSatelliteTornadoes(long gameTime) {
		satelliteTornadoes.removeIf(satellite -> satellite.isExpired(gameTime) || satellite.absorbed());
	}

	/**
	 * Moves each satellite toward its orbit point around the parent position, with a lead along
	 * the parent's motion.
	 */
	void steerSatelliteTornadoes(Vec3 parentPos, Vec3 parentMotion) {
		for (TornadoCirculationState satellite : satelliteTornadoes)
			satellite.steerAroundParent(parentPos, parentMotion);
	}

	/**
	 * The min and max config values are swapped when entered in reverse. With a range of 20
	 * degrees the new target is uniform in [-20, 20), and smooth eases wanderAngle toward it.
	 */
	void retargetWander(long gameTime) {
		int min = Math.min(Config.TORNADO_WANDER_MIN_RETARGET_TICKS.get(),
				Config.TORNADO_WANDER_MAX_RETARGET_TICKS.get());
		int max = Math.max(Config.TORNADO_WANDER_MIN_RETARGET_TICKS.get(),
				Config.TORNADO_WANDER_MAX_RETARGET_TICKS.get());
		float range = Config.TORNADO_WANDER_MAX_DEGREES.get().floatValue();
		targetWanderAngle = -range + random.nextFloat() * (range * 2.0F);
		nextWanderRetargetTick = gameTime + nextIntInclusive(min, max);
	}

	/**
	 * Picks new width targets through one of three paths: a locked wedge only re-asserts its
	 * anchors; the realistic model derives width from stage, climate, terrain and merges;
	 * otherwise a random multiplier on the base radius is used. Every path schedules the next
	 * retarget.
	 */
	void retargetWidth(ServerLevel level, StormObject storm, long gameTime) {
		int minTicks = Math.min(Config.TORNADO_WIDTH_MIN_RETARGET_TICKS.get(),
				Config.TORNADO_WIDTH_MAX_RETARGET_TICKS.get());
		int maxTicks = Math.max(Config.TORNADO_WIDTH_MIN_RETARGET_TICKS.get(),
				Config.TORNADO_WIDTH_MAX_RETARGET_TICKS.get());
		float minDamageWidth = (float) Config.effectiveMinDamageWidthBlocks();
		float maxDamageWidth = (float) Config.effectiveMaxDamageWidthBlocks();

		// A locked wedge skips both width models entirely, so its anchored size is not reshuffled
		// by random rolls.
		if (wedgeWidthLocked) {
			preserveWedgeWidthTargets(storm);
			nextWidthRetargetTick = gameTime + nextIntInclusive(minTicks, maxTicks);
			return;
		}

		float legacyMin = Math.min(Config.TORNADO_WIDTH_MIN_MULTIPLIER.get().floatValue(),
				Config.TORNADO_WIDTH_MAX_MULTIPLIER.get().floatValue());
		float legacyMax = Math.max(Config.TORNADO_WIDTH_MIN_MULTIPLIER.get().floatValue(),
				Config.TORNADO_WIDTH_MAX_MULTIPLIER.get().floatValue());

		if (Config.TORNADO_REALISTIC_WIDTH_MODEL.get() && storm != null && level != null) {
			// Maps intensity stage to 0..1 over the five stages above forming: forming gives 0,
			// forming + 5 or more gives 1.
			float stage = Mth.clamp((storm.levelCurIntensityStage - StormObject.STATE_FORMING) / 5.0F, 0.0F, 1.0F);
			BlockPos pos = BlockPos.containing(storm.pos);
			float temperature = level.getBiome(pos).value().getBaseTemperature();
			// Base temperature -0.15 maps to 0 and 1.3 maps to 1; colder and hotter biomes are
			// clamped.
			float warmth = Mth.clamp((temperature + 0.15F) / 1.45F, 0.0F, 1.0F);
			// Water, ocean or active precipitation count as fully moist; dry land gives 0.45.
			float moisture = DynamicStormController.isOverWaterOrOcean(level, storm.pos.x, storm.pos.z)
					|| storm.isPrecipitating() ? 1.0F : 0.45F;
			float terrainPenalty = terrainRoughnessPenalty(level, pos);
			// Example: warmth 0.5, moisture 1 and a terrain penalty of 0.1 give 0.55 + 0.085 +
			// 0.18 - 0.1 = 0.715, inside the 0.35..1.15 clamp.
			float environment = Mth.clamp(0.55F + warmth * 0.17F + moisture * 0.18F - terrainPenalty, 0.35F, 1.15F);

			// Worked example with width limits 20 and 300 at stage 0.5: the ceiling uses 0.5^1.2 =
			// 0.435, giving 40 + 0.435 * 260 = 153.1; the floor lerps from 20 toward min(126, 110)
			// = 110, giving 65; the stage width lerps between them to about 109.
			float stageCeiling = Mth.lerp((float) Math.pow(stage, 1.2), minDamageWidth * 2.0F, maxDamageWidth);
			float stageFloor = Mth.lerp(stage, minDamageWidth, Math.min(maxDamageWidth * 0.42F, minDamageWidth + 90.0F));
			float stageWidth = Mth.lerp(stage, stageFloor, stageCeiling);
			// Continuing the example with width character 1.0 and environment 0.715, the physical
			// width is about 78 blocks plus any merge boost, then clamped to the configured damage
			// range.
			float physicalWidth = stageWidth * widthCharacter * environment + mergeWidthBoost;
			targetDamagePathWidth = Mth.clamp(physicalWidth, minDamageWidth, maxDamageWidth);

			// The visible funnel is a configured fraction of the ground damage path
			// width.
			float visibleMin = Config.TORNADO_VISIBLE_FUNNEL_FRACTION_MIN.get().floatValue();
			float visibleMax = Config.TORNADO_VISIBLE_FUNNEL_FRACTION_MAX.get().floatValue();
			// Uses the midpoint of the configured fraction range, which is the same whichever of
			// the two values is larger.
			float visibleFraction = (visibleMin + visibleMax) * 0.5F;
			targetVisibleFunnelWidth = Mth.clamp(targetDamagePathWidth * visibleFraction, 3.0F,
					(float) Config.effectiveMaxVisibleFunnelWidthBlocks());
			// Derives the multiplier back from the chosen visible width so widthMultiplier stays
			// consistent with it; the base radius is floored at 3 to avoid dividing by very small
			// radii.
			targetWidthMultiplier = targetVisibleFunnelWidth
					/ Math.max(3.0F, DynamicStormController.rawBaseRadiusForWind(storm));
			preserveWedgeWidthTargets(storm);
			nextWidthRetargetTick = gameTime + nextIntInclusive(minTicks, maxTicks);
			return;
		}

		// Legacy path: the multiplier is rolled first and both widths follow from it. Example:
		// base radius 10 and multiplier 1.5 give a visible width of 15 and a damage width of 15 /
		// 0.55, about 27.3, before clamping.
		targetWidthMultiplier = legacyMin + random.nextFloat() * (legacyMax - legacyMin);
		targetVisibleFunnelWidth = Math.min((float) Config.effectiveMaxVisibleFunnelWidthBlocks(),
				Math.max(3.0F, DynamicStormController.rawBaseRadiusForWind(storm) * targetWidthMultiplier));
		targetDamagePathWidth = Mth.clamp(targetVisibleFunnelWidth / 0.55F, minDamageWidth, maxDamageWidth);
		preserveWedgeWidthTargets(storm);
		nextWidthRetargetTick = gameTime + nextIntInclusive(minTicks, maxTicks);
	}

	/**
	 * Eases each current value toward its target by the configured smoothing fraction per call.
	 * Tags are reconciled and the morphology transition is advanced first, so the eased values
	 * follow the latest target shape.
	 */
	void smooth() {
		enforceExclusiveVisualTags();
		updateMorphologyTransition();
		wanderAngle += (targetWanderAngle
				- wanderAngle) * Config.TORNADO_WANDER_SMOOTHING.get().floatValue();

		widthMultiplier += (targetWidthMultiplier
				- widthMultiplier) * Config.TORNADO_WIDTH_SMOOTHING.get().floatValue();
		damagePathWidth += (targetDamagePathWidth
				- damagePathWidth) * Config.TORNADO_WIDTH_SMOOTHING.get().floatValue();
		visibleFunnelWidth += (targetVisibleFunnelWidth
				- visibleFunnelWidth) * Config.TORNADO_WIDTH_SMOOTHING.get().floatValue();
		// Both radii come from the eased damage width: 50 blocks give a core of 8 and a max-wind
		// radius of 14, while 10 blocks hit the floors of 2 and 3.
		coreRadius = Math.max(2.0F, damagePathWidth * 0.16F);
		radiusOfMaxWind = Math.max(3.0F, damagePathWidth * 0.28F);
		smoothLiveWind();
		// Bend smoothing never drops below 0.085 per call, whatever the config says.
		float bendSmoothing = Math.max(0.085F, Config.TORNADO_FUNNEL_BEND_SMOOTHING.get().floatValue());
		// Takes the shortest signed turn, so a bend going from 350 to 10 degrees moves +20 degrees
		// instead of -340.
		float bendDelta = wrapDegreesSigned(targetBendAngle - bendAngle);
		bendAngle = wrapDegrees(bendAngle + bendDelta * bendSmoothing);
		bendStrength += (targetBendStrength - bendStrength) * bendSmoothing;
		sidewindingBendBlend += (targetSidewindingBendBlend - sidewindingBendBlend) * 0.04F;
		float targetMorphBlend = targetFunnelMorphology.shaped() ? 1.0F : 0.0F;
		// The configured transition length is capped at 55 calls; for example, 20 ticks gives a
		// step of 0.05, so the blend goes from 0 to 1 in 20 calls.
		float transitionStep = 1.0F / Math.max(1, Math.min(Config.TORNADO_ELEPHANT_TRUNK_TRANSITION_TICKS.get(), 55));
		if (funnelMorphologyBlend < targetMorphBlend)
			funnelMorphologyBlend = Math.min(targetMorphBlend, funnelMorphologyBlend + transitionStep);
		else if (funnelMorphologyBlend > targetMorphBlend)
			funnelMorphologyBlend = Math.max(targetMorphBlend, funnelMorphologyBlend - transitionStep);
		trunkNeckFraction += (targetTrunkNeckFraction - trunkNeckFraction) * 0.045F;
		// The stored morphology only snaps once the blend is fully out (and no shape is locked) or
		// fully in; during a partial blend it keeps its previous value.
		if (funnelMorphologyBlend <= 0.001F && !funnelMorphologyLocked)
			funnelMorphology = FunnelMorphology.DEFAULT;
		else if (funnelMorphologyBlend >= 0.999F)
			funnelMorphology = targetFunnelMorphology;
	}

	/**
	 * Turns the storm's max wind into a target spin speed between the configured min and max,
	 * using a smoothstep of the wind's position between the two reference speeds. Example with
	 * references 50 and 250 mph: 100 mph gives 0.25, which the curve maps to 0.15625 of the way
	 * from min to max.
	 */
	void updateVisualSpin(double maxWindMph) {
		if (!Config.TORNADO_WIND_SPEED_SPIN_ENABLED.get())
			return;

		float min = Math.min(Config.TORNADO_WIND_SPEED_SPIN_MIN.get().floatValue(),
				Config.TORNADO_WIND_SPEED_SPIN_MAX.get().floatValue());
		float max = Math.max(Config.TORNADO_WIND_SPEED_SPIN_MIN.get().floatValue(),
				Config.TORNADO_WIND_SPEED_SPIN_MAX.get().floatValue());
		float refMin = Math.min(Config.TORNADO_WIND_SPEED_SPIN_REFERENCE_MIN_MPH.get().floatValue(),
				Config.TORNADO_WIND_SPEED_SPIN_REFERENCE_MAX_MPH.get().floatValue());
		float refMax = Math.max(Config.TORNADO_WIND_SPEED_SPIN_REFERENCE_MIN_MPH.get().floatValue(),
				Config.TORNADO_WIND_SPEED_SPIN_REFERENCE_MAX_MPH.get().floatValue());
		// When the reference max is not above the reference min, the wind is treated as fully
		// saturated and the spin targets the configured maximum.
		float windNorm = refMax <= refMin ? 1.0F
				: Mth.clamp((float) ((maxWindMph - refMin) / (refMax - refMin)), 0.0F, 1.0F);
		float windCurve = windNorm * windNorm * (3.0F - 2.0F * windNorm);
		targetVisualSpinSpeed = Mth.lerp(windCurve, min, max);
		visualSpinSpeed += (targetVisualSpinSpeed
				- visualSpinSpeed) * Config.TORNADO_WIND_SPEED_SPIN_SMOOTHING.get().floatValue();
	}

	/**
	 * Sets the target max wind from the storm stage. With a zero stage wind the target drops to
	 * zero and smoothLiveWind eases the live value down. The first positive stage wind seeds the
	 * live value directly. With dynamic speeds off the live value is pinned to the stage wind;
	 * otherwise a fresh dynamic estimate is taken every 8 to 26 ticks.
	 */
	private void retargetLiveWind(ServerLevel level, StormObject storm, long gameTime) {
		double stageWind = TornadoWindField.stageMaxWindMph(storm);
		if (stageWind <= 0.0D) {
			targetLiveMaxWindMph = 0.0F;
			return;
		}

		if (liveMaxWindMph <= 0.0F)
			liveMaxWindMph = (float) stageWind;

		if (!Config.WINDFIELD_DYNAMIC_WIND_SPEEDS.get()) {
			targetLiveMaxWindMph = (float) stageWind;
			liveMaxWindMph = targetLiveMaxWindMph;
			return;
		}

		if (gameTime < nextLiveWindRetargetTick)
			return;

		targetLiveMaxWindMph = (float) TornadoWindField.estimateDynamicMaxWindMph(storm, level, this, gameTime);
		nextLiveWindRetargetTick = gameTime + nextIntInclusive(8, 26);
	}

	/**
	 * Eases the live wind toward its target and snaps once they are within 0.05 mph, so it does
	 * not creep forever; the result is never negative.
	 */
	private void smoothLiveWind() {
		if (targetLiveMaxWindMph <= 0.0F && liveMaxWindMph <= 0.0F)
			return;

		if (!Config.WINDFIELD_DYNAMIC_WIND_SPEEDS.get()) {
			liveMaxWindMph = Math.max(0.0F, targetLiveMaxWindMph);
			return;
		}

		float smoothing = Config.WINDFIELD_DYNAMIC_WIND_SMOOTHING.get().floatValue();
		liveMaxWindMph += (targetLiveMaxWindMph - liveMaxWindMph) * smoothing;
		if (Math.abs(targetLiveMaxWindMph - liveMaxWindMph) < 0.05F)
			liveMaxWindMph = targetLiveMaxWindMph;
		liveMaxWindMph = Math.max(0.0F, liveMaxWindMph);
	}

	public float wanderAngle() {
		return wanderAngle;
	}

	public float widthMultiplier() {
		return widthMultiplier;
	}

	public float damagePathWidth() {
		return damagePathWidth;
	}

	public float visibleFunnelWidth() {
		return visibleFunnelWidth;
	}

	public long formationTicks() {
		return formationTicks;
	}

	public float coreRadius() {
		return coreRadius;
	}

	public float radiusOfMaxWind() {
		return radiusOfMaxWind;
	}

	/**
	 * Cache lookup that returns -1 on a miss, signalling the caller to compute the value and store
	 * it with setCachedProfileNormalization. On a miss the request's key is parked in a slot
	 * marked invalid: slot B when slot A is valid for another morphology, otherwise slot A. Keys
	 * match when morphology is equal and the width ratio differs by at most 0.025.
	 */
	float cachedProfileNormalization(FunnelMorphology morphology) {
		float ratio = damagePathWidth / Math.max(1.0F, visibleFunnelWidth);
		if (cachedProfileValidA && cachedProfileMorphologyA == morphology
				&& Math.abs(cachedProfileDiameterRatioA - ratio) <= 0.025F)
			return cachedProfileNormalizationA;
		if (cachedProfileValidB && cachedProfileMorphologyB == morphology
				&& Math.abs(cachedProfileDiameterRatioB - ratio) <= 0.025F)
			return cachedProfileNormalizationB;
		if (cachedProfileValidA && cachedProfileMorphologyA != morphology) {
			cachedProfileMorphologyB = morphology;
			cachedProfileDiameterRatioB = ratio;
			cachedProfileValidB = false;
		} else {
			cachedProfileMorphologyA = morphology;
			cachedProfileDiameterRatioA = ratio;
			cachedProfileValidA = false;
		}
		return -1.0F;
	}

	/**
	 * Stores the value clamped to 0.70..1.55 in slot A when A's key has this morphology, otherwise
	 * in slot B, re-keying B. The width ratio is not updated here, so it relies on the key
	 * recorded by the preceding miss.
	 */
	void setCachedProfileNormalization(FunnelMorphology morphology, float normalization) {
		float clamped = Mth.clamp(normalization, 0.70F, 1.55F);
		if (cachedProfileMorphologyA == morphology) {
			cachedProfileNormalizationA = clamped;
			cachedProfileValidA = true;
		} else {
			cachedProfileMorphologyB = morphology;
			cachedProfileNormalizationB = clamped;
			cachedProfileValidB = true;
		}
	}

	public float bendAngle() {
		return bendAngle;
	}

	public float bendStrength() {
		return bendStrength;
	}

	public float bendPhase() {
		return bendPhase;
	}

	public float sidewindingBendBlend() {
		return sidewindingBendBlend;
	}

	public FunnelMorphology funnelMorphology() {
		return funnelMorphology;
	}

	public FunnelMorphology targetFunnelMorphology() {
		return targetFunnelMorphology;
	}

	public FunnelMorphology morphologyTransitionFrom() {
		return morphologyTransitionFrom;
	}

	public FunnelMorphology morphologyTransitionTo() {
		return morphologyTransitionTo;
	}

	public float morphologyTransitionProgress() {
		return morphologyTransitionProgress;
	}

	public float funnelMorphologyBlend() {
		return funnelMorphologyBlend;
	}

	public float trunkNeckFraction() {
		return trunkNeckFraction;
	}

	public float trunkCurvePhase() {
		return trunkCurvePhase;
	}

	public float trunkCurveStrength() {
		return trunkCurveStrength;
	}

	public float visualSpinSpeed() {
		return visualSpinSpeed;
	}

	public float targetVisualSpinSpeed() {
		return targetVisualSpinSpeed;
	}

	public float liveMaxWindMph() {
		return liveMaxWindMph;
	}

	public float targetLiveMaxWindMph() {
		return targetLiveMaxWindMph;
	}

	/**
	 * Per-tick block damage budget shared by all callers for this storm. With a cap of 50, the
	 * first 50 calls in a tick return true and later ones return false until the tick changes.
	 */
	public boolean tryConsumeBlockDamage(long gameTime) {
		if (blockDamageTick != gameTime) {
			blockDamageTick = gameTime;
			blockDamageCount = 0;
		}

		if (blockDamageCount >= Config.DAMAGE_MAX_BLOCKS_PER_STORM_PER_TICK.get())
			return false;

		blockDamageCount++;
		return true;
	}

	public long lastAlertTick() {
		return lastAlertTick;
	}

	public void setLastAlertTick(long lastAlertTick) {
		this.lastAlertTick = lastAlertTick;
	}

	public StormSubtype subtype() {
		return subtype;
	}

	public void setSubtype(StormSubtype subtype) {
		this.subtype = subtype;
	}

	public boolean rotationAssigned() {
		return rotationAssigned;
	}

	public boolean isAntiCyclonic() {
		return antiCyclonic;
	}

	/**
	 * Also records that rotation has been chosen, so later assignCyclonicIfUnset calls leave it
	 * alone.
	 */
	public void setAntiCyclonic(boolean antiCyclonic) {
		this.rotationAssigned = true;
		this.antiCyclonic = antiCyclonic;
	}

	public void assignCyclonicIfUnset() {
		if (!rotationAssigned)
			setAntiCyclonic(false);
	}

	/**
	 * Read-only views over the live lists; they reflect later additions and removals rather than a
	 * snapshot.
	 */
	public List<SubVortex> subVortices() {
		return Collections.unmodifiableList(subVortices);
	}

	public List<HorizontalVortex> horizontalVortices() {
		return Collections.unmodifiableList(horizontalVortices);
	}

	public List<TornadoCirculationState> satelliteTornadoes() {
		return Collections.unmodifiableList(satelliteTornadoes);
	}

	// updateSubVortices starts and ends multi-vortex episodes and keeps the number of sub vortices at the desired count
	void updateSubVortices(long gameTime, int desiredCount, float parentRadius, int parentStage,
			float parentStageIntensity) {
		// Expired vortices are dropped first, so the count check below sees only live ones.
		subVortices.removeIf(vortex -> vortex.isExpired(gameTime));

		// A zero or negative desired count ends the episode and releases the multi-vortex tag,
		// which is the only place in this method where that tag is cleared.
		if (desiredCount <= 0) {
			clearSubVortexEpisode();
			return;
		}

		// With no running episode, or one that has reached its end tick, all sub vortices are
		// cleared and a new episode may be tried. The tag lock is not cleared here, so a locked
		// storm passes the gates and the chance roll below and starts its next episode at once.
		if (!multiVortexEpisodeActive || gameTime >= multiVortexEpisodeEndTick) {
			subVortices.clear();
			multiVortexEpisodeActive = false;
			multiVortexEpisodeEndTick = 0L;

			// An unlocked storm cannot start an episode while a sidewinder or a locked funnel
			// shape holds the visual.
			if (!multiVortexTagLocked && (sidewinderTagLocked || funnelMorphologyLocked))
				return;

			if (!multiVortexTagLocked && gameTime < nextMultiVortexEpisodeAttemptTick)
				return;

			int minAttempt = Math.min(Config.MULTIVORTEX_MIN_ATTEMPT_INTERVAL_TICKS.get(),
					Config.MULTIVORTEX_MAX_ATTEMPT_INTERVAL_TICKS.get());
			int maxAttempt = Math.max(Config.MULTIVORTEX_MIN_ATTEMPT_INTERVAL_TICKS.get(),
					Config.MULTIVORTEX_MAX_ATTEMPT_INTERVAL_TICKS.get());
			// The next attempt is scheduled before the chance roll, so a failed roll waits a whole
			// interval before trying again.
			nextMultiVortexEpisodeAttemptTick = gameTime + nextIntInclusive(minAttempt, maxAttempt);

			int effectiveMinStage = Math.max(Config.MULTIVORTEX_MIN_STAGE.get(), StormObject.STATE_STAGE2);
			float stageBlend = Mth.clamp((float) (parentStage - effectiveMinStage)
					/ Math.max(1, StormObject.STATE_STAGE5 - effectiveMinStage), 0.0F, 1.0F);
			float intensityBlend = Mth.clamp(parentStageIntensity, 0.0F, 1.0F);
			// Example: base chance 0.15, a storm at the top stage (stage blend 1) and intensity
			// 0.85 give 0.15 + 0.10 + 0.03 = 0.28; the total is capped at 0.42.
			double chance = Mth.clamp(Config.MULTIVORTEX_EPISODE_CHANCE.get() + stageBlend * 0.10D
					+ Math.max(0.0F, intensityBlend - 0.55F) * 0.10D, 0.0D, 0.42D);
			if (!multiVortexTagLocked && random.nextDouble() >= chance)
				return;

			int minEpisode = Math.min(Config.MULTIVORTEX_MIN_EPISODE_TICKS.get(),
					Config.MULTIVORTEX_MAX_EPISODE_TICKS.get());
			int maxEpisode = Math.max(Config.MULTIVORTEX_MIN_EPISODE_TICKS.get(),
					Config.MULTIVORTEX_MAX_EPISODE_TICKS.get());
			multiVortexEpisodeActive = true;
			multiVortexTagLocked = true;
			multiVortexEpisodeEndTick = gameTime + nextIntInclusive(minEpisode, maxEpisode);
			// Making the retarget due now ensures the fill loop below populates the new episode in
			// the same call.
			nextSubVortexRetargetTick = gameTime;
			clearSidewinderTag();
			// A wedge shape survives a multi-vortex episode; any other shape is cleared.
			if (!wedgeMorphologyActive())
				clearFunnelMorphologyTag();
		}

		// Orbits are only re-rolled when the timer is due or vortices are missing, which keeps
		// each vortex on its target for 120 to 260 ticks.
		if (gameTime < nextSubVortexRetargetTick && subVortices.size() >= desiredCount)
			return;

		nextSubVortexRetargetTick = gameTime + nextIntInclusive(120, 260);

		while (subVortices.size() < desiredCount)
			subVortices.add(createSubVortex(gameTime, parentRadius));

		// Surplus vortices are removed from the end, so the newest go first.
		while (subVortices.size() > desiredCount)
			subVortices.remove(subVortices.size() - 1);

		for (SubVortex vortex : subVortices) {
			// New target radii fall between 0.38 and 0.68 of the parent radius, capped at 0.76 of
			// it and floored at 3. A parent radius of 40 gives 15.2 to 27.2; a parent radius of 3
			// always gives 3.
			float target = parentRadius * (0.38F + random.nextFloat() * 0.30F);
			vortex.targetOrbitRadius = Math.max(3.0F, Math.min(parentRadius * 0.76F, target));
		}
		enforceExclusiveVisualTags();
	}

	// updateHorizontalVortices spawns and maintains horizontal vortices orbiting
	// the parent.
	void updateHorizontalVortices(long gameTime, int desiredCount, float parentRadius, boolean multiVortexActive) {
		// Expired vortices are dropped first so the count check below sees only live ones.
		horizontalVortices.removeIf(vortex -> vortex.isExpired(gameTime));

		if (desiredCount <= 0) {
			horizontalVortices.clear();
			nextHorizontalVortexRetargetTick = 0L;
			return;
		}

		// At most 10 horizontal vortices, which matches the cap used when loading them.
		desiredCount = Mth.clamp(desiredCount, 0, 10);
		if (gameTime < nextHorizontalVortexRetargetTick && horizontalVortices.size() >= desiredCount)
			return;

		// The retarget interval is 100 to 220 ticks during multi-vortex activity and 100 to 280
		// otherwise.
		nextHorizontalVortexRetargetTick = gameTime + nextIntInclusive(100, multiVortexActive ? 220 : 280);

		while (horizontalVortices.size() < desiredCount)
			horizontalVortices.add(createHorizontalVortex(gameTime, parentRadius, multiVortexActive));

		while (horizontalVortices.size() > desiredCount)
			horizontalVortices.remove(horizontalVortices.size() - 1);

		for (HorizontalVortex vortex : horizontalVortices) {
			float outerBias = multiVortexActive ? 0.38F : 0.30F;
			float target = parentRadius * (0.38F + random.nextFloat() * outerBias);
			// Targets fall between 0.38 and 0.68 (multi-vortex) or 0.68 (otherwise 0.38..0.68
			// reduced to 0.68) of parent radius, capped at 0.82 of it and floored at 4.
			vortex.targetOrbitRadius = Math.max(4.0F, Math.min(parentRadius * 0.82F, target));
		}
	}

	/**
	 * Ends the episode and unlocks the tag; zeroing the retarget timer makes the next episode's
	 * fill run immediately.
	 */
	private void clearSubVortexEpisode() {
		subVortices.clear();
		multiVortexEpisodeActive = false;
		multiVortexTagLocked = false;
		multiVortexEpisodeEndTick = 0L;
		nextSubVortexRetargetTick = 0L;
	}

	/**
	 * Precedence is multi-vortex first, then a shaped funnel, then sidewinding; a higher active
	 * look clears the lower ones. The only exception is that a wedge shape is kept under
	 * multi-vortex.
	 */
	private void enforceExclusiveVisualTags() {
		if (multiVortexVisualActive()) {
			clearSidewinderTag();
			if (!wedgeMorphologyActive())
				clearFunnelMorphologyTag();
		} else if (funnelMorphologyVisualActive()) {
			clearSidewinderTag();
		} else if (sidewinderVisualActive()) {
			clearFunnelMorphologyTag();
		}
	}

	public boolean multiVortexVisualActive() {
		return multiVortexEpisodeActive || !subVortices.isEmpty();
	}

	private boolean funnelMorphologyVisualActive() {
		// A blend above 0.03 still counts as shown, so a fading shape keeps sidewinding suppressed
		// until it is almost gone.
		return targetFunnelMorphology.shaped() || funnelMorphology.shaped() || funnelMorphologyBlend > 0.03F;
	}

	public boolean wedgeMorphologyActive() {
		// True when either the target or the current morphology is WEDGE.
		return targetFunnelMorphology == FunnelMorphology.WEDGE || funnelMorphology == FunnelMorphology.WEDGE
				|| funnelMorphologyBlend > 0.03F && targetFunnelMorphology == FunnelMorphology.WEDGE;
	}

	private boolean sidewinderVisualActive() {
		// Counts as active when locked, when targeting full sidewinding, or while the eased blend
		// is still above 0.1.
		return sidewinderTagLocked || targetSidewindingBendBlend > 0.5F || sidewindingBendBlend > 0.1F;
	}

	/**
	 * Drops sidewinding immediately, including the eased blend, rather than letting it fade out.
	 */
	private void clearSidewinderTag() {
		sidewinderTagLocked = false;
		targetSidewindingBendBlend = 0.0F;
		sidewindingBendBlend = 0.0F;
	}

	/**
	 * Does nothing while a wedge is active, so a wedge is only left through the wedge release
	 * paths. Otherwise it drops the width lock and shape lock, resets the target to DEFAULT and
	 * zeroes the blend; smooth then settles the current morphology on DEFAULT.
	 */
	private void clearFunnelMorphologyTag() {
		if (wedgeMorphologyActive())
			return;
		releaseWedgeWidthLock();
		funnelMorphologyLocked = false;
		targetFunnelMorphology = FunnelMorphology.DEFAULT;
		funnelMorphologyBlend = 0.0F;
		targetTrunkNeckFraction = 0.5F;
		trunkCurveStrength = 1.0F;
	}

	/**
	 * The wedge is not marked locked, so it is held by the width hysteresis in
	 * refreshWedgeMorphology rather than by the shape lock. The neck is pinned at 0.78 with a weak
	 * curve.
	 */
	private void activateWedgeMorphology() {
		clearSidewinderTag();
		if (targetFunnelMorphology != FunnelMorphology.WEDGE)
			targetFunnelMorphology = FunnelMorphology.WEDGE;
		funnelMorphologyLocked = false;
		targetTrunkNeckFraction = 0.78F;
		trunkCurveStrength = 0.35F;
	}

	/**
	 * Rolls a sub vortex living 90 to 280 ticks, orbiting at 2.6 to 6.8 degrees per tick, with a
	 * radius fraction of 0.26 to 0.54, intensity of 0.22 to 0.44, a random pulse phase and pulse
	 * rate of 0.030 to 0.082. It starts at its target radius.
	 */
	private SubVortex createSubVortex(long gameTime, float parentRadius) {
		float orbitRadius = Math.max(3.0F, parentRadius * (0.38F + random.nextFloat() * 0.30F));
		return new SubVortex(allocateSubVortexId(), gameTime, gameTime + nextIntInclusive(90, 280),
				random.nextFloat() * 360.0F, 2.6F + random.nextFloat() * 4.2F, orbitRadius, orbitRadius,
				0.26F + random.nextFloat() * 0.28F, 0.22F + random.nextFloat() * 0.22F,
				random.nextFloat() * 3.1415927F * 2.0F, 0.030F + random.nextFloat() * 0.052F);
	}

	/**
	 * Like createSubVortex but with wider ranges during multi-vortex activity: lifetime up to 190
	 * instead of 145 ticks, faster orbit and longer body. It also rolls a height fraction and a
	 * pitch between -8 and 8 degrees.
	 */
	private HorizontalVortex createHorizontalVortex(long gameTime, float parentRadius, boolean multiVortexActive) {
		float orbitRadius = Math.max(4.0F,
				parentRadius * (0.42F + random.nextFloat() * (multiVortexActive ? 0.30F : 0.22F)));
		return new HorizontalVortex(allocateHorizontalVortexId(), gameTime,
				gameTime + nextIntInclusive(55, multiVortexActive ? 190 : 145), random.nextFloat() * 360.0F,
				2.0F + random.nextFloat() * (multiVortexActive ? 4.8F : 3.4F), orbitRadius, orbitRadius,
				0.14F + random.nextFloat() * (multiVortexActive ? 0.22F : 0.16F),
				0.045F + random.nextFloat() * 0.055F, 0.025F + random.nextFloat() * 0.050F,
				0.25F + random.nextFloat() * (multiVortexActive ? 0.36F : 0.24F), -8.0F + random.nextFloat() * 16.0F,
				random.nextFloat() * 3.1415927F * 2.0F, 0.045F + random.nextFloat() * 0.070F);
	}

	/**
	 * Ids start at 1 and wrap back to 1 if the counter overflows, so an allocated id is never zero
	 * or negative.
	 */
	private long allocateSubVortexId() {
		long id = nextSubVortexId++;
		if (nextSubVortexId <= 0L)
			nextSubVortexId = 1L;
		return id;
	}

	private long allocateHorizontalVortexId() {
		long id = nextHorizontalVortexId++;
		if (nextHorizontalVortexId <= 0L)
			nextHorizontalVortexId = 1L;
		return id;
	}

	// updateSatelliteTornadoes expires, steers and occasionally spawns a smaller
	// satellite circulation orbiting the parent tornado (at most one at a time).
	void updateSatelliteTornadoes(long gameTime, int desiredMax, int parentStage, int minParentStage,
			float parentRadius, Vec3 parentPos, Vec3 parentMotion, double maxWindFraction) {
		// Expiry and steering run before the spawn gates so existing satellites keep moving even
		// when no spawn is attempted.
		expireSatelliteTornadoes(gameTime);
		steerSatelliteTornadoes(parentPos, parentMotion);

		// Whatever the desired maximum, at most one satellite is kept.
		int activeLimit = Mth.clamp(desiredMax, 0, 1);
		while (satelliteTornadoes.size() > activeLimit)
			satelliteTornadoes.remove(satelliteTornadoes.size() - 1);

		// A zero limit or a missing parent position removes all satellites.
		if (activeLimit <= 0 || parentPos == null) {
			satelliteTornadoes.clear();
			return;
		}

		if (parentStage < minParentStage)
			return;

		if (gameTime < nextSatelliteAttemptTick || satelliteTornadoes.size() >= activeLimit)
			return;

		// The attempt timer is set before the roll. The chance is capped at 0.08, so with a
		// configured 0.05 a satellite has a 5 percent chance every 900 to 2400 ticks.
		nextSatelliteAttemptTick = gameTime + nextIntInclusive(900, 2400);
		float spawnChance = Mth.clamp(Config.SATELLITE_TORNADOES_SPAWN_CHANCE.get().floatValue(), 0.0F, 0.08F);
		if (random.nextFloat() > spawnChance)
			return;

		long id = allocateSatelliteId();
		long lifetime = nextIntInclusive(400, 1200);
		// Orbit radius sits outside the parent: a parent radius of 20 gives 21.6 to 32.8 plus 8 to
		// 20, so 29.6 to 52.8 blocks, floored at 12.
		float orbit = Math.max(12.0F,
				parentRadius * (1.08F + random.nextFloat() * 0.56F) + 8.0F + random.nextFloat() * 12.0F);
		float orbitDegrees = nextSatelliteOrbitDegrees();
		// Wind fraction starts at 0.32 and spreads up to maxWindFraction; when that is 0.37 or
		// less the spread is held at 0.05.
		float windFraction = 0.32F + random.nextFloat() * (float) Math.max(0.05D, maxWindFraction - 0.32D);
		// Damage width is 24 to 46 percent of the parent's current damage width, at least 12, and
		// the visible width is 42 to 60 percent of that, at least 5.
		float damageWidth = Math.max(12.0F, damagePathWidth * (0.24F + random.nextFloat() * 0.22F));
		float visibleWidth = Math.max(5.0F, damageWidth * (0.42F + random.nextFloat() * 0.18F));
		double radians = Math.toRadians(orbitDegrees);
		Vec3 initial = new Vec3(parentPos.x + Math.cos(radians) * orbit, parentPos.y,
				parentPos.z + Math.sin(radians) * orbit);
		// The satellite starts on its orbit point, already touched down, and inherits the parent's
		// motion (zero if none is given).
		satelliteTornadoes
				.add(new TornadoCirculationState(id, initial.x, initial.y, initial.z, parentMotion == null ? 0.0 : parentMotion.x,
						parentMotion == null ? 0.0 : parentMotion.y, parentMotion == null ? 0.0 : parentMotion.z,
						orbitDegrees, 1.45F + random.nextFloat() * 2.75F, orbit, damageWidth, visibleWidth,
						windFraction, true, gameTime, gameTime + lifetime));
	}

	boolean shouldEvaluateIntensity(long gameTime) {
		return gameTime >= nextIntensityEvaluationTick;
	}

	void scheduleNextIntensityEvaluation(long gameTime, int interval) {
		nextIntensityEvaluationTick = gameTime + interval;
	}

	boolean canChangeIntensity(long gameTime) {
		// Enforces at least 400 ticks between intensity changes.
		return lastIntensityChangeTick + 400L <= gameTime;
	}

	void markIntensityChanged(long gameTime, boolean reintensified) {
		lastIntensityChangeTick = gameTime;
		recentlyReintensified = reintensified;
	}

	public boolean recentlyReintensified() {
		return recentlyReintensified;
	}

	public void clearRecentlyReintensified() {
		recentlyReintensified = false;
	}

	public boolean cycloidalMarksRecorded() {
		return cycloidalMarksRecorded;
	}

	public void setCycloidalMarksRecorded() {
		cycloidalMarksRecorded = true;
	}

	/**
	 * Adds a width boost from the absorbed storm and only ever raises the targets. Example:
	 * absorbed width 60 and wind fraction 0.5 give 60 * (0.32 + 0.11) = 25.8, floored at 8; the
	 * visible target grows by 45 percent of that boost.
	 */
	void recordMerge(long gameTime, float absorbedWidth, float absorbedWindFraction) {
		lastMergeTick = gameTime;
		float boost = Math.max(8.0F, absorbedWidth * (0.32F + absorbedWindFraction * 0.22F));
		// The boost is kept as the larger of the old and new values, so a small merge cannot
		// shrink a recent large one.
		mergeWidthBoost = Math.max(mergeWidthBoost, boost);
		targetDamagePathWidth = Mth.clamp(Math.max(targetDamagePathWidth, damagePathWidth + boost),
				(float) Config.effectiveMinDamageWidthBlocks(), (float) Config.effectiveMaxDamageWidthBlocks());
		targetVisibleFunnelWidth = Mth.clamp(Math.max(targetVisibleFunnelWidth, visibleFunnelWidth + boost * 0.45F),
				3.0F, (float) Config.effectiveMaxVisibleFunnelWidthBlocks());
	}

	/**
	 * The surviving storm clears any absorbed flag of its own before taking the merge boost.
	 */
	public void recordSupercellMerge(long gameTime, float absorbedWidth, float absorbedWindFraction) {
		lastSupercellMergeTick = gameTime;
		absorbedBySupercell = false;
		absorbedByStormId = Long.MIN_VALUE;
		recordMerge(gameTime, absorbedWidth, absorbedWindFraction);
	}

	/**
	 * Marks this storm as absorbed and starts its shrink. It drops children, straightens the bend
	 * and cuts width targets: damage 100 goes to 45 (floor 8) and visible 40 goes to 14 (floor 3).
	 */
	public void markAbsorbedBySupercell(long gameTime, long absorberId) {
		absorbedBySupercell = true;
		supercellAbsorbedTick = gameTime;
		absorbedByStormId = absorberId;
		subVortices.clear();
		satelliteTornadoes.clear();
		targetBendStrength = 0.0F;
		targetDamagePathWidth = Math.max(8.0F, damagePathWidth * 0.45F);
		targetVisibleFunnelWidth = Math.max(3.0F, visibleFunnelWidth * 0.35F);
	}

	/**
	 * Reports only the absorbed-by-supercell flag.
	 */
	public boolean isAbsorbedOrDecaying() {
		return absorbedBySupercell;
	}

	public long lastSupercellMergeTick() {
		return lastSupercellMergeTick;
	}

	public long supercellAbsorbedTick() {
		return supercellAbsorbedTick;
	}

	/**
	 * Stores clamped structure strengths and advances wall cloud persistence by the ticks since
	 * the last call, limited to 1..40. Example: calls every 20 ticks add 20 while the wall cloud
	 * strength is above 0.05 and remove 40 while it is not.
	 */
	public void setSupercellStructure(float structureStrength, float mesocycloneStrength, float inflowStrength,
			float rfdStrength, float ffdStrength, float hailCoreStrength, float wallCloudStrength,
			float wallCloudLoweringDepth, float wallCloudRotationStrength, long gameTime) {
		long deltaTicks = lastStructureTick < 0L ? 1L : Math.max(1L, Math.min(40L, gameTime - lastStructureTick));
		this.supercellStructureStrength = Mth.clamp(structureStrength, 0.0F, 1.0F);
		this.mesocycloneStrength = Mth.clamp(mesocycloneStrength, 0.0F, 1.0F);
		this.inflowStrength = Mth.clamp(inflowStrength, 0.0F, 1.0F);
		this.rfdStrength = Mth.clamp(rfdStrength, 0.0F, 1.0F);
		this.ffdStrength = Mth.clamp(ffdStrength, 0.0F, 1.0F);
		this.hailCoreStrength = Mth.clamp(hailCoreStrength, 0.0F, 1.0F);
		this.wallCloudStrength = Mth.clamp(wallCloudStrength, 0.0F, 1.0F);
		// The lowering depth is clamped to the configured maximum in blocks rather than to 1.
		this.wallCloudLoweringDepth = Mth.clamp(wallCloudLoweringDepth, 0.0F,
				Config.SUPERCELL_STRUCTURE_WALL_CLOUD_MAX_LOWERING_BLOCKS.get().intValue());
		this.wallCloudRotationStrength = Mth.clamp(wallCloudRotationStrength, 0.0F, 1.0F);
		if (this.wallCloudStrength > 0.05F)
			this.wallCloudPersistenceTicks = Math.min(36_000, this.wallCloudPersistenceTicks + (int) deltaTicks);
		else
			this.wallCloudPersistenceTicks = Math.max(0, this.wallCloudPersistenceTicks - (int) (deltaTicks * 2L));
		this.lastStructureTick = gameTime;
	}

	public void clearSupercellStructure(long gameTime) {
		this.supercellStructureStrength = 0.0F;
		this.mesocycloneStrength = 0.0F;
		this.inflowStrength = 0.0F;
		this.rfdStrength = 0.0F;
		this.ffdStrength = 0.0F;
		this.hailCoreStrength = 0.0F;
		this.wallCloudStrength = 0.0F;
		this.wallCloudLoweringDepth = 0.0F;
		this.wallCloudRotationStrength = 0.0F;
		this.wallCloudPersistenceTicks = 0;
		this.lastStructureTick = gameTime;
	}

	public float supercellStructureStrength() {
		return supercellStructureStrength;
	}

	public float mesocycloneStrength() {
		return mesocycloneStrength;
	}

	public float inflowStrength() {
		return inflowStrength;
	}

	public float rfdStrength() {
		return rfdStrength;
	}

	public float ffdStrength() {
		return ffdStrength;
	}

	public float hailCoreStrength() {
		return hailCoreStrength;
	}

	public float wallCloudStrength() {
		return wallCloudStrength;
	}

	public float wallCloudLoweringDepth() {
		return wallCloudLoweringDepth;
	}

	public float wallCloudRotationStrength() {
		return wallCloudRotationStrength;
	}

	public int wallCloudPersistenceTicks() {
		return wallCloudPersistenceTicks;
	}

	public long lastStructureTick() {
		return lastStructureTick;
	}

	/**
	 * A call with a new partner restarts the orbit clock and phase (0 degrees for positive
	 * direction, 180 for negative). Repeated calls with the same partner only refresh the center,
	 * radius and direction. The radius is clamped to 6..512 blocks.
	 */
	public void beginMergeOrbit(long gameTime, long partnerId, Vec3 center, double radius, float direction) {
		if (center == null)
			return;
		if (mergeOrbitPartnerId != partnerId) {
			mergeOrbitStartTick = gameTime;
			mergeOrbitPhase = direction >= 0.0F ? 0.0F : 180.0F;
		}
		mergeOrbitPartnerId = partnerId;
		mergeOrbitCenterX = center.x;
		mergeOrbitCenterY = center.y;
		mergeOrbitCenterZ = center.z;
		mergeOrbitRadius = (float) Mth.clamp(radius, 6.0D, 512.0D);
		mergeOrbitDirection = direction >= 0.0F ? 1.0F : -1.0F;
	}

	public void clearMergeOrbit() {
		mergeOrbitPartnerId = Long.MIN_VALUE;
		mergeOrbitStartTick = -1_000_000L;
	}

	/**
	 * The orbit stays active from its start tick through the configured orbit and overlap ticks
	 * plus 80 more.
	 */
	public boolean mergeOrbitActive(long gameTime) {
		return mergeOrbitPartnerId != Long.MIN_VALUE && gameTime <= mergeOrbitStartTick
				+ Config.MERGE_ORBIT_TICKS.get() + Config.MERGE_OVERLAP_TICKS.get() + 80L;
	}

	/**
	 * Returns the point on the orbit circle at the current phase, which tickVisual advances; a
	 * non-finite center height falls back to the given Y.
	 */
	public Vec3 mergeOrbitTarget(double fallbackY) {
		double radians = Math.toRadians(mergeOrbitPhase);
		return new Vec3(mergeOrbitCenterX + Math.cos(radians) * mergeOrbitRadius,
				Double.isFinite(mergeOrbitCenterY) ? mergeOrbitCenterY : fallbackY,
				mergeOrbitCenterZ + Math.sin(radians) * mergeOrbitRadius);
	}

	/**
	 * Tags are reconciled before writing so the saved state never carries conflicting looks. List
	 * entries are written under indexed keys such as SubVortex0 with a count key, which the
	 * replace and merge readers use.
	 */
	public CompoundTag save() {
		enforceExclusiveVisualTags();
		CompoundTag tag = new CompoundTag();
		tag.putFloat("WanderAngle", wanderAngle);
		tag.putFloat("TargetWanderAngle", targetWanderAngle);
		tag.putLong("NextWanderRetargetTick", nextWanderRetargetTick);
		tag.putFloat("WidthMultiplier", widthMultiplier);
		tag.putFloat("TargetWidthMultiplier", targetWidthMultiplier);
		tag.putFloat("DamagePathWidth", damagePathWidth);
		tag.putFloat("TargetDamagePathWidth", targetDamagePathWidth);
		tag.putFloat("VisibleFunnelWidth", visibleFunnelWidth);
		tag.putFloat("TargetVisibleFunnelWidth", targetVisibleFunnelWidth);
		tag.putLong("FormationTicks", formationTicks);
		tag.putFloat("CoreRadius", coreRadius);
		tag.putFloat("RadiusOfMaxWind", radiusOfMaxWind);
		tag.putFloat("MergeWidthBoost", mergeWidthBoost);
		tag.putLong("NextWidthRetargetTick", nextWidthRetargetTick);
		tag.putFloat("BendAngle", bendAngle);
		tag.putFloat("TargetBendAngle", targetBendAngle);
		tag.putFloat("BendStrength", bendStrength);
		tag.putFloat("TargetBendStrength", targetBendStrength);
		tag.putFloat("BendPhase", bendPhase);
		tag.putFloat("BendPhaseRate", bendPhaseRate);
		tag.putLong("NextBendRetargetTick", nextBendRetargetTick);
		tag.putFloat("SidewindingBendBlend", sidewindingBendBlend);
		tag.putFloat("TargetSidewindingBendBlend", targetSidewindingBendBlend);
		tag.putBoolean("SidewinderTagLocked", sidewinderTagLocked);
		tag.putLong("NextSubVortexId", nextSubVortexId);
		tag.putLong("NextHorizontalVortexId", nextHorizontalVortexId);
		tag.putLong("NextHorizontalVortexRetargetTick", nextHorizontalVortexRetargetTick);
		tag.putBoolean("MultiVortexEpisodeActive", multiVortexEpisodeActive);
		tag.putBoolean("MultiVortexTagLocked", multiVortexTagLocked);
		tag.putLong("NextMultiVortexEpisodeAttemptTick", nextMultiVortexEpisodeAttemptTick);
		tag.putLong("MultiVortexEpisodeEndTick", multiVortexEpisodeEndTick);
		tag.putInt("SubVortexCount", subVortices.size());
		for (int i = 0; i < subVortices.size(); i++)
			tag.put("SubVortex" + i, subVortices.get(i).save());
		tag.putInt("HorizontalVortexCount", horizontalVortices.size());
		for (int i = 0; i < horizontalVortices.size(); i++)
			tag.put("HorizontalVortex" + i, horizontalVortices.get(i).save());
		tag.putString("FunnelMorphology", funnelMorphology.name());
		tag.putString("TargetFunnelMorphology", targetFunnelMorphology.name());
		tag.putBoolean("WedgeWidthLocked", wedgeWidthLocked);
		tag.putLong("WedgeReentryAllowedTick", wedgeReentryAllowedTick);
		tag.putFloat("WedgeDamageWidthAnchor", wedgeDamageWidthAnchor);
		tag.putFloat("WedgeVisibleWidthAnchor", wedgeVisibleWidthAnchor);
		tag.putBoolean("FunnelMorphologyLocked", funnelMorphologyLocked);
		tag.putFloat("FunnelMorphologyBlend", funnelMorphologyBlend);
		tag.putString("MorphologyTransitionFrom", morphologyTransitionFrom.name());
		tag.putString("MorphologyTransitionTo", morphologyTransitionTo.name());
		tag.putFloat("MorphologyTransitionProgress", morphologyTransitionProgress);
		tag.putFloat("TrunkNeckFraction", trunkNeckFraction);
		tag.putFloat("TargetTrunkNeckFraction", targetTrunkNeckFraction);
		tag.putFloat("TrunkCurvePhase", trunkCurvePhase);
		tag.putFloat("TrunkCurveStrength", trunkCurveStrength);
		tag.putLong("NextMorphologyRetargetTick", nextMorphologyRetargetTick);
		tag.putFloat("VisualSpinSpeed", visualSpinSpeed);
		tag.putFloat("TargetVisualSpinSpeed", targetVisualSpinSpeed);
		tag.putFloat("LiveMaxWindMph", liveMaxWindMph);
		tag.putFloat("TargetLiveMaxWindMph", targetLiveMaxWindMph);
		tag.putLong("NextLiveWindRetargetTick", nextLiveWindRetargetTick);
		tag.putLong("LastAlertTick", lastAlertTick);
		tag.putBoolean("RotationAssigned", rotationAssigned);
		tag.putBoolean("AntiCyclonic", antiCyclonic);
		tag.putLong("NextSatelliteAttemptTick", nextSatelliteAttemptTick);
		tag.putLong("NextSatelliteId", nextSatelliteId);
		tag.putLong("LastMergeTick", lastMergeTick);
		tag.putLong("LastSupercellMergeTick", lastSupercellMergeTick);
		tag.putLong("SupercellAbsorbedTick", supercellAbsorbedTick);
		tag.putLong("AbsorbedByStormId", absorbedByStormId);
		tag.putBoolean("AbsorbedBySupercell", absorbedBySupercell);
		tag.putBoolean("CycloidalMarksRecorded", cycloidalMarksRecorded);
		tag.putFloat("SupercellStructureStrength", supercellStructureStrength);
		tag.putFloat("MesocycloneStrength", mesocycloneStrength);
		tag.putFloat("InflowStrength", inflowStrength);
		tag.putFloat("RfdStrength", rfdStrength);
		tag.putFloat("FfdStrength", ffdStrength);
		tag.putFloat("HailCoreStrength", hailCoreStrength);
		tag.putFloat("WallCloudStrength", wallCloudStrength);
		tag.putFloat("WallCloudLoweringDepth", wallCloudLoweringDepth);
		tag.putFloat("WallCloudRotationStrength", wallCloudRotationStrength);
		tag.putInt("WallCloudPersistenceTicks", wallCloudPersistenceTicks);
		tag.putLong("LastStructureTick", lastStructureTick);
		tag.putLong("MergeOrbitPartnerId", mergeOrbitPartnerId);
		tag.putLong("MergeOrbitStartTick", mergeOrbitStartTick);
		tag.putDouble("MergeOrbitCenterX", mergeOrbitCenterX);
		tag.putDouble("MergeOrbitCenterY", mergeOrbitCenterY);
		tag.putDouble("MergeOrbitCenterZ", mergeOrbitCenterZ);
		tag.putFloat("MergeOrbitRadius", mergeOrbitRadius);
		tag.putFloat("MergeOrbitPhase", mergeOrbitPhase);
		tag.putFloat("MergeOrbitDirection", mergeOrbitDirection);
		tag.putInt("SatelliteCount", satelliteTornadoes.size());
		for (int i = 0; i < satelliteTornadoes.size(); i++)
			tag.put("Satellite" + i, satelliteTornadoes.get(i).save());
		return tag;
	}

	public void load(CompoundTag tag) {
		load(tag, false);
	}

	/**
	 * Shared by disk load and client sync; mergeSatelliteState chooses between matching satellites
	 * by id and replacing the list. Most keys fall back to the current value, or to a value
	 * derived from fields read earlier, when absent.
	 */
	private void load(CompoundTag tag, boolean mergeSatelliteState) {
		if (tag == null || tag.isEmpty())
			return;

		wanderAngle = tag.getFloat("WanderAngle");
		targetWanderAngle = tag.getFloat("TargetWanderAngle");
		nextWanderRetargetTick = tag.getLong("NextWanderRetargetTick");
		widthMultiplier = tag.contains("WidthMultiplier") ? tag.getFloat("WidthMultiplier") : widthMultiplier;
		targetWidthMultiplier = tag.contains("TargetWidthMultiplier") ? tag.getFloat("TargetWidthMultiplier")
				: widthMultiplier;
		// The fallback uses the visible width still in memory, because the visible width is read
		// after this line; with the default of 12 it gives max(24, 21.8) = 24.
		damagePathWidth = tag.contains("DamagePathWidth") ? tag.getFloat("DamagePathWidth")
				: Math.max(24.0F, visibleFunnelWidth / 0.55F);
		targetDamagePathWidth = tag.contains("TargetDamagePathWidth") ? tag.getFloat("TargetDamagePathWidth")
				: damagePathWidth;
		visibleFunnelWidth = tag.contains("VisibleFunnelWidth") ? tag.getFloat("VisibleFunnelWidth")
				: Math.max(3.0F, damagePathWidth * 0.55F);
		targetVisibleFunnelWidth = tag.contains("TargetVisibleFunnelWidth") ? tag.getFloat("TargetVisibleFunnelWidth")
				: visibleFunnelWidth;
		formationTicks = tag.contains("FormationTicks")
				? Mth.clamp(tag.getLong("FormationTicks"), 0L, 400L)
				: formationTicks;
		coreRadius = tag.contains("CoreRadius") ? tag.getFloat("CoreRadius") : Math.max(2.0F, damagePathWidth * 0.16F);
		radiusOfMaxWind = tag.contains("RadiusOfMaxWind") ? tag.getFloat("RadiusOfMaxWind")
				: Math.max(3.0F, damagePathWidth * 0.28F);
		mergeWidthBoost = tag.contains("MergeWidthBoost") ? tag.getFloat("MergeWidthBoost") : 0.0F;
		nextWidthRetargetTick = tag.getLong("NextWidthRetargetTick");
		bendAngle = tag.contains("BendAngle") ? tag.getFloat("BendAngle") : bendAngle;
		targetBendAngle = tag.contains("TargetBendAngle") ? tag.getFloat("TargetBendAngle") : targetBendAngle;
		bendStrength = tag.contains("BendStrength") ? tag.getFloat("BendStrength") : bendStrength;
		targetBendStrength = tag.contains("TargetBendStrength") ? tag.getFloat("TargetBendStrength")
				: targetBendStrength;
		bendPhase = tag.contains("BendPhase") ? tag.getFloat("BendPhase") : bendPhase;
		bendPhaseRate = tag.contains("BendPhaseRate") ? tag.getFloat("BendPhaseRate") : bendPhaseRate;
		nextBendRetargetTick = tag.getLong("NextBendRetargetTick");
		sidewindingBendBlend = tag.contains("SidewindingBendBlend")
				? Mth.clamp(tag.getFloat("SidewindingBendBlend"), 0.0F, 1.0F)
				: sidewindingBendBlend;
		targetSidewindingBendBlend = tag.contains("TargetSidewindingBendBlend")
				? Mth.clamp(tag.getFloat("TargetSidewindingBendBlend"), 0.0F, 1.0F)
				: targetSidewindingBendBlend;
		// Without a stored lock, the lock is inferred from the blends that were just read.
		sidewinderTagLocked = tag.contains("SidewinderTagLocked") ? tag.getBoolean("SidewinderTagLocked")
				: sidewinderVisualActive();
		// Id counters are floored at 1 so a bad value cannot hand out zero ids.
		nextSubVortexId = tag.contains("NextSubVortexId") ? Math.max(1L, tag.getLong("NextSubVortexId"))
				: nextSubVortexId;
		nextHorizontalVortexId = tag.contains("NextHorizontalVortexId")
				? Math.max(1L, tag.getLong("NextHorizontalVortexId"))
				: nextHorizontalVortexId;
		nextHorizontalVortexRetargetTick = tag.contains("NextHorizontalVortexRetargetTick")
				? tag.getLong("NextHorizontalVortexRetargetTick")
				: nextHorizontalVortexRetargetTick;
		multiVortexEpisodeActive = tag.getBoolean("MultiVortexEpisodeActive");
		multiVortexTagLocked = tag.contains("MultiVortexTagLocked") ? tag.getBoolean("MultiVortexTagLocked")
				: multiVortexEpisodeActive;
		nextMultiVortexEpisodeAttemptTick = tag.contains("NextMultiVortexEpisodeAttemptTick")
				? tag.getLong("NextMultiVortexEpisodeAttemptTick")
				: nextMultiVortexEpisodeAttemptTick;
		multiVortexEpisodeEndTick = tag.contains("MultiVortexEpisodeEndTick")
				? tag.getLong("MultiVortexEpisodeEndTick")
				: multiVortexEpisodeEndTick;

		replaceSubVortices(tag);
		replaceHorizontalVortices(tag);
		funnelMorphology = tag.contains("FunnelMorphology")
				? FunnelMorphology.byName(tag.getString("FunnelMorphology"))
				: funnelMorphology;
		// Without a stored target, the target is taken to be the morphology just read.
		targetFunnelMorphology = tag.contains("TargetFunnelMorphology")
				? FunnelMorphology.byName(tag.getString("TargetFunnelMorphology"))
				: funnelMorphology;
		// A stored wedge lock is kept only if the current or target morphology is WEDGE.
		wedgeWidthLocked = tag.contains("WedgeWidthLocked") && tag.getBoolean("WedgeWidthLocked")
				&& (funnelMorphology == FunnelMorphology.WEDGE || targetFunnelMorphology == FunnelMorphology.WEDGE);
		wedgeReentryAllowedTick = tag.contains("WedgeReentryAllowedTick") ? tag.getLong("WedgeReentryAllowedTick")
				: wedgeReentryAllowedTick;
		wedgeDamageWidthAnchor = tag.contains("WedgeDamageWidthAnchor") ? tag.getFloat("WedgeDamageWidthAnchor") : 0.0F;
		wedgeVisibleWidthAnchor = tag.contains("WedgeVisibleWidthAnchor") ? tag.getFloat("WedgeVisibleWidthAnchor")
				: 0.0F;
		// Anchors below 3 blocks are treated as missing and rebuilt from the wider of the current
		// and target damage width.
		if (wedgeWidthLocked && (wedgeDamageWidthAnchor < 3.0F || wedgeVisibleWidthAnchor < 3.0F))
			lockWedgeWidthTargets(Math.max(damagePathWidth, targetDamagePathWidth));
		funnelMorphologyLocked = tag.contains("FunnelMorphologyLocked") ? tag.getBoolean("FunnelMorphologyLocked")
				: targetFunnelMorphology.shaped();
		funnelMorphologyBlend = tag.contains("FunnelMorphologyBlend")
				? Mth.clamp(tag.getFloat("FunnelMorphologyBlend"), 0.0F, 1.0F)
				: funnelMorphologyBlend;
		morphologyTransitionFrom = tag.contains("MorphologyTransitionFrom")
				? FunnelMorphology.byName(tag.getString("MorphologyTransitionFrom"))
				: funnelMorphology;
		morphologyTransitionTo = tag.contains("MorphologyTransitionTo")
				? FunnelMorphology.byName(tag.getString("MorphologyTransitionTo"))
				: targetFunnelMorphology;
		morphologyTransitionProgress = tag.contains("MorphologyTransitionProgress")
				? Mth.clamp(tag.getFloat("MorphologyTransitionProgress"), 0.0F, 1.0F)
				: morphologyTransitionFrom == morphologyTransitionTo ? 1.0F : 0.0F;
		trunkNeckFraction = tag.contains("TrunkNeckFraction")
				? Mth.clamp(tag.getFloat("TrunkNeckFraction"), 0.22F, 0.78F)
				: trunkNeckFraction;
		targetTrunkNeckFraction = tag.contains("TargetTrunkNeckFraction")
				? Mth.clamp(tag.getFloat("TargetTrunkNeckFraction"), 0.22F, 0.78F)
				: trunkNeckFraction;
		trunkCurvePhase = tag.contains("TrunkCurvePhase") ? tag.getFloat("TrunkCurvePhase") : trunkCurvePhase;
		trunkCurveStrength = tag.contains("TrunkCurveStrength")
				? Mth.clamp(tag.getFloat("TrunkCurveStrength"), 0.0F, 3.0F)
				: trunkCurveStrength;
		nextMorphologyRetargetTick = tag.contains("NextMorphologyRetargetTick")
				? tag.getLong("NextMorphologyRetargetTick")
				: nextMorphologyRetargetTick;
		visualSpinSpeed = tag.contains("VisualSpinSpeed") ? tag.getFloat("VisualSpinSpeed") : visualSpinSpeed;
		targetVisualSpinSpeed = tag.contains("TargetVisualSpinSpeed") ? tag.getFloat("TargetVisualSpinSpeed")
				: visualSpinSpeed;
		liveMaxWindMph = tag.contains("LiveMaxWindMph") ? Math.max(0.0F, tag.getFloat("LiveMaxWindMph"))
				: liveMaxWindMph;
		targetLiveMaxWindMph = tag.contains("TargetLiveMaxWindMph")
				? Math.max(0.0F, tag.getFloat("TargetLiveMaxWindMph"))
				: Math.max(targetLiveMaxWindMph, liveMaxWindMph);
		nextLiveWindRetargetTick = tag.contains("NextLiveWindRetargetTick")
				? tag.getLong("NextLiveWindRetargetTick")
				: nextLiveWindRetargetTick;
		lastAlertTick = tag.contains("LastAlertTick") ? tag.getLong("LastAlertTick") : lastAlertTick;
		rotationAssigned = tag.getBoolean("RotationAssigned");
		antiCyclonic = tag.getBoolean("AntiCyclonic");
		nextSatelliteAttemptTick = tag.getLong("NextSatelliteAttemptTick");
		nextSatelliteId = tag.contains("NextSatelliteId") ? Math.max(1L, tag.getLong("NextSatelliteId"))
				: nextSatelliteId;
		lastMergeTick = tag.contains("LastMergeTick") ? tag.getLong("LastMergeTick") : lastMergeTick;
		lastSupercellMergeTick = tag.contains("LastSupercellMergeTick") ? tag.getLong("LastSupercellMergeTick")
				: lastSupercellMergeTick;
		supercellAbsorbedTick = tag.contains("SupercellAbsorbedTick") ? tag.getLong("SupercellAbsorbedTick")
				: supercellAbsorbedTick;
		absorbedByStormId = tag.contains("AbsorbedByStormId") ? tag.getLong("AbsorbedByStormId") : absorbedByStormId;
		absorbedBySupercell = tag.getBoolean("AbsorbedBySupercell");
		cycloidalMarksRecorded = tag.getBoolean("CycloidalMarksRecorded");
		supercellStructureStrength = tag.contains("SupercellStructureStrength")
				? tag.getFloat("SupercellStructureStrength")
				: supercellStructureStrength;
		mesocycloneStrength = tag.contains("MesocycloneStrength") ? tag.getFloat("MesocycloneStrength")
				: mesocycloneStrength;
		inflowStrength = tag.contains("InflowStrength") ? tag.getFloat("InflowStrength") : inflowStrength;
		rfdStrength = tag.contains("RfdStrength") ? tag.getFloat("RfdStrength") : rfdStrength;
		ffdStrength = tag.contains("FfdStrength") ? tag.getFloat("FfdStrength") : ffdStrength;
		hailCoreStrength = tag.contains("HailCoreStrength") ? tag.getFloat("HailCoreStrength") : hailCoreStrength;
		wallCloudStrength = tag.contains("WallCloudStrength") ? tag.getFloat("WallCloudStrength") : wallCloudStrength;
		wallCloudLoweringDepth = tag.contains("WallCloudLoweringDepth") ? tag.getFloat("WallCloudLoweringDepth")
				: wallCloudLoweringDepth;
		wallCloudRotationStrength = tag.contains("WallCloudRotationStrength")
				? tag.getFloat("WallCloudRotationStrength")
				: wallCloudRotationStrength;
		wallCloudPersistenceTicks = tag.contains("WallCloudPersistenceTicks")
				? tag.getInt("WallCloudPersistenceTicks")
				: wallCloudPersistenceTicks;
		lastStructureTick = tag.contains("LastStructureTick") ? tag.getLong("LastStructureTick") : lastStructureTick;
		mergeOrbitPartnerId = tag.contains("MergeOrbitPartnerId") ? tag.getLong("MergeOrbitPartnerId")
				: mergeOrbitPartnerId;
		mergeOrbitStartTick = tag.contains("MergeOrbitStartTick") ? tag.getLong("MergeOrbitStartTick")
				: mergeOrbitStartTick;
		mergeOrbitCenterX = tag.contains("MergeOrbitCenterX") ? tag.getDouble("MergeOrbitCenterX")
				: mergeOrbitCenterX;
		mergeOrbitCenterY = tag.contains("MergeOrbitCenterY") ? tag.getDouble("MergeOrbitCenterY")
				: mergeOrbitCenterY;
		mergeOrbitCenterZ = tag.contains("MergeOrbitCenterZ") ? tag.getDouble("MergeOrbitCenterZ")
				: mergeOrbitCenterZ;
		mergeOrbitRadius = tag.contains("MergeOrbitRadius") ? tag.getFloat("MergeOrbitRadius") : mergeOrbitRadius;
		mergeOrbitPhase = tag.contains("MergeOrbitPhase") ? tag.getFloat("MergeOrbitPhase") : mergeOrbitPhase;
		mergeOrbitDirection = tag.contains("MergeOrbitDirection") ? tag.getFloat("MergeOrbitDirection")
				: mergeOrbitDirection;
		// Client sync merges satellites by id so they keep their smoothed positions; a disk load
		// replaces them outright.
		if (mergeSatelliteState)
			mergeSatelliteTornadoes(tag);
		else
			replaceSatelliteTornadoes(tag);
		// Counters are moved past every loaded id so the next allocation cannot reuse one that is
		// already active.
		ensureNextSatelliteIdBeyondActive();
		ensureNextSubVortexIdBeyondActive();
		ensureNextHorizontalVortexIdBeyondActive();
		enforceExclusiveVisualTags();
	}

	// replaceSubVortices replaces the current sub vortices with the ones stored
	// in the tag.
	private void replaceSubVortices(CompoundTag tag) {
		subVortices.clear();
		// At most 10 entries are read, and missing or empty entries are skipped instead of
		// creating blank vortices.
		int count = Mth.clamp(tag.getInt("SubVortexCount"), 0, 10);
		for (int i = 0; i < count; i++) {
			CompoundTag vortexTag = tag.getCompound("SubVortex" + i);
			if (!vortexTag.isEmpty())
				subVortices.add(SubVortex.load(vortexTag));
		}
	}

	private void replaceHorizontalVortices(CompoundTag tag) {
		horizontalVortices.clear();
		int count = Mth.clamp(tag.getInt("HorizontalVortexCount"), 0, 10);
		for (int i = 0; i < count; i++) {
			CompoundTag vortexTag = tag.getCompound("HorizontalVortex" + i);
			if (!vortexTag.isEmpty())
				horizontalVortices.add(HorizontalVortex.load(vortexTag));
		}
	}

	private void ensureNextSubVortexIdBeyondActive() {
		long max = 0L;
		for (SubVortex vortex : subVortices)
			max = Math.max(max, vortex.id);
		if (max >= nextSubVortexId)
			nextSubVortexId = max + 1L;
	}

	private void ensureNextHorizontalVortexIdBeyondActive() {
		long max = 0L;
		for (HorizontalVortex vortex : horizontalVortices)
			max = Math.max(max, vortex.id);
		if (max >= nextHorizontalVortexId)
			nextHorizontalVortexId = max + 1L;
	}

	private void replaceSatelliteTornadoes(CompoundTag tag) {
		satelliteTornadoes.clear();
		// Up to 8 satellites are read, although spawning keeps at most one.
		int satellites = Mth.clamp(tag.getInt("SatelliteCount"), 0, 8);
		for (int i = 0; i < satellites; i++) {
			CompoundTag satelliteTag = tag.getCompound("Satellite" + i);
			if (!satelliteTag.isEmpty())
				satelliteTornadoes.add(TornadoCirculationState.load(satelliteTag));
		}
	}

	/**
	 * Makes the local satellite list match the incoming ids: local satellites not in the tag are
	 * dropped, new ones are added, and matching ones blend toward the incoming values through
	 * mergeFromSync.
	 */
	private void mergeSatelliteTornadoes(CompoundTag tag) {
		List<TornadoCirculationState> incomingSatellites = new ArrayList<>();
		int satellites = Mth.clamp(tag.getInt("SatelliteCount"), 0, 8);
		for (int i = 0; i < satellites; i++) {
			CompoundTag satelliteTag = tag.getCompound("Satellite" + i);
			if (!satelliteTag.isEmpty())
				incomingSatellites.add(TornadoCirculationState.load(satelliteTag));
		}

		satelliteTornadoes.removeIf(
				existing -> incomingSatellites.stream().noneMatch(incoming -> incoming.id == existing.id));
		for (TornadoCirculationState incoming : incomingSatellites) {
			TornadoCirculationState existing = findSatellite(incoming.id);
			if (existing == null)
				satelliteTornadoes.add(incoming);
			else
				existing.mergeFromSync(incoming);
		}
	}

	private TornadoCirculationState findSatellite(long id) {
		for (TornadoCirculationState satellite : satelliteTornadoes) {
			if (satellite.id == id)
				return satellite;
		}
		return null;
	}

	/**
	 * Builds an id from the low 32 bits of the storm id in the upper half and a sequence in the
	 * lower half, skipping a zero sequence. Example: storm id 5 and counter 1 give
	 * 0x0000000500000001. After 64 taken ids it falls back to random lower halves until one is
	 * free.
	 */
	private long allocateSatelliteId() {
		long stormPart = (stormId & 0xFFFFFFFFL) << 32;
		for (int attempts = 0; attempts < 64; attempts++) {
			long sequence = (nextSatelliteId++) & 0xFFFFFFFFL;
			if (sequence == 0L)
				sequence = (nextSatelliteId++) & 0xFFFFFFFFL;
			long id = stormPart | sequence;
			if (findSatellite(id) == null)
				return id;
		}

		long fallback = stormPart | (random.nextLong() & 0xFFFFFFFFL);
		while (findSatellite(fallback) != null)
			fallback = stormPart | (random.nextLong() & 0xFFFFFFFFL);
		return fallback;
	}

	/**
	 * Only ids whose upper half belongs to this storm raise the counter, so satellites from
	 * another storm's id space do not push it.
	 */
	private void ensureNextSatelliteIdBeyondActive() {
		long stormPart = (stormId & 0xFFFFFFFFL) << 32;
		long maxSequence = 0L;
		for (TornadoCirculationState satellite : satelliteTornadoes) {
			if ((satellite.id & 0xFFFFFFFF00000000L) != stormPart)
				continue;
			maxSequence = Math.max(maxSequence, satellite.id & 0xFFFFFFFFL);
		}
		if (maxSequence >= nextSatelliteId)
			nextSatelliteId = maxSequence + 1L;
	}

	/**
	 * Chooses where a new satellite starts. No satellites gives a random angle; one gives a point
	 * 150 to 210 degrees away from it; more give the middle of the largest gap. Example: angles
	 * 10, 100 and 200 leave gaps of 90, 100 and 170; the largest starts at 200, giving 285 with
	 * jitter of up to 21 degrees either way.
	 */
	private float nextSatelliteOrbitDegrees() {
		if (satelliteTornadoes.isEmpty())
			return random.nextFloat() * 360.0F;

		if (satelliteTornadoes.size() == 1)
			return wrapDegrees(satelliteTornadoes.get(0).orbitDegrees() + 150.0F + random.nextFloat() * 60.0F);

		List<Float> angles = new ArrayList<>();
		for (TornadoCirculationState satellite : satelliteTornadoes)
			angles.add(wrapDegrees(satellite.orbitDegrees()));
		Collections.sort(angles);

		float bestStart = angles.get(0);
		float bestGap = -1.0F;
		for (int i = 0; i < angles.size(); i++) {
			float current = angles.get(i);
			float next = i == angles.size() - 1 ? angles.get(0) + 360.0F : angles.get(i + 1);
			float gap = next - current;
			if (gap > bestGap) {
				bestGap = gap;
				bestStart = current;
			}
		}

		float jitter = (random.nextFloat() - 0.5F) * Math.min(42.0F, Math.max(10.0F, bestGap * 0.28F));
		float midpoint = bestStart + bestGap * 0.5F + jitter;
		return wrapDegrees(midpoint);
	}

	/**
	 * Inclusive at both ends, so (8, 26) returns 8 through 26; a reversed or equal range returns
	 * min.
	 */
	private int nextIntInclusive(int min, int max) {
		if (max <= min)
			return min;
		return min + random.nextInt(max - min + 1);
	}

	// retargetBend retargets the bends of the tornado
	private void retargetBend(StormObject storm, long gameTime) {
		float frontInfluence = 0.0F;
		Vec3 frontFlow = Vec3.ZERO;
		// Front influence and steering apply only when the storm's world is a server level and
		// weather fronts are enabled.
		if (storm != null && storm.manager != null && storm.manager.getWorld() instanceof ServerLevel level
				&& Config.WEATHER_FRONTS_ENABLED.get()) {
			frontInfluence = FrontService.bendStrengthAt(level, storm.pos);
			frontFlow = FrontService.steeringVector(level, storm.pos);
		}

		// Under a multi-vortex or shaped funnel look the bend stays mild: no sidewinding, a sweep
		// of up to 32 degrees either way, and a pull toward the front direction by frontInfluence.
		if (multiVortexVisualActive() || funnelMorphologyVisualActive()) {
			targetSidewindingBendBlend = 0.0F;
			float frontAngle = frontFlow.horizontalDistanceSqr() > 1.0E-6D
					? (float) Math.toDegrees(Math.atan2(frontFlow.z, frontFlow.x)) : bendAngle;
			// rotLerp by frontInfluence blends the random sweep angle with the front's flow angle:
			// 0 keeps the sweep and 1 follows the front fully.
			targetBendAngle = wrapDegrees(Mth.rotLerp(frontInfluence,
					bendAngle + (-32.0F + random.nextFloat() * 64.0F), frontAngle));
			targetBendStrength = 0.18F + random.nextFloat() * 0.22F + frontInfluence * 0.18F;
			bendPhaseRate = 0.010F + random.nextFloat() * 0.016F;
			nextBendRetargetTick = gameTime + nextIntInclusive(100, 220);
			return;
		}

		// Sidewinding is kept if the tag is locked, or if it was already targeted and a 58 percent
		// roll passes; the && binds tighter than the ||.
		boolean keepSidewinding = sidewinderTagLocked || targetSidewindingBendBlend > 0.5F && random.nextFloat() < 0.58F;
		float widthRatio = damagePathWidth <= 1.0F ? 1.0F : visibleFunnelWidth / damagePathWidth;
		// Narrow funnels favour sidewinding. A visible-to-damage ratio of 0.39 gives a favour of
		// 0.5, and with the stage bonus the roll chance becomes 0.012 + 0.030 + 0.025 = 0.067.
		float narrowFavor = Mth.clamp((0.78F - widthRatio) / 0.78F, 0.0F, 1.0F);
		float stageFavor = storm != null && storm.levelCurIntensityStage >= StormObject.STATE_STAGE2 ? 0.025F : 0.0F;
		boolean sidewinding = keepSidewinding || random.nextFloat()
				< 0.012F + narrowFavor * 0.060F + stageFavor;
		targetSidewindingBendBlend = sidewinding ? 1.0F : 0.0F;
		if (sidewinding) {
			// A sidewinding roll locks the tag and clears any funnel shape, which does nothing
			// while a wedge is active.
			sidewinderTagLocked = true;
			clearFunnelMorphologyTag();
		}
		float sweepRange = sidewinding ? 115.0F : 42.0F;
		float sweep = -sweepRange + random.nextFloat() * (sweepRange * 2.0F);
		float frontAngle = frontFlow.horizontalDistanceSqr() > 1.0E-6D
				? (float) Math.toDegrees(Math.atan2(frontFlow.z, frontFlow.x)) : bendAngle;
		// Fronts pull less here (0.72 of their influence) than under the mild branch above.
		targetBendAngle = wrapDegrees(Mth.rotLerp(frontInfluence * 0.72F, bendAngle + sweep, frontAngle));
		targetBendStrength = sidewinding ? 0.74F + random.nextFloat() * 0.65F
				: 0.22F + random.nextFloat() * 0.24F;
		targetBendStrength += frontInfluence * 0.22F;
		bendPhaseRate = sidewinding ? 0.028F + random.nextFloat() * 0.052F : 0.010F + random.nextFloat() * 0.018F;
		// Sidewinding bends re-roll every 35 to 105 ticks and ordinary ones every 90 to 210.
		nextBendRetargetTick = gameTime + (sidewinding ? nextIntInclusive(35, 105) : nextIntInclusive(90, 210));
	}

	/**
	 * Chooses the target funnel shape. Ineligible storms drop any shape; a wedge takes priority
	 * over everything; multi-vortex or sidewinding forces DEFAULT; a disabled floater is cleared;
	 * a locked shape is kept. Otherwise drill bit, elephant trunk and floater are rolled in that
	 * order.
	 */
	private void retargetFunnelMorphology(ServerLevel level, StormObject storm, long gameTime) {
		if (storm == null || level == null || storm.attrib_waterSpout || !storm.isTornadoFormingOrGreater()) {
			if (wedgeMorphologyActive())
				releaseWedgeMorphology(storm, gameTime);
			else
				clearFunnelMorphologyTag();
			nextMorphologyRetargetTick = gameTime + nextIntInclusive(180, 420);
			return;
		}

		// Returns true while the wedge is held, and the wedge is then rechecked sooner, every 80
		// to 180 ticks.
		if (refreshWedgeMorphology(storm, gameTime)) {
			nextMorphologyRetargetTick = gameTime + nextIntInclusive(80, 180);
			return;
		}

		if (multiVortexVisualActive() || sidewinderVisualActive()) {
			funnelMorphologyLocked = false;
			targetFunnelMorphology = FunnelMorphology.DEFAULT;
			nextMorphologyRetargetTick = gameTime + nextIntInclusive(180, 420);
			return;
		}

		if (!Config.FLOATER_TORNADOES_ENABLED.get() && (targetFunnelMorphology == FunnelMorphology.FLOATER
				|| funnelMorphology == FunnelMorphology.FLOATER)) {
			clearFunnelMorphologyTag();
			nextMorphologyRetargetTick = gameTime + nextIntInclusive(180, 420);
			return;
		}

		// A locked shape is not re-rolled; it is only rechecked after 900 to 1800 ticks.
		if (funnelMorphologyLocked && targetFunnelMorphology.shaped()) {
			nextMorphologyRetargetTick = gameTime + nextIntInclusive(900, 1800);
			return;
		}

		boolean canElephantTrunk = Config.TORNADO_ELEPHANT_TRUNK_ENABLED.get()
				&& storm.levelCurIntensityStage >= Config.TORNADO_ELEPHANT_TRUNK_MIN_STAGE.get()
				&& DynamicStormController.canUseElephantTrunkVisuals(this);
		boolean canDrillBit = Config.TORNADO_DRILL_BIT_ENABLED.get()
				&& storm.levelCurIntensityStage >= Config.TORNADO_DRILL_BIT_MIN_STAGE.get();
		// Floaters need floater tornadoes enabled, at least forming stage, and both the current
		// and target damage width under this fixed limit.
		boolean canFloater = Config.FLOATER_TORNADOES_ENABLED.get()
				&& storm.levelCurIntensityStage >= StormObject.STATE_FORMING
				&& Math.max(damagePathWidth, targetDamagePathWidth) < 158.40001F;

		if (!canElephantTrunk && !canDrillBit && !canFloater) {
			targetFunnelMorphology = FunnelMorphology.DEFAULT;
			nextMorphologyRetargetTick = gameTime + nextIntInclusive(180, 420);
			return;
		}

		// Narrower funnels favour shapes. Example: max fraction 0.8 and a visible-to-damage ratio
		// of 0.4 give a favour of 0.5.
		float widthFraction = damagePathWidth <= 1.0F ? 1.0F : visibleFunnelWidth / damagePathWidth;
		float maxFraction = Math.max(0.70F, Config.TORNADO_ELEPHANT_TRUNK_MAX_VISIBLE_WIDTH_FRACTION.get().floatValue());
		float narrowFavor = Mth.clamp((maxFraction - widthFraction) / Math.max(0.05F, maxFraction), 0.0F, 1.0F);
		float stageFavor = storm.levelCurIntensityStage <= StormObject.STATE_STAGE2 ? 1.0F : 0.68F;
		FunnelMorphology selectedMorphology = FunnelMorphology.DEFAULT;

		if (canDrillBit) {
			// Example: configured chance 0.1, favour 0.5 at stage 3 or above gives 0.1 * (0.30 +
			// 0.675) * 1.18, about 0.115.
			float drillChance = Config.TORNADO_DRILL_BIT_CHANCE.get().floatValue()
					* (0.30F + narrowFavor * 1.35F)
					* (storm.levelCurIntensityStage >= StormObject.STATE_STAGE3 ? 1.18F : 1.0F);
			if (random.nextFloat() < drillChance)
				selectedMorphology = FunnelMorphology.DRILL_BIT;
		}

		if (selectedMorphology == FunnelMorphology.DEFAULT && canElephantTrunk) {
			// Example: configured chance 0.1 and favour 0.5 at stage 2 or below give 0.1 * (0.35 +
			// 0.575) = 0.0925; above stage 2 this is scaled by 0.68.
			float chance = Config.TORNADO_ELEPHANT_TRUNK_CHANCE.get().floatValue()
					* (0.35F + narrowFavor * 1.15F)
					* stageFavor;
			if (random.nextFloat() < chance)
				selectedMorphology = FunnelMorphology.ELEPHANT_TRUNK;
		}

		// A floater is only tried when neither drill bit nor elephant trunk was
		// picked.
		if (selectedMorphology == FunnelMorphology.DEFAULT && canFloater) {
			// Growing storms get 1.18 times the floater chance and non-growing ones 0.72 times.
			float floaterChance = Config.FLOATER_TORNADO_SPAWN_CHANCE.get().floatValue()
					* (0.55F + narrowFavor * 0.90F)
					* (storm.isGrowing ? 1.18F : 0.72F);
			if (random.nextFloat() < floaterChance)
				selectedMorphology = FunnelMorphology.FLOATER;
		}

		// Each chosen shape locks itself, clears sidewinding and sets its own neck and curve. Its
		// recheck delay is long enough for the shape to be seen, while DEFAULT rechecks every 180
		// to 440 ticks.
		targetFunnelMorphology = selectedMorphology;
		if (targetFunnelMorphology == FunnelMorphology.DRILL_BIT) {
			funnelMorphologyLocked = true;
			clearSidewinderTag();
			targetTrunkNeckFraction = 0.34F + random.nextFloat() * 0.18F;
			trunkCurveStrength = Mth.clamp(0.56F + random.nextFloat() * 0.28F, 0.0F, 1.05F);
			nextMorphologyRetargetTick = gameTime + nextIntInclusive(900, 2400);
		} else if (targetFunnelMorphology == FunnelMorphology.ELEPHANT_TRUNK) {
			funnelMorphologyLocked = true;
			clearSidewinderTag();
			targetTrunkNeckFraction = 0.38F + random.nextFloat() * 0.24F;
			trunkCurveStrength = Mth.clamp(1.02F + random.nextFloat() * 0.58F, 0.0F,
					Math.max(1.55F, Config.TORNADO_ELEPHANT_TRUNK_CURVE_STRENGTH.get().floatValue() * 1.55F));
			nextMorphologyRetargetTick = gameTime + nextIntInclusive(460, 1040);
		} else if (targetFunnelMorphology == FunnelMorphology.FLOATER) {
			funnelMorphologyLocked = true;
			clearSidewinderTag();
			targetTrunkNeckFraction = 0.46F + random.nextFloat() * 0.16F;
			trunkCurveStrength = Mth.clamp(0.52F + random.nextFloat() * 0.36F, 0.0F, 1.05F);
			nextMorphologyRetargetTick = gameTime + nextIntInclusive(700, 1700);
		} else {
			nextMorphologyRetargetTick = gameTime + nextIntInclusive(180, 440);
		}
	}

	/**
	 * Enters, holds or leaves the wedge from the current damage width and returns true only while
	 * it is held. With the hysteresis, a width of 200 does not start a wedge but keeps an active
	 * one.
	 */
	private boolean refreshWedgeMorphology(StormObject storm, long gameTime) {
		if (storm == null || storm.attrib_waterSpout || !storm.isTornadoFormingOrGreater()) {
			if (wedgeMorphologyActive())
				releaseWedgeMorphology(storm, gameTime);
			return false;
		}

		boolean wedgeActive = wedgeMorphologyActive();
		// During the re-entry cooldown any wedge target or lock is dropped, without extending the
		// cooldown.
		if (gameTime < wedgeReentryAllowedTick) {
			if (targetFunnelMorphology == FunnelMorphology.WEDGE || wedgeWidthLocked)
				releaseWedgeMorphologyState(storm);
			return false;
		}

		float currentWidth = damagePathWidth;
		float threshold = wedgeActive ? WEDGE_EXIT_WIDTH_BLOCKS : WEDGE_ENTER_WIDTH_BLOCKS;
		if (currentWidth < threshold) {
			if (wedgeActive)
				releaseWedgeMorphology(storm, gameTime);
			return false;
		}

		activateWedgeMorphology();
		if (!wedgeWidthLocked)
			lockWedgeWidthTargets(currentWidth);
		preserveWedgeWidthTargets(storm);
		return true;
	}

	/**
	 * Pins the damage anchor at least at the entry width of 220, clamped to the configured damage
	 * range. The visible anchor is the wider of the current and target visible widths, capped at
	 * the larger of the configured visible maximum and min(anchor, 360). Example: anchor 250 and
	 * configured maximum 200 give a cap of 250.
	 */
	private void lockWedgeWidthTargets(float currentWidth) {
		float minDamageWidth = (float) Config.effectiveMinDamageWidthBlocks();
		float maxDamageWidth = (float) Config.effectiveMaxDamageWidthBlocks();
		wedgeDamageWidthAnchor = Mth.clamp(Math.max(WEDGE_ENTER_WIDTH_BLOCKS, currentWidth),
				minDamageWidth, maxDamageWidth);
		float forcedCap = Math.max((float) Config.effectiveMaxVisibleFunnelWidthBlocks(),
				Math.min(wedgeDamageWidthAnchor, WEDGE_FORCED_VISIBLE_CAP_BLOCKS));
		wedgeVisibleWidthAnchor = Mth.clamp(Math.max(visibleFunnelWidth, targetVisibleFunnelWidth),
				3.0F, forcedCap);
		wedgeWidthLocked = true;
	}

	private void releaseWedgeWidthLock() {
		wedgeWidthLocked = false;
		wedgeDamageWidthAnchor = 0.0F;
		wedgeVisibleWidthAnchor = 0.0F;
	}

	/**
	 * Blocks re-entry for 120 ticks; an existing later cooldown is not shortened.
	 */
	private void releaseWedgeMorphology(StormObject storm, long gameTime) {
		wedgeReentryAllowedTick = Math.max(wedgeReentryAllowedTick, gameTime + 120L);
		releaseWedgeMorphologyState(storm);
	}

	/**
	 * Freezes the width targets at the current widths, so leaving the wedge stops growth instead
	 * of snapping the size back.
	 */
	private void releaseWedgeMorphologyState(StormObject storm) {
		releaseWedgeWidthLock();
		funnelMorphologyLocked = false;
		targetFunnelMorphology = FunnelMorphology.DEFAULT;
		targetDamagePathWidth = damagePathWidth;
		targetVisibleFunnelWidth = visibleFunnelWidth;
		if (storm != null)
			targetWidthMultiplier = targetVisibleFunnelWidth
					/ Math.max(3.0F, DynamicStormController.rawBaseRadiusForWind(storm));
	}

	/**
	 * Only acts while a wedge is both active and width-locked; it overwrites whatever targets the
	 * width model produced with the anchors.
	 */
	private void preserveWedgeWidthTargets(StormObject storm) {
		if (!wedgeMorphologyActive() || !wedgeWidthLocked || storm == null)
			return;
		targetDamagePathWidth = wedgeDamageWidthAnchor;
		targetVisibleFunnelWidth = wedgeVisibleWidthAnchor;
		targetWidthMultiplier = targetVisibleFunnelWidth
				/ Math.max(3.0F, DynamicStormController.rawBaseRadiusForWind(storm));
	}

	/**
	 * When the target changes mid-transition, the new transition starts from whichever end is
	 * nearer: the old start if under halfway, else the old destination. Progress then advances by
	 * 1 over at most 55 calls and commits the destination as the current morphology when it
	 * completes.
	 */
	private void updateMorphologyTransition() {
		if (morphologyTransitionTo != targetFunnelMorphology) {
			morphologyTransitionFrom = morphologyTransitionProgress < 0.5F
					? morphologyTransitionFrom : morphologyTransitionTo;
			morphologyTransitionTo = targetFunnelMorphology;
			morphologyTransitionProgress = 0.0F;
		}
		int transitionTicks = Math.max(1,
				Math.min(Config.TORNADO_ELEPHANT_TRUNK_TRANSITION_TICKS.get(), 55));
		morphologyTransitionProgress = Math.min(1.0F,
				morphologyTransitionProgress + 1.0F / transitionTicks);
		if (morphologyTransitionProgress >= 0.999F) {
			morphologyTransitionProgress = 1.0F;
			morphologyTransitionFrom = morphologyTransitionTo;
			funnelMorphology = morphologyTransitionTo;
		}
	}

	/**
	 * Applies a synced state on the client while keeping the values the client is already easing:
	 * current widths, bend, radii and, when the target shape is unchanged, the transition in
	 * progress. A changed target restarts the transition from the locally shown morphology.
	 * Satellites are merged by id instead of replaced.
	 */
	public void loadClientSync(CompoundTag tag) {
		if (tag == null || tag.isEmpty())
			return;

		boolean preserveLocalSpin = clientVisualSpinInitialized && Config.TORNADO_WIND_SPEED_SPIN_ENABLED.get();
		float localVisualSpinSpeed = visualSpinSpeed;
		float localTargetVisualSpinSpeed = targetVisualSpinSpeed;

		boolean incomingWedge = FunnelMorphology.byName(tag.getString("TargetFunnelMorphology"))
				== FunnelMorphology.WEDGE
				|| FunnelMorphology.byName(tag.getString("FunnelMorphology")) == FunnelMorphology.WEDGE;
		boolean preserveLocalWedgeWidth = wedgeWidthLocked && incomingWedge;
		float localWidthMultiplier = widthMultiplier;
		float localDamagePathWidth = damagePathWidth;
		float localVisibleFunnelWidth = visibleFunnelWidth;
		float localBendAngle = bendAngle;
		float localBendStrength = bendStrength;
		float localBendPhase = bendPhase;
		float localSidewindingBendBlend = sidewindingBendBlend;
		float localCoreRadius = coreRadius;
		float localRadiusOfMaxWind = radiusOfMaxWind;
		FunnelMorphology localMorphology = funnelMorphology;
		FunnelMorphology localTransitionFrom = morphologyTransitionFrom;
		FunnelMorphology localTransitionTo = morphologyTransitionTo;
		float localTransitionProgress = morphologyTransitionProgress;
		load(tag, true);
		enforceExclusiveVisualTags();
		widthMultiplier = localWidthMultiplier;
		damagePathWidth = localDamagePathWidth;
		visibleFunnelWidth = localVisibleFunnelWidth;
		bendAngle = localBendAngle;
		bendStrength = localBendStrength;
		bendPhase = localBendPhase;
		sidewindingBendBlend = localSidewindingBendBlend;
		coreRadius = localCoreRadius;
		radiusOfMaxWind = localRadiusOfMaxWind;
		if (preserveLocalWedgeWidth && wedgeWidthLocked) {
			damagePathWidth = localDamagePathWidth;
			visibleFunnelWidth = localVisibleFunnelWidth;
		}
		if (targetFunnelMorphology == localTransitionTo) {
			funnelMorphology = localMorphology;
			morphologyTransitionFrom = localTransitionFrom;
			morphologyTransitionTo = localTransitionTo;
			morphologyTransitionProgress = localTransitionProgress;
		} else {
			morphologyTransitionFrom = localMorphology;
			morphologyTransitionProgress = 0.0F;
		}
		// Radii are recomputed from the kept local damage width so they match the width being
		// drawn.
		coreRadius = Math.max(2.0F, damagePathWidth * 0.16F);
		radiusOfMaxWind = Math.max(3.0F, damagePathWidth * 0.28F);
		// Spin is only kept after the first sync; the first sync takes the server's spin as its
		// starting point.
		if (preserveLocalSpin) {
			visualSpinSpeed = localVisualSpinSpeed;
			targetVisualSpinSpeed = localTargetVisualSpinSpeed;
		}
		clientVisualSpinInitialized = true;
	}

	/**
	 * Samples a 5 by 5 grid spaced 12 blocks apart around the centre, using only loaded positions
	 * with a surface. The height spread divided by 90 is the penalty, capped at 0.30. Example: an
	 * 18-block spread gives 0.2, and 27 or more gives the cap; with no usable sample the penalty
	 * is 0.
	 */
	private static float terrainRoughnessPenalty(ServerLevel level, BlockPos center) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int x = -24; x <= 24; x += 12) {
			for (int z = -24; z <= 24; z += 12) {
				BlockPos sample = center.offset(x, 0, z);
				if (!level.isLoaded(sample))
					continue;
				BlockPos surface = BlockGrabSafety.safeSurface(level, sample,
						Heightmap.Types.MOTION_BLOCKING);
				if (surface == null)
					continue;
				int y = surface.getY();
				min = Math.min(min, y);
				max = Math.max(max, y);
			}
		}

		if (min == Integer.MAX_VALUE)
			return 0.0F;

		return Mth.clamp((max - min) / 90.0F, 0.0F, 0.30F);
	}

	/**
	 * Wraps into [0, 360) by repeated steps, so it suits values that are at most a few turns out
	 * of range.
	 */
	private float wrapDegrees(float value) {
		while (value >= 360.0F)
			value -= 360.0F;
		while (value < 0.0F)
			value += 360.0F;
		return value;
	}

	/**
	 * Wraps into the range -180 to 180 for shortest-turn deltas.
	 */
	private float wrapDegreesSigned(float value) {
		while (value > 180.0F)
			value -= 360.0F;
		while (value < -180.0F)
			value += 360.0F;
		return value;
	}

	/**
	 * One orbiting sub vortex. Its position is an angle and radius around the parent that
	 * tickVisual advances; it has a fixed lifetime and a pulsing intensity.
	 */
	public static final class SubVortex {
		private final long id;
		private final long spawnTick;
		private final long expireTick;

		private float orbitDegrees;
		private float orbitSpeedDegrees;
		private float orbitRadius;
		private float targetOrbitRadius;
		private final float radiusFraction;
		private final float intensityFraction;
		private float pulse;
		private final float pulseRate;

		private SubVortex(long id, long spawnTick, long expireTick, float orbitDegrees,
				float orbitSpeedDegrees, float orbitRadius, float targetOrbitRadius, float radiusFraction,
				float intensityFraction, float pulse, float pulseRate) {
			this.id = id;
			this.spawnTick = spawnTick;
			this.expireTick = expireTick;
			this.orbitDegrees = orbitDegrees;
			this.orbitSpeedDegrees = orbitSpeedDegrees;
			this.orbitRadius = orbitRadius;
			this.targetOrbitRadius = targetOrbitRadius;
			this.radiusFraction = radiusFraction;
			this.intensityFraction = intensityFraction;
			this.pulse = pulse;
			this.pulseRate = pulseRate;
		}

		public long id() {
			return id;
		}

		public long spawnTick() {
			return spawnTick;
		}

		public long expireTick() {
			return expireTick;
		}

		public float orbitDegrees() {
			return orbitDegrees;
		}

		public float orbitRadius() {
			return orbitRadius;
		}

		public float radiusFraction() {
			return radiusFraction;
		}

		public float intensityFraction() {
			// The intensity pulses between 82 and 100 percent of the stored fraction as the pulse
			// phase advances.
			return intensityFraction * (0.82F + 0.18F * Mth.sin(pulse));
		}

		public boolean isExpired(long gameTime) {
			return gameTime >= expireTick;
		}

		private CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putLong("Id", id);
			tag.putLong("SpawnTick", spawnTick);
			tag.putLong("ExpireTick", expireTick);
			tag.putFloat("OrbitDegrees", orbitDegrees);
			tag.putFloat("OrbitSpeedDegrees", orbitSpeedDegrees);
			tag.putFloat("OrbitRadius", orbitRadius);
			tag.putFloat("TargetOrbitRadius", targetOrbitRadius);
			tag.putFloat("RadiusFraction", radiusFraction);
			tag.putFloat("IntensityFraction", intensityFraction);
			tag.putFloat("Pulse", pulse);
			tag.putFloat("PulseRate", pulseRate);
			return tag;
		}

		/**
		 * Radii are floored at 3 and fractions clamped to the ranges spawning produces. A missing
		 * target radius reuses the current radius, and a missing pulse rate defaults to 0.035.
		 */
		private static SubVortex load(CompoundTag tag) {
			float orbitRadius = Math.max(3.0F, tag.getFloat("OrbitRadius"));
			return new SubVortex(tag.getLong("Id"), tag.getLong("SpawnTick"), tag.getLong("ExpireTick"),
					tag.getFloat("OrbitDegrees"), tag.getFloat("OrbitSpeedDegrees"), orbitRadius,
					tag.contains("TargetOrbitRadius") ? Math.max(3.0F, tag.getFloat("TargetOrbitRadius"))
							: orbitRadius,
					Mth.clamp(tag.getFloat("RadiusFraction"), 0.12F, 1.0F),
					Mth.clamp(tag.getFloat("IntensityFraction"), 0.05F, 1.0F), tag.getFloat("Pulse"),
					tag.contains("PulseRate") ? tag.getFloat("PulseRate") : 0.035F);
		}
	}

	/**
	 * A short-lived horizontal roll orbiting the parent, with its own length, thickness, height,
	 * pitch and pulse, advanced by tickVisual.
	 */
	public static final class HorizontalVortex {
		private final long id;
		private final long spawnTick;
		private final long expireTick;

		private float orbitDegrees;
		private final float orbitSpeedDegrees;
		private float orbitRadius;
		private float targetOrbitRadius;
		private final float lengthFraction;
		private final float radiusFraction;
		private final float heightFraction;
		private final float intensityFraction;
		private final float pitchDegrees;
		private float pulse;
		private final float pulseRate;

		private HorizontalVortex(long id, long spawnTick, long expireTick, float orbitDegrees,
				float orbitSpeedDegrees, float orbitRadius, float targetOrbitRadius, float lengthFraction,
				float radiusFraction, float heightFraction, float intensityFraction, float pitchDegrees,
				float pulse, float pulseRate) {
			this.id = id;
			this.spawnTick = spawnTick;
			this.expireTick = expireTick;
			this.orbitDegrees = orbitDegrees;
			this.orbitSpeedDegrees = orbitSpeedDegrees;
			this.orbitRadius = orbitRadius;
			this.targetOrbitRadius = targetOrbitRadius;
			this.lengthFraction = lengthFraction;
			this.radiusFraction = radiusFraction;
			this.heightFraction = heightFraction;
			this.intensityFraction = intensityFraction;
			this.pitchDegrees = pitchDegrees;
			this.pulse = pulse;
			this.pulseRate = pulseRate;
		}

		public long id() {
			return id;
		}

		public long spawnTick() {
			return spawnTick;
		}

		public long expireTick() {
			return expireTick;
		}

		public float orbitDegrees() {
			return orbitDegrees;
		}

		public float orbitRadius() {
			return orbitRadius;
		}

		public float lengthFraction() {
			return lengthFraction;
		}

		public float radiusFraction() {
			return radiusFraction;
		}

		public float heightFraction() {
			return heightFraction;
		}

		public float intensityFraction() {
			// The intensity pulses between 80 and 100 percent of the stored fraction.
			return intensityFraction * (0.80F + 0.20F * Mth.sin(pulse));
		}

		public float pitchDegrees() {
			return pitchDegrees;
		}

		public boolean isExpired(long gameTime) {
			return gameTime >= expireTick;
		}

		private CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putLong("Id", id);
			tag.putLong("SpawnTick", spawnTick);
			tag.putLong("ExpireTick", expireTick);
			tag.putFloat("OrbitDegrees", orbitDegrees);
			tag.putFloat("OrbitSpeedDegrees", orbitSpeedDegrees);
			tag.putFloat("OrbitRadius", orbitRadius);
			tag.putFloat("TargetOrbitRadius", targetOrbitRadius);
			tag.putFloat("LengthFraction", lengthFraction);
			tag.putFloat("RadiusFraction", radiusFraction);
			tag.putFloat("HeightFraction", heightFraction);
			tag.putFloat("IntensityFraction", intensityFraction);
			tag.putFloat("PitchDegrees", pitchDegrees);
			tag.putFloat("Pulse", pulse);
			tag.putFloat("PulseRate", pulseRate);
			return tag;
		}

		/**
		 * Fractions and pitch are clamped to bounded ranges and radii floored at 4, so a damaged
		 * or hand-edited tag stays within drawable sizes.
		 */
		private static HorizontalVortex load(CompoundTag tag) {
			float orbitRadius = Math.max(4.0F, tag.getFloat("OrbitRadius"));
			return new HorizontalVortex(tag.getLong("Id"), tag.getLong("SpawnTick"),
					tag.getLong("ExpireTick"), tag.getFloat("OrbitDegrees"),
					tag.getFloat("OrbitSpeedDegrees"), orbitRadius,
					tag.contains("TargetOrbitRadius") ? Math.max(4.0F, tag.getFloat("TargetOrbitRadius"))
							: orbitRadius,
					Mth.clamp(tag.getFloat("LengthFraction"), 0.12F, 0.55F),
					Mth.clamp(tag.getFloat("RadiusFraction"), 0.035F, 0.16F),
					Mth.clamp(tag.getFloat("HeightFraction"), 0.015F, 0.11F),
					Mth.clamp(tag.getFloat("IntensityFraction"), 0.05F, 0.82F),
					Mth.clamp(tag.getFloat("PitchDegrees"), -16.0F, 16.0F),
					tag.getFloat("Pulse"),
					tag.contains("PulseRate") ? tag.getFloat("PulseRate") : 0.055F);
		}
	}

	/**
	 * A satellite circulation with its own world position and widths. steerAroundParent pulls it
	 * toward a point on its orbit around the parent, and it carries its own per-tick damage
	 * budget.
	 */
	public static final class TornadoCirculationState {
		private final long id;
		private double x;
		private double y;
		private double z;
		private double motionX;
		private double motionY;
		private double motionZ;
		private float orbitDegrees;
		private final float orbitSpeedDegrees;
		private final float orbitRadius;
		private float damagePathWidth;
		private float visibleFunnelWidth;
		private float coreRadius;
		private float radiusOfMaxWind;
		private final float windFraction;
		private boolean touchedDown;
		private boolean absorbed;
		private final long spawnTick;
		private final long expireTick;
		private long damageTick = -1L;
		private int damageCount;

		private TornadoCirculationState(long id, double x, double y, double z, double motionX, double motionY,
				double motionZ, float orbitDegrees, float orbitSpeedDegrees, float orbitRadius,
				float damagePathWidth, float visibleFunnelWidth, float windFraction, boolean touchedDown,
				long spawnTick, long expireTick) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.z = z;
			this.motionX = motionX;
			this.motionY = motionY;
			this.motionZ = motionZ;
			this.orbitDegrees = orbitDegrees;
			this.orbitSpeedDegrees = orbitSpeedDegrees;
			this.orbitRadius = orbitRadius;
			this.damagePathWidth = damagePathWidth;
			this.visibleFunnelWidth = visibleFunnelWidth;
			this.coreRadius = Math.max(2.0F, damagePathWidth * 0.16F);
			this.radiusOfMaxWind = Math.max(3.0F, damagePathWidth * 0.28F);
			this.windFraction = windFraction;
			this.touchedDown = touchedDown;
			this.spawnTick = spawnTick;
			this.expireTick = expireTick;
		}

		/**
		 * Advances the orbit angle and decays motion, by 18 percent horizontally and 22 percent
		 * vertically per tick, so the reported motion fades between steering calls.
		 */
		private void tickVisual(float rotationDirection) {
			orbitDegrees = wrapOrbit(orbitDegrees + orbitSpeedDegrees * rotationDirection);
			motionX *= 0.82D;
			motionY *= 0.78D;
			motionZ *= 0.82D;
		}

		/**
		 * Eases toward the orbit point plus a lead of 0.65 of the parent's horizontal motion, and
		 * 0.35 of its vertical. It snaps instead when its position is not finite or is
		 * horizontally farther than max(256, 6 * orbit radius) blocks: an orbit of 40 snaps beyond
		 * 256 blocks, and an orbit of 60 beyond 360. Motion becomes this step's displacement, or
		 * the parent's motion after a snap.
		 */
		private void steerAroundParent(Vec3 parentPos, Vec3 parentMotion) {
			if (parentPos == null)
				return;

			double oldX = x;
			double oldY = y;
			double oldZ = z;
			double radians = Math.toRadians(orbitDegrees);
			double targetX = parentPos.x + Math.cos(radians) * orbitRadius;
			double targetY = parentPos.y;
			double targetZ = parentPos.z + Math.sin(radians) * orbitRadius;

			if (parentMotion != null) {
				targetX += parentMotion.x * 0.65D;
				targetY += parentMotion.y * 0.35D;
				targetZ += parentMotion.z * 0.65D;
			}

			double snapDistanceSqr = Math.max(256.0D * 256.0D, orbitRadius * orbitRadius * 36.0D);
			boolean snapped = !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
					|| new Vec3(x - targetX, y - targetY, z - targetZ).horizontalDistanceSqr() > snapDistanceSqr;

			if (snapped) {
				x = targetX;
				y = targetY;
				z = targetZ;
			} else {
				double smoothing = 0.24D;
				x += (targetX - x) * smoothing;
				y += (targetY - y) * 0.30D;
				z += (targetZ - z) * smoothing;
			}

			motionX = snapped ? (parentMotion == null ? 0.0D : parentMotion.x) : x - oldX;
			motionY = snapped ? (parentMotion == null ? 0.0D : parentMotion.y) : y - oldY;
			motionZ = snapped ? (parentMotion == null ? 0.0D : parentMotion.z) : z - oldZ;
			touchedDown = true;
		}

		/**
		 * Blends a synced copy into this instance. Position follows the same snap rule as steering
		 * but eases only 18 to 20 percent otherwise, and motion is mixed 72/28. The orbit angle is
		 * corrected only when more than 90 degrees off, and then only 10 percent. The touched-down
		 * and absorbed flags are sticky once either side sets them.
		 */
		private void mergeFromSync(TornadoCirculationState incoming) {
			if (incoming == null || incoming.id != id)
				return;

			if (Double.isFinite(incoming.x) && Double.isFinite(incoming.y) && Double.isFinite(incoming.z)) {
				boolean invalid = !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z);
				double deltaSqr = invalid ? Double.POSITIVE_INFINITY
						: new Vec3(x - incoming.x, y - incoming.y, z - incoming.z).horizontalDistanceSqr();
				double snapDistanceSqr = Math.max(256.0D * 256.0D, orbitRadius * orbitRadius * 36.0D);
				if (invalid || deltaSqr > snapDistanceSqr) {
					x = incoming.x;
					y = incoming.y;
					z = incoming.z;
				} else {
					x += (incoming.x - x) * 0.20D;
					y += (incoming.y - y) * 0.18D;
					z += (incoming.z - z) * 0.20D;
				}
			}

			motionX = motionX * 0.72D + incoming.motionX * 0.28D;
			motionY = motionY * 0.72D + incoming.motionY * 0.28D;
			motionZ = motionZ * 0.72D + incoming.motionZ * 0.28D;
			float angularDelta = Math.abs(Mth.wrapDegrees(incoming.orbitDegrees - orbitDegrees));
			if (angularDelta > 90.0F)
				orbitDegrees = Mth.rotLerp(0.10F, orbitDegrees, incoming.orbitDegrees);
			damagePathWidth = Mth.lerp(0.35F, damagePathWidth, incoming.damagePathWidth);
			visibleFunnelWidth = Mth.lerp(0.35F, visibleFunnelWidth, incoming.visibleFunnelWidth);
			coreRadius = Mth.lerp(0.35F, coreRadius, incoming.coreRadius);
			radiusOfMaxWind = Mth.lerp(0.35F, radiusOfMaxWind, incoming.radiusOfMaxWind);
			touchedDown = touchedDown || incoming.touchedDown;
			absorbed = absorbed || incoming.absorbed;
		}

		/**
		 * Per-tick damage budget for this satellite, reset whenever the game tick changes; the
		 * caller supplies the cap.
		 */
		public boolean tryConsumeDamage(long gameTime, int cap) {
			if (damageTick != gameTime) {
				damageTick = gameTime;
				damageCount = 0;
			}

			if (damageCount >= cap)
				return false;

			damageCount++;
			return true;
		}

		public boolean isExpired(long gameTime) {
			return gameTime >= expireTick;
		}

		public long id() {
			return id;
		}

		public float orbitDegrees() {
			return orbitDegrees;
		}

		public float orbitRadius() {
			return orbitRadius;
		}

		/**
		 * Visible width over damage width, with the damage width floored at 1.
		 */
		public float widthMultiplier() {
			return visibleFunnelWidth / Math.max(1.0F, damagePathWidth);
		}

		public float windFraction() {
			return windFraction;
		}

		public float damagePathWidth() {
			return damagePathWidth;
		}

		public float visibleFunnelWidth() {
			return visibleFunnelWidth;
		}

		public float coreRadius() {
			return coreRadius;
		}

		public float radiusOfMaxWind() {
			return radiusOfMaxWind;
		}

		public boolean touchedDown() {
			return touchedDown;
		}

		public boolean absorbed() {
			return absorbed;
		}

		public void absorb() {
			absorbed = true;
		}

		public long spawnTick() {
			return spawnTick;
		}

		public long expireTick() {
			return expireTick;
		}

		public Vec3 motion() {
			return new Vec3(motionX, motionY, motionZ);
		}

		/**
		 * Uses the given height rather than the stored y. If the stored horizontal position is not
		 * finite, it falls back to the orbit point around the parent, or to the origin when there
		 * is no parent.
		 */
		public Vec3 center(Vec3 parent, double fallbackY) {
			if (Double.isFinite(x) && Double.isFinite(z))
				return new Vec3(x, fallbackY, z);
			if (parent == null)
				return new Vec3(0.0D, fallbackY, 0.0D);
			double angle = Math.toRadians(orbitDegrees);
			return new Vec3(parent.x + Math.cos(angle) * orbitRadius, fallbackY,
					parent.z + Math.sin(angle) * orbitRadius);
		}

		private CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putLong("Id", id);
			tag.putDouble("X", x);
			tag.putDouble("Y", y);
			tag.putDouble("Z", z);
			tag.putDouble("MotionX", motionX);
			tag.putDouble("MotionY", motionY);
			tag.putDouble("MotionZ", motionZ);
			tag.putFloat("OrbitDegrees", orbitDegrees);
			tag.putFloat("OrbitSpeedDegrees", orbitSpeedDegrees);
			tag.putFloat("OrbitRadius", orbitRadius);
			tag.putFloat("DamagePathWidth", damagePathWidth);
			tag.putFloat("VisibleFunnelWidth", visibleFunnelWidth);
			tag.putFloat("CoreRadius", coreRadius);
			tag.putFloat("RadiusOfMaxWind", radiusOfMaxWind);
			tag.putFloat("WindFraction", windFraction);
			tag.putBoolean("TouchedDown", touchedDown);
			tag.putBoolean("Absorbed", absorbed);
			tag.putLong("SpawnTick", spawnTick);
			tag.putLong("ExpireTick", expireTick);
			return tag;
		}

		/**
		 * Missing coordinates load as NaN so the next steer or sync snaps the satellite onto its
		 * orbit. Missing widths are derived from the orbit radius, and a missing touched-down flag
		 * defaults to true.
		 */
		private static TornadoCirculationState load(CompoundTag tag) {
			float damageWidth = tag.contains("DamagePathWidth") ? tag.getFloat("DamagePathWidth")
					: Math.max(12.0F, tag.getFloat("OrbitRadius") * 0.55F);
			float visibleWidth = tag.contains("VisibleFunnelWidth") ? tag.getFloat("VisibleFunnelWidth")
					: Math.max(5.0F, damageWidth * Math.max(0.25F, tag.getFloat("WidthMultiplier")));
			TornadoCirculationState state = new TornadoCirculationState(tag.getLong("Id"),
					tag.contains("X") ? tag.getDouble("X") : Double.NaN,
					tag.contains("Y") ? tag.getDouble("Y") : Double.NaN,
					tag.contains("Z") ? tag.getDouble("Z") : Double.NaN, tag.getDouble("MotionX"),
					tag.getDouble("MotionY"), tag.getDouble("MotionZ"), tag.getFloat("OrbitDegrees"),
					tag.getFloat("OrbitSpeedDegrees"), tag.getFloat("OrbitRadius"), damageWidth, visibleWidth,
					tag.getFloat("WindFraction"), tag.contains("TouchedDown") ? tag.getBoolean("TouchedDown") : true,
					tag.getLong("SpawnTick"), tag.getLong("ExpireTick"));
			state.coreRadius = tag.contains("CoreRadius") ? tag.getFloat("CoreRadius")
					: Math.max(2.0F, damageWidth * 0.16F);
			state.radiusOfMaxWind = tag.contains("RadiusOfMaxWind") ? tag.getFloat("RadiusOfMaxWind")
					: Math.max(3.0F, damageWidth * 0.28F);
			state.absorbed = tag.getBoolean("Absorbed");
			return state;
		}

		private static float wrapOrbit(float value) {
			while (value >= 360.0F)
				value -= 360.0F;
			while (value < 0.0F)
				value += 360.0F;
			return value;
		}
	}
}
