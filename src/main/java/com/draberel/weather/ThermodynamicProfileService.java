/*
 * Builds a storm-environment profile for a location: instability (CAPE in J/kg), a horizontal
 * shear vector and a blended 0–1 mode score. It also answers whether a location is in a hurricane
 * window. compute combines a season sample, averaged biome conditions around the origin and a
 * shear vector taken from nearby live storms and cloud wind. Day number and world seed are mixed
 * so the values stay fixed through a day and repeat for the same seed.
 */
package com.draberel.weather;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class ThermodynamicProfileService {
	private ThermodynamicProfileService() {
	}

	public static ThermodynamicProfile compute(ServerLevel level, BlockPos origin) {
		if (level == null || origin == null) {
			return ThermodynamicProfile.calm();
		}

		SereneSeasonsCompat.SeasonSample season = SereneSeasonsCompat.sample(level, origin);
		Sample biome = sampleBiomeThermodynamics(level, origin);

		Vec3 shear = shearVector(level, origin);
		double shearMetersPerSecond = Mth.clamp(shear.length(), 0.0, 48.0);

		long day = Math.floorDiv(level.getDayTime(), 24000L);
		// The day and seed are mixed and masked to 16 bits, mapped to 0..1, centred and scaled, so
		// the shift is at most ±260 J/kg and is the same for every call on one day.
		double repeatableRoll = (((day * 1103515245L + level.getSeed()) & 0xFFFFL) / 65535.0 - 0.5) * 520.0;
		// Warmth is 0 at an effective temperature of 0.30 and reaches 1 at 1.65; e.g. biome 0.8
		// with no season modifier gives (0.8−0.3)/1.35 ≈ 0.37.
		double warmth = Mth.clamp((biome.temperature + season.temperatureModifier() - 0.30) / 1.35, 0.0, 1.0);
		double moisture = Mth.clamp(biome.moisture + season.moistureLift(), 0.0, 1.0);
		double capeJkg = Mth.clamp(220.0 + 4200.0 * warmth * moisture + biome.waterInfluence * 420.0 + repeatableRoll, 0.0, 5500.0);
		double shearScore = Mth.clamp((shearMetersPerSecond - 5.0) / 34.0, 0.0, 1.0);
		double capeScore = Mth.clamp(capeJkg / 5000.0, 0.0, 1.0);
		// Continuing with moisture 0.62, no water and a zero roll: CAPE ≈ 220 + 4200×0.37×0.62 ≈
		// 1184, capeScore ≈ 0.24; with 20 m/s shear, shearScore = 15/34 ≈ 0.44, so mode ≈ 0.13 +
		// 0.20 ≈ 0.33.
		double mode = Mth.clamp(capeScore * 0.54 + shearScore * 0.46, 0.0, 1.0);

		return new ThermodynamicProfile(capeJkg, shearMetersPerSecond, shear, mode, season.temperatureModifier(), moisture, season.sereneSeasons(), season.label());
	}

	public static boolean hurricaneWindow(ServerLevel level, BlockPos origin) {
		SereneSeasonsCompat.SeasonSample season = SereneSeasonsCompat.sample(level, origin);
		if (season.sereneSeasons()) {
			return season.hurricaneWindow();
		}

		// Without Serene Seasons, the day count is taken in a 96-day cycle and days 52 to 74
		// inclusive form the window.
		long dayTime = level.getDayTime() % 24000L;
		long year = Math.floorDiv(level.getDayTime(), 24000L) % 96L;
		return year >= 52L && year <= 74L && dayTime >= 0L;
	}

	/**
	 * Probes a 5×5 grid at 48-block steps out to ±96 blocks, skipping unloaded positions. Each
	 * probe adds 0.62 or 0.26 moisture by precipitation, 0.20 when raining there or thundering,
	 * and 0.18 over water, so only the averages are clamped.
	 */
	private static Sample sampleBiomeThermodynamics(ServerLevel level, BlockPos origin) {
		double temperature = 0.0;
		double moisture = 0.0;
		double waterInfluence = 0.0;
		int samples = 0;

		for (int dx = -96; dx <= 96; dx += 48) {
			for (int dz = -96; dz <= 96; dz += 48) {
				BlockPos probe = origin.offset(dx, 0, dz);
				if (!level.isLoaded(probe)) {
					continue;
				}
				BlockPos surface = BlockGrabSafety.safeSurface(level, probe, Heightmap.Types.MOTION_BLOCKING);
				if (surface == null) {
					surface = probe;
				}
				Biome biome = level.getBiome(surface).value();
				temperature += biome.getBaseTemperature();
				moisture += biome.hasPrecipitation() ? 0.62 : 0.26;
				if (level.isRainingAt(surface) || level.isThundering()) {
					moisture += 0.20;
				}
				BlockState below = level.getBlockState(surface.below());
				if (below.getFluidState().is(FluidTags.WATER) || DynamicStormController.isOverWaterOrOcean(level, surface.getX(), surface.getZ())) {
					waterInfluence += 1.0;
					moisture += 0.18;
				}
				samples++;
			}
		}

		// With no loaded probe, fixed mild defaults are returned instead.
		if (samples == 0) {
			return new Sample(0.50, 0.35, 0.0);
		}

		return new Sample(temperature / samples, Mth.clamp(moisture / samples, 0.0, 1.0), Mth.clamp(waterInfluence / samples, 0.0, 1.0));
	}

	/**
	 * Magnitude is a seeded daily base of 6–16, plus cloud wind ×18, plus the mean |sin| of nearby
	 * storm angles ×8, plus the mean storm drift ×260, capped at 48. Direction is a seeded daily
	 * heading pulled 65/35 toward the drift of live storms within 2200 blocks.
	 */
	private static Vec3 shearVector(ServerLevel level, BlockPos origin) {
		WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
		double sampledCloudWind = 0.0;
		double angleSpread = 0.0;
		Vec3 directionalShear = Vec3.ZERO;
		int stormCount = 0;

		if (manager != null) {
			sampledCloudWind = manager.getWindManager().getWindSpeedForClouds() * 18.0;
			Vec3 motionAverage = Vec3.ZERO;
			for (WeatherObject weatherObject : manager.getStormObjects()) {
				if (!(weatherObject instanceof StormObject storm) || storm.pos == null || storm.isDead) {
					continue;
				}
				if (storm.pos.distanceTo(Vec3.atCenterOf(origin)) < 2200.0) {
					Vec3 motion = storm.motion == null ? Vec3.ZERO : storm.motion;
					motionAverage = motionAverage.add(new Vec3(motion.x, 0.0, motion.z));
					double angle = storm.getAdjustedAngle();
					angleSpread += Math.abs(Math.sin(Math.toRadians(angle)));
					stormCount++;
				}
			}
			if (stormCount > 0) {
				motionAverage = motionAverage.scale(1.0 / stormCount);
				directionalShear = motionAverage.scale(260.0);
				angleSpread = (angleSpread / stormCount) * 8.0;
			}
		}

		long day = Math.floorDiv(level.getDayTime(), 24000L);
		double phase = (((day * 37L + level.getSeed()) & 0xFFFFL) / 65535.0) * Math.PI * 2.0;
		double baseShear = 6.0 + Math.abs(Math.sin(phase * 0.7)) * 10.0;
		double shearMagnitude = Mth.clamp(baseShear + sampledCloudWind + angleSpread + directionalShear.length(), 0.0, 48.0);
		Vec3 syntheticVector = new Vec3(Math.cos(phase), 0.0, Math.sin(phase));
		// The small threshold keeps a zero drift vector from being normalized.
		if (directionalShear.horizontalDistanceSqr() > 0.00001) {
			syntheticVector = directionalShear.normalize().scale(0.65).add(syntheticVector.scale(0.35)).normalize();
		}
		return syntheticVector.scale(shearMagnitude);
	}

	private record Sample(double temperature, double moisture, double waterInfluence) {
	}
}
