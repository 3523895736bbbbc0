/*
 * Keeps one outlook per dimension and rebuilds it from ThermodynamicProfileService when the
 * in-game day changes or 200 game ticks pass since the last rebuild. tick rebuilds at the world
 * spawn, while current rebuilds lazily at the caller's origin, so the cached outlook reflects
 * whichever position triggered the latest rebuild. The boolean helpers all read through current.
 * compute turns CAPE, deep-layer shear and the storm mode index into a risk tier, probabilities
 * and spawn multipliers.
 */
package com.draberel.weather;

import com.draberel.Config;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

public final class DailySpcOutlookService {
    /**
     * Both maps are keyed by dimension and always written together; this class never removes
     * entries.
     */
    private static final Map<ResourceKey<Level>, DailySpcOutlook> OUTLOOKS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_REFRESH_TICKS = new HashMap<>();
    private static final long ATMOSPHERIC_REFRESH_INTERVAL_TICKS = 200L;

    private DailySpcOutlookService() {
    }

    public static void tick(ServerLevel level) {
        if (level == null || !Config.DAILY_SPC_OUTLOOK_ENABLED.get()) {
            return;
        }
        // Days are 24000 ticks long; floorDiv keeps the split correct for negative times, and a
        // day time of 30000 is day 1.
        long day = Math.floorDiv(level.getDayTime(), 24000L);
        DailySpcOutlook existing = OUTLOOKS.get(level.dimension());
        long gameTime = level.getGameTime();
        long lastRefresh = LAST_REFRESH_TICKS.getOrDefault(level.dimension(), Long.MIN_VALUE);
        if (existing == null || existing.day() != day || gameTime - lastRefresh >= ATMOSPHERIC_REFRESH_INTERVAL_TICKS) {
            OUTLOOKS.put(level.dimension(), compute(level, level.getSharedSpawnPos(), day));
            LAST_REFRESH_TICKS.put(level.dimension(), gameTime);
        }
    }

    /**
     * A null level yields a neutral day-0 outlook that is not cached; a null origin falls back to
     * the world spawn.
     */
    public static DailySpcOutlook current(ServerLevel level, BlockPos origin) {
        if (level == null) {
            return DailySpcOutlook.neutral(0L);
        }
        long day = Math.floorDiv(level.getDayTime(), 24000L);
        long gameTime = level.getGameTime();
        DailySpcOutlook outlook = OUTLOOKS.get(level.dimension());
        long lastRefresh = LAST_REFRESH_TICKS.getOrDefault(level.dimension(), Long.MIN_VALUE);
        if (outlook == null || outlook.day() != day || gameTime - lastRefresh >= ATMOSPHERIC_REFRESH_INTERVAL_TICKS) {
            outlook = compute(level, origin == null ? level.getSharedSpawnPos() : origin, day);
            OUTLOOKS.put(level.dimension(), outlook);
            LAST_REFRESH_TICKS.put(level.dimension(), gameTime);
        }
        return outlook;
    }

    public static boolean allowsSquallLines(ServerLevel level, BlockPos origin) {
        return current(level, origin).allowsQlcs();
    }

    public static boolean allowsLandspouts(ServerLevel level, BlockPos origin) {
        return current(level, origin).allowsLandspouts();
    }

    public static boolean favorsDustDevils(ServerLevel level, BlockPos origin) {
        return current(level, origin).favorsDustDevils();
    }

    /**
     * Needs the hurricane window at this origin and a positive multiplier on the cached outlook,
     * which may have been computed at another origin.
     */
    public static boolean hurricaneWindow(ServerLevel level, BlockPos origin) {
        DailySpcOutlook outlook = current(level, origin);
        return ThermodynamicProfileService.hurricaneWindow(level, origin) && outlook.hurricaneSpawnMultiplier() > 0.0D;
    }

    private static DailySpcOutlook compute(ServerLevel level, BlockPos origin, long day) {
        ThermodynamicProfile profile = ThermodynamicProfileService.compute(level, origin);
        double cape = profile.capeJkg();
        double shear = profile.deepLayerShearMps();
        double mode = profile.stormModeIndex();
        SpcRisk risk;
        // Tiers are tried from highest down and each needs all its thresholds; SLIGHT ignores
        // mode. CAPE 3500, shear 25 and mode 0.55 fail MODERATE on mode and land on ENHANCED.
        if (cape >= 4200.0D && shear >= 30.0D && mode >= 0.78D) {
            risk = SpcRisk.HIGH;
        } else if (cape >= 3000.0D && shear >= 23.0D && mode >= 0.62D) {
            risk = SpcRisk.MODERATE;
        } else if (cape >= 1800.0D && shear >= 16.0D && mode >= 0.46D) {
            risk = SpcRisk.ENHANCED;
        } else if (cape >= 900.0D && shear >= 10.0D) {
            risk = SpcRisk.SLIGHT;
        } else {
            risk = SpcRisk.MARGINAL;
        }

        // CAPE saturates at 4500 and shear at 32, so stronger profiles no longer raise the derived
        // values.
        double capeNorm = Mth.clamp(cape / 4500.0D, 0.0D, 1.0D);
        double shearNorm = Mth.clamp(shear / 32.0D, 0.0D, 1.0D);
        double moistureNorm = Mth.clamp(profile.moisture(), 0.0D, 1.0D);
        double outbreak = Mth.clamp(capeNorm * 0.42D + shearNorm * 0.38D + mode * 0.20D, 0.0D, 1.0D);
        // Even a saturated profile (both norms and mode 1) gives 0.006 + 0.13 + 0.27 + 0.10 =
        // 0.506, just under the 0.55 cap.
        double tornadoProb = Mth.clamp(0.006D + capeNorm * 0.13D + shearNorm * 0.27D + mode * 0.10D, 0.0D, 0.55D);
        double windProb = Mth.clamp(0.025D + shearNorm * 0.48D + capeNorm * 0.16D, 0.0D, 0.75D);
        double hailProb = Mth.clamp(0.015D + capeNorm * 0.34D + shearNorm * 0.16D, 0.0D, 0.70D);
        double supercellMultiplier = Mth.clamp(0.40D + capeNorm * 1.25D + shearNorm * 1.15D + mode * 0.55D, 0.35D, 4.0D);
        // Squall lines get zero weight unless shear reaches 0.48 * 32 = 15.36.
        double qlcsMultiplier = shearNorm >= 0.48D ? Mth.clamp(0.35D + shearNorm * 1.35D + moistureNorm * 0.42D, 0.0D, 2.6D) : 0.0D;
        double hurricaneMultiplier = ThermodynamicProfileService.hurricaneWindow(level, origin)
                ? Mth.clamp((moistureNorm + profile.temperatureModifier() + 0.25D) * 0.80D, 0.0D, 1.5D)
                : 0.0D;
        double dustMultiplier = Mth.clamp((1.0D - moistureNorm) * 0.85D + capeNorm * 0.35D, 0.0D, 1.35D);
        // Strong shear and organised mode lower the rotation threshold; shear 32 and mode 1 give
        // 0.52, which the clamp raises to 0.54.
        double rotationThreshold = Mth.clamp(0.96D - shearNorm * 0.34D - mode * 0.10D, 0.54D, 0.96D);
        return new DailySpcOutlook(day, risk, profile, tornadoProb, windProb, hailProb, supercellMultiplier, qlcsMultiplier, hurricaneMultiplier, dustMultiplier, rotationThreshold);
    }

}
