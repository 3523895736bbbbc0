/*
 * Turns tornado wind samples into block and entity effects. evaluatePickup ranks a block's
 * response from NONE up to PROJECTILE from its wind resistance, vertical wind, distance to the
 * core and storm stage. applyImpact first lets the structure crusher act, then checks that
 * decision against energy and hardness before destroying the block. adjustEntityMotion adds a
 * capped wind push to entity velocity. Shared helpers give mass, energy and hardness limits.
 */
package com.draberel.weather;

import com.draberel.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.storm.StormObject;

public final class TornadoDamageModel {
	private static final double WEAK_WIND_DRAG_MPH = 50.0;
	private static final double STRUCTURAL_LIFT_MPH = 95.0;
	private static final double VIOLENT_PROJECTILE_MPH = 166.0;

	private TornadoDamageModel() {
	}

	/**
	 * The first matching rule wins. An invalid, unloaded or uneditable sample gives NONE,
	 * protected terrain gives SCUFF, then comes the OPEN test, and with resistance disabled
	 * everything lofts. After that, fragile blocks PEEL, a large shortfall gives SCUFF or NONE,
	 * then PROJECTILE, LOFT and DRAG are tried, and a shortfall under 12 mph ends as SCUFF.
	 */
	public static PickupDecision evaluatePickup(StormObject storm, Level level, BlockGrabSafety.BlockSample sample, TornadoWindField.WindSample wind) {
		if (storm == null || level == null || sample == null || wind == null || !sample.valid() || !sample.loaded()) {
			return PickupDecision.none();
		}
		if (!BlockGrabSafety.canEdit(sample)) {
			return PickupDecision.none();
		}

		BlockState state = sample.state();
		// Taking the larger of speedMph and strongestLocalMph lets a strong local gust decide the
		// outcome.
		double windMph = Math.max(wind.speedMph(), wind.strongestLocalMph());
		double resistanceMph = BlockGrabSafety.resistanceMph(sample);
		if (Config.DAMAGE_NEVER_PICKUP_SOIL.get() && BlockGrabSafety.isNeverPickupTerrain(sample)) {
			return new PickupDecision(PickupAction.SCUFF, windMph, resistanceMph, windMph - resistanceMph, 0.0, 0.0, 0.0, 0.0);
		}
		if (Config.DAMAGE_OPEN_DOORS.get() && state.hasProperty(BlockStateProperties.OPEN)
			&& windMph >= Math.max(50.0, resistanceMph - 25.0)) {
			return new PickupDecision(PickupAction.OPEN, windMph, resistanceMph, windMph - resistanceMph, 0.0, 0.0, 0.0, 0.0);
		}
		if (!Config.DAMAGE_WIND_RESISTANCE.get()) {
			return new PickupDecision(PickupAction.LOFT, windMph, 0.0, windMph, 1.0, 1.0, Math.max(1.5, sample.destroySpeed() + 0.1), impactEnergy(windMph, sample));
		}

		double excessMph = windMph - resistanceMph;
		double upwardFactor = Mth.clamp((wind.mphVector().y - 12.0) / 90.0, 0.0, 1.4);
		// This is 1 at the core, falls linearly to 0 at 1.75 base radii, and is 0 when the radius
		// is not positive.
		double coreFactor = wind.baseRadius() <= 0.0 ? 0.0 : Mth.clamp(1.0 - wind.distanceFromCore() / (wind.baseRadius() * 1.75), 0.0, 1.0);
		double stageFactor = Mth.clamp((storm.levelCurIntensityStage - StormObject.STATE_FORMING) / 5.0, 0.0, 1.0);
		// Reaches 1 at 52 mph of excess and is 0 at 30 mph short; e.g. zero excess gives 30/82 ≈
		// 0.37.
		double windMasteryFactor = Mth.clamp((excessMph + 30.0) / 82.0, 0.0, 1.9);
		double multiVortexBoost = wind.strongestLocalMph() > TornadoWindField.maxWindMph(storm) * 0.82 ? Config.MULTIVORTEX_DAMAGE_MULTIPLIER.get() : 1.0;
		double hardnessLimit = hardnessLimit(sample, windMph, windMasteryFactor, upwardFactor, coreFactor, stageFactor, multiVortexBoost);
		double energy = impactEnergy(windMph, sample);

		if (isFragileOrLoose(state, sample.destroySpeed()) && windMph >= Math.max(45.0, resistanceMph - 18.0)) {
			return new PickupDecision(PickupAction.PEEL, windMph, resistanceMph, excessMph, windMasteryFactor, upwardFactor, hardnessLimit, energy);
		}
		if (excessMph < -12.0) {
			return new PickupDecision(windMph >= WEAK_WIND_DRAG_MPH ? PickupAction.SCUFF : PickupAction.NONE, windMph, resistanceMph, excessMph, windMasteryFactor, upwardFactor, hardnessLimit, energy);
		}
		// Example: resistance 80 and wind 110 give excess 30, below the 166 bar, so the next test
		// returns LOFT; at wind 90 the excess is 10 and wind is under 95, so the result is DRAG.
		if (windMph >= Math.max(VIOLENT_PROJECTILE_MPH, resistanceMph + 62.0)) {
			return new PickupDecision(PickupAction.PROJECTILE, windMph, resistanceMph, excessMph, windMasteryFactor, upwardFactor, hardnessLimit, energy);
		}
		if (windMph >= STRUCTURAL_LIFT_MPH && (excessMph >= 18.0 || upwardFactor >= 0.35)) {
			return new PickupDecision(PickupAction.LOFT, windMph, resistanceMph, excessMph, windMasteryFactor, upwardFactor, hardnessLimit, energy);
		}
		if (excessMph >= 0.0) {
			return new PickupDecision(PickupAction.DRAG, windMph, resistanceMph, excessMph, windMasteryFactor, upwardFactor, hardnessLimit, energy);
		}
		return new PickupDecision(PickupAction.SCUFF, windMph, resistanceMph, excessMph, windMasteryFactor, upwardFactor, hardnessLimit, energy);
	}

	/**
	 * Class scale is 1.75 for projectiles, 0.68 for players and 1.08 otherwise. Vertical push
	 * starts above 72 mph for projectiles or 92 mph otherwise and is full 105 mph later. The push
	 * length is capped, e.g. a player at 210 mph gets 0.16 + 0.08 + 0.10 = 0.34.
	 */
	public static Vec3 adjustEntityMotion(StormObject storm, TornadoWindField.WindSample wind, Vec3 current, boolean player, boolean projectile, float falloffs) {
		Vec3 original = current == null ? Vec3.ZERO : current;
		if (storm == null || wind == null || wind.speedMph() <= 1.0) {
			return original;
		}

		double windMph = Math.max(wind.speedMph(), wind.strongestLocalMph());
		double multiplier = Config.WINDFIELD_ENTITY_PUSH_SCALE.get();
		double mrfScale = Mth.clamp(TornadoWindField.maxWindMph(storm) / 135.0, 0.7, 2.45);
		double classScale = projectile ? 1.75 : player ? 0.68 : 1.08;
		double falloffScale = Mth.clamp(0.8 + falloffs * 0.35, 0.65, 1.45);
		Vec3 mph = wind.mphVector();
		// With mrfScale held to 0.7–2.45, this storm factor spans about 0.95 to 1.39.
		Vec3 horizontal = new Vec3(mph.x, 0.0, mph.z).scale(multiplier * classScale * falloffScale * Mth.clamp(0.78 + mrfScale * 0.25, 0.8, 1.45));
		double verticalGate = Mth.clamp((windMph - (projectile ? 72.0 : 92.0)) / 105.0, 0.0, 1.0);
		double vertical = mph.y * multiplier * classScale * verticalGate;
		if (projectile && windMph < Config.DAMAGE_WOOD_PICKUP_MPH.get()) {
			vertical = Math.min(vertical, 0.018);
		}
		Vec3 push = horizontal.add(0.0, vertical, 0.0);
		double maxPush = projectile ? 0.34 : player ? 0.16 : 0.24;
		if (windMph >= 136.0) {
			maxPush += projectile ? 0.16 : 0.08;
		}
		if (windMph >= 200.0) {
			maxPush += projectile ? 0.20 : 0.10;
		}
		if (push.lengthSqr() > maxPush * maxPush) {
			push = push.normalize().scale(maxPush);
		}
		Vec3 adjusted = original.add(push);
		// In wind above the wood pickup threshold, projectiles that are sinking or barely rising
		// get a small lift, capped at 0.22.
		if (projectile && windMph >= Config.DAMAGE_WOOD_PICKUP_MPH.get() && adjusted.y < 0.02) {
			adjusted = new Vec3(adjusted.x, Math.min(0.22, adjusted.y + 0.035 + verticalGate * 0.06), adjusted.z);
		}
		return adjusted;
	}

	/**
	 * Any block destroyed by crushing counts as success. Otherwise the block needs impact energy
	 * of at least 0.85 if fragile or 1.85 if not, a pickup action or SCUFF, and destroySpeed
	 * within the hardness limit. That limit is scaled by 1.15 when violent or 0.85 otherwise, with
	 * a floor of 0.55.
	 */
	public static boolean applyImpact(ServerLevel level, StormObject storm, BlockPos pos, BlockGrabSafety.BlockSample sample, TornadoWindField.WindSample wind) {
		if (level == null || storm == null || pos == null || sample == null || wind == null) {
			return false;
		}
		double windMph = Math.max(wind.speedMph(), wind.strongestLocalMph());
		if (!BlockGrabSafety.canImpactDamageByWind(sample, windMph)) {
			return false;
		}

		double impactEnergy = impactEnergy(windMph, sample);
		boolean violent = windMph >= VIOLENT_PROJECTILE_MPH || storm.levelCurIntensityStage >= StormObject.STATE_STAGE4;
		Vec3 velocity = wind.mphVector().scale(0.012);
		StructureCrusher.CrushResult crushResult = StructureCrusher.crush(level, pos, velocity, massFactor(sample), violent);
		if (crushResult.destroyedBlocks() > 0) {
			return true;
		}
		double requiredImpact = isFragileOrLoose(sample.state(), sample.destroySpeed()) ? 0.85 : 1.85;
		if (impactEnergy < requiredImpact) {
			return false;
		}
		PickupDecision decision = evaluatePickup(storm, level, sample, wind);
		if (!decision.allowsWeather2Pickup() && decision.action() != PickupAction.SCUFF) {
			return false;
		}
		if (sample.destroySpeed() > Math.max(0.55, decision.hardnessLimit() * (violent ? 1.15 : 0.85))) {
			return false;
		}
		return BlockGrabSafety.safeDestroyBlock(level, pos, false);
	}

	/**
	 * stageBoost runs from 0.78 to 1.5; e.g. conditioning 1 at the top stage with no boost gives
	 * 0.42 + 4.7×1.5 ≈ 7.47. At 166 mph or more the limit is at least 3.2 plus one per 34 mph
	 * beyond, and fragile blocks get at least 0.80.
	 */
	private static double hardnessLimit(BlockGrabSafety.BlockSample sample, double windMph, double windMastery, double upward, double coreProximity, double stageFactor, double multiVortexBoost) {
		double stageBoost = 0.78 + stageFactor * 0.72;
		double conditioning = Math.max(windMastery, 0.72 * upward + 0.42 * coreProximity);
		double base = 0.42 + Math.pow(conditioning, 1.12) * 4.7 * stageBoost * multiVortexBoost;
		if (windMph >= VIOLENT_PROJECTILE_MPH) {
			base = Math.max(base, 3.2 + (windMph - VIOLENT_PROJECTILE_MPH) / 34.0);
		}
		if (isFragileOrLoose(sample.state(), sample.destroySpeed())) {
			base = Math.max(base, 0.80);
		}
		return Mth.clamp(base, 0.0, 18.0);
	}

	/**
	 * Energy uses 65 mph as the unit speed. Example: a BASE_STONE_OVERWORLD block with
	 * destroySpeed 1.5 has mass ≈ 0.32 + 1.00 + 0.8 = 2.12, so at 130 mph the energy is
	 * 0.5×2.12×2² ≈ 4.25.
	 */
	private static double impactEnergy(double windMph, BlockGrabSafety.BlockSample sample) {
		double speedFactor = Math.max(0.0, windMph) / 65.0;
		return 0.5 * massFactor(sample) * speedFactor * speedFactor;
	}

	private static double massFactor(BlockGrabSafety.BlockSample sample) {
		if (sample == null || sample.state() == null) {
			return 0.40;
		}
		// The floor keeps the square root defined and the mass positive for zero or negative
		// destroySpeed.
		float destroy = Math.max(0.05F, sample.destroySpeed());
		BlockState state = sample.state();
		double mass = 0.32 + Math.sqrt(destroy) * 0.82;
		if (state.is(BlockTags.LOGS) || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.STONE_BRICKS)) {
			mass += 0.8;
		}
		if (state.is(Blocks.IRON_BLOCK) || state.is(Blocks.COPPER_BLOCK) || state.is(Blocks.GOLD_BLOCK) || state.is(Blocks.DIAMOND_BLOCK)) {
			mass += 1.4;
		}
		return Mth.clamp(mass, 0.25, 6.0);
	}

	/**
	 * Besides tags and a low destroySpeed, name substrings catch glass, panes, carpet, wool,
	 * torches and lanterns in any namespace.
	 */
	private static boolean isFragileOrLoose(BlockState state, float destroySpeed) {
		String path = blockPath(state);
		return destroySpeed <= 0.65F || state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.CROPS)
			|| state.is(BlockTags.REPLACEABLE_BY_TREES) || path.contains("glass") || path.contains("pane") || path.contains("carpet")
			|| path.contains("wool") || path.contains("torch") || path.contains("lantern");
	}

	private static String blockPath(BlockState state) {
		if (state == null) {
			return "";
		}
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		return id == null ? "" : id.getPath();
	}

	public enum PickupAction {
		NONE,
		OPEN,
		SCUFF,
		PEEL,
		DRAG,
		LOFT,
		PROJECTILE
	}

	/**
	 * materialGrip and liftGrip carry evaluatePickup's wind mastery and upward factors.
	 */
	public record PickupDecision(PickupAction action, double localWindMph, double resistanceMph, double excessMph, double materialGrip, double liftGrip, double hardnessLimit, double impactEnergy) {
		/**
		 * Maximal resistance and zero wind mark a decision made before any wind comparison.
		 */
		private static PickupDecision none() {
			return new PickupDecision(PickupAction.NONE, 0.0, Double.MAX_VALUE, 0.0, 0.0, 0.0, 0.0, 0.0);
		}

		/**
		 * NONE, OPEN and SCUFF leave the block in place; only the other four actions permit a
		 * pickup.
		 */
		public boolean allowsWeather2Pickup() {
			return action == PickupAction.PEEL || action == PickupAction.DRAG || action == PickupAction.LOFT || action == PickupAction.PROJECTILE;
		}
	}
}
