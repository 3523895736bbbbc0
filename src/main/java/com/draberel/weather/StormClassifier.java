/*
 * Sorts weather2 storms into a StormSubtype, a risk tier and a display label, for both cloud
 * storms and particle storms. Each method walks an ordered chain of checks and returns at the
 * first match, so the order of the if-blocks decides precedence. Config toggles gate only the
 * subtypes, not the risk ratings.
 */
package com.draberel.weather;

import com.draberel.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;

public final class StormClassifier {
	private StormClassifier() {
	}

	/**
	 * Hurricane helpers come out as thunderstorms first, but squall-line helpers are tested only
	 * after the tornado check, so a squall-line helper that forms a tornado is still TORNADO. A
	 * null state skips the floater and supercell branches.
	 */
	public static StormSubtype classify(StormObject storm, DynamicStormState state) {
		if (storm == null) {
			return StormSubtype.NONE;
		}
		if (AddonWeatherEventService.isHurricaneHelperStorm(storm)) {
			return StormSubtype.THUNDERSTORM;
		}
		// When a toggle is off, the check falls through, so a disabled waterspout can still end up
		// as TORNADO or THUNDERSTORM.
		if (Boolean.TRUE.equals(Config.WATERSPOUTS_ENABLED.get()) && storm.attrib_waterSpout) {
			return StormSubtype.WATERSPOUT;
		}
		if (Boolean.TRUE.equals(Config.HURRICANES_ENABLED.get()) && DynamicStormController.isNativeHurricane(storm)) {
			return StormSubtype.HURRICANE;
		}
		if (Boolean.TRUE.equals(Config.CYCLONES_ENABLED.get()) && DynamicStormController.isNativeCyclone(storm)) {
			return StormSubtype.CYCLONE;
		}
		if (storm.isTornadoFormingOrGreater()) {
			// Either the target or the current morphology counts, so a funnel still morphing
			// toward FLOATER is already labelled one.
			if (Boolean.TRUE.equals(Config.FLOATER_TORNADOES_ENABLED.get())
					&& state != null
					&& (state.targetFunnelMorphology() == FunnelMorphology.FLOATER
							|| state.funnelMorphology() == FunnelMorphology.FLOATER)) {
				return StormSubtype.FLOATER_TORNADO;
			}
			return StormSubtype.TORNADO;
		}
		if (AddonWeatherEventService.isSquallLineHelperStorm(storm)) {
			return StormSubtype.THUNDERSTORM;
		}
		// Needs a structure strength of at least 0.2; e.g. 0.15 falls through to the thunderstorm
		// test.
		if (SupercellStructureService.isEligible(storm) && state != null && state.supercellStructureStrength() >= 0.2F) {
			return StormSubtype.SUPERCELL;
		}
		if (storm.levelCurIntensityStage >= StormObject.STATE_THUNDER || storm.isPrecipitating()) {
			return StormSubtype.THUNDERSTORM;
		}
		return StormSubtype.NONE;
	}

	public static StormSubtype classify(WeatherObjectParticleStorm storm) {
		if (storm.getType() == WeatherObjectParticleStorm.StormType.SNOWSTORM) {
			return StormSubtype.SNOWSTORM;
		}
		if (storm.getType() == WeatherObjectParticleStorm.StormType.SANDSTORM) {
			return StormSubtype.SANDSTORM;
		}
		return StormSubtype.NONE;
	}

	/**
	 * Ratings ignore the config toggles, so waterspouts and hurricanes keep MARGINAL and HIGH even
	 * when classify would not name them. A tornado-forming storm rises from ENHANCED to MODERATE
	 * at STATE_STAGE4 and HIGH at STATE_STAGE5.
	 */
	public static SpcRisk riskFor(StormObject storm) {
		if (storm == null) {
			return SpcRisk.NONE;
		}
		if (AddonWeatherEventService.isHurricaneHelperStorm(storm)) {
			return SpcRisk.SLIGHT;
		}
		if (storm.attrib_waterSpout) {
			return SpcRisk.MARGINAL;
		}
		if (DynamicStormController.isNativeHurricane(storm)) {
			return SpcRisk.HIGH;
		}
		if (DynamicStormController.isNativeTropicalCyclone(storm)) {
			return SpcRisk.MODERATE;
		}
		if (storm.isTornadoFormingOrGreater() && storm.levelCurIntensityStage >= StormObject.STATE_STAGE5) {
			return SpcRisk.HIGH;
		}
		if (storm.isTornadoFormingOrGreater() && storm.levelCurIntensityStage >= StormObject.STATE_STAGE4) {
			return SpcRisk.MODERATE;
		}
		// Any storm reaching STATE_STAGE2 is ENHANCED here, ahead of the squall-line and hail
		// checks.
		if (storm.isTornadoFormingOrGreater() || storm.levelCurIntensityStage >= StormObject.STATE_STAGE2) {
			return SpcRisk.ENHANCED;
		}
		if (AddonWeatherEventService.isSquallLineHelperStorm(storm)) {
			return SpcRisk.MARGINAL;
		}
		if (storm.levelCurIntensityStage >= StormObject.STATE_HAIL || storm.levelCurIntensityStage >= StormObject.STATE_HIGHWIND) {
			return SpcRisk.SLIGHT;
		}
		if (storm.isPrecipitating()) {
			return storm.levelCurIntensityStage >= StormObject.STATE_THUNDER ? SpcRisk.MARGINAL : SpcRisk.TSTM;
		}
		return SpcRisk.NONE;
	}

	/**
	 * Particle storms carry no risk tier whatever their type.
	 */
	public static SpcRisk riskFor(WeatherObjectParticleStorm storm) {
		return SpcRisk.NONE;
	}

	/**
	 * Only anti-cyclonic tornadoes and native tropical cyclones get text that differs from
	 * subtype.label(), so subtype must not be null.
	 */
	public static String labelFor(StormObject storm, StormSubtype subtype) {
		if (subtype == StormSubtype.TORNADO && DynamicStormController.isAntiCyclonicTornado(storm)) {
			return "Anti-Cyclonic Tornado";
		}
		if (subtype == StormSubtype.HURRICANE) {
			return "Hurricane";
		}
		if (subtype == StormSubtype.CYCLONE && DynamicStormController.isNativeTropicalCyclone(storm)) {
			return "Tropical Cyclone";
		}
		return subtype.label();
	}

	/**
	 * Asks the biome at pos whether that exact position is cold enough for snow.
	 */
	public static boolean isColdEnoughForWinter(Level level, BlockPos pos) {
		return ((Biome) level.getBiome(pos).value()).coldEnoughToSnow(pos);
	}
}
