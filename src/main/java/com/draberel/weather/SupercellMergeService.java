/*
 * Merges nearby land supercells in a weather2 world, running only on periodic scan ticks. Each
 * scan snapshots live storms and first handles storms already marked absorbed, either removing
 * them or weakening them further. It then collects eligible supercells and checks every pair,
 * adding up how long each pair stays overlapping. Once a pair's total passes the configured
 * threshold, the two storms orbit a shared center for a configured window, then the stronger
 * absorbs the weaker. The totals live in one static map keyed by dimension and ordered ID pair,
 * and each scan prunes the keys whose storms are no longer candidates.
 */
package com.draberel.weather;

import com.draberel.Config;
import com.draberel.survey.TornadoTrackService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class SupercellMergeService {
    /**
     * Accumulated overlap per storm pair, counted in game ticks but grown by one scan interval per
     * qualifying scan; keyed by dimension so the same IDs in different levels stay separate.
     */
    private static final Map<MergeKey, Integer> OVERLAP_TICKS = new HashMap<>();

    private SupercellMergeService() {
    }

    public static void tick(ServerLevel level) {
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null) {
            return;
        }

        // Floored at 5 so a configured 0 cannot make the modulo below divide by zero; a configured
        // 1 becomes 5.
        int interval = Math.max(5, Config.SUPERCELL_MERGE_SCAN_INTERVAL_TICKS.get());
        if (level.getGameTime() % interval != 0L) {
            return;
        }

        List<StormObject> storms = stormSnapshot(manager);
        // Runs before the enabled check, so storms absorbed earlier keep dissipating even after
        // merging is switched off.
        processAbsorbedStorms(level, manager, storms);

        if (!Config.SUPERCELL_MERGING_ENABLED.get()) {
            return;
        }

        List<StormObject> candidates = new ArrayList<>();
        for (StormObject storm : storms) {
            if (isEligibleSupercell(storm)) {
                candidates.add(storm);
            }
        }

        Set<Long> activeIds = new HashSet<>();
        for (StormObject storm : candidates) {
            activeIds.add(storm.ID);
        }
        // Pruned before pairing so a counter cannot carry over for a storm that died or stopped
        // qualifying and later reappears.
        pruneInactiveOverlapKeys(level, activeIds);

        // j starts after i, so each unordered pair is tried once per scan.
        for (int i = 0; i < candidates.size(); i++) {
            StormObject a = candidates.get(i);
            for (int j = i + 1; j < candidates.size(); j++) {
                // Checked on every inner pass because a tryMergePair with an earlier b may have
                // changed a's state, after which a stops pairing.
                if (DynamicStormController.isAbsorbedOrDecaying(a)) {
                    break;
                }
                StormObject b = candidates.get(j);
                if (DynamicStormController.isAbsorbedOrDecaying(b)) {
                    continue;
                }
                tryMergePair(level, manager, a, b, interval);
            }
        }
    }

    private static List<StormObject> stormSnapshot(WeatherManagerServer manager) {
        List<StormObject> result = new ArrayList<>();
        // Iterates a copy of the manager's list, and the returned list is separate, so removals
        // made later in the scan do not disturb iteration.
        for (WeatherObject weatherObject : new ArrayList<>(manager.getStormObjects())) {
            if (weatherObject instanceof StormObject storm && storm.pos != null && !storm.isDead) {
                result.add(storm);
            }
        }
        return result;
    }

    private static boolean isEligibleSupercell(StormObject storm) {
        if (storm == null || storm.pos == null || storm.isDead || DynamicStormController.isAbsorbedOrDecaying(storm)) {
            return false;
        }
        if (storm.stormType != StormObject.TYPE_LAND || storm.attrib_waterSpout) {
            return false;
        }
        if (DynamicStormController.isNativeCyclone(storm)) {
            return false;
        }
        if (AddonWeatherEventService.isSquallLineHelperStorm(storm)) {
            return false;
        }
        if (AddonWeatherEventService.isHurricaneHelperStorm(storm)) {
            return false;
        }
        // Only storms at or above the configured intensity stage qualify.
        return storm.levelCurIntensityStage >= Config.SUPERCELL_MERGE_MIN_INTENSITY_STAGE.get();
    }

    private static void tryMergePair(ServerLevel level, WeatherManagerServer manager, StormObject a, StormObject b,
                                     int scanInterval) {
        MergeKey key = MergeKey.of(level, a.ID, b.ID);
        double mergeDistance = mergeDistance(a, b);
        double distance = a.pos.distanceTo(b.pos);
        boolean overlapping = distance <= mergeDistance;
        // Deep overlap means within 72 percent of the merge distance, so a merge distance of 100
        // gives 72 blocks.
        boolean deepOverlap = distance <= mergeDistance * 0.72D;
        boolean converging = isConverging(a, b, scanInterval);

        // The counter resets when the pair is apart, or overlaps only shallowly while drifting
        // apart; a deep overlap counts even if the storms separate.
        if (!overlapping || (!deepOverlap && !converging)) {
            OVERLAP_TICKS.remove(key);
            return;
        }

        // With a 20 tick interval and a 100 tick threshold, five consecutive qualifying scans are
        // needed before anything happens.
        int overlapTicks = OVERLAP_TICKS.getOrDefault(key, 0) + scanInterval;
        OVERLAP_TICKS.put(key, overlapTicks);
        if (overlapTicks < Config.SUPERCELL_MERGE_OVERLAP_TICKS.get()) {
            return;
        }

        // Ties favour a, the storm earlier in the candidate list.
        StormObject stronger = strength(a) >= strength(b) ? a : b;
        StormObject weaker = stronger == a ? b : a;
        // With a threshold of 100 and 60 orbit ticks, beginOrbit is called on every qualifying
        // scan until the total reaches 160, and absorption happens on the next one.
        if (Config.MERGE_ORBIT_BEFORE_ABSORB.get()
                && overlapTicks < Config.SUPERCELL_MERGE_OVERLAP_TICKS.get() + Config.MERGE_ORBIT_TICKS.get()) {
            beginOrbit(level, manager, stronger, weaker);
            return;
        }

        absorb(level, manager, stronger, weaker);
        OVERLAP_TICKS.remove(key);
    }

    /**
     * Also reachable from elsewhere in the package, hence the guards against nulls, self-merge and
     * an already dead weaker storm.
     */
    static void absorb(ServerLevel level, WeatherManagerServer manager, StormObject stronger, StormObject weaker) {
        if (stronger == null || weaker == null || stronger == weaker || weaker.isDead) {
            return;
        }

        DynamicStormState strongerState = DynamicStormController.stateFor(stronger);
        DynamicStormState weakerState = DynamicStormController.stateFor(weaker);
        // Floored at 1 mph so the ratio below never divides by zero.
        double strongerWind = Math.max(1.0D, TornadoWindField.maxWindMph(stronger));
        // A 60 mph weaker and a 150 mph stronger give 0.4; a 5 mph weaker gives 0.033, raised to
        // 0.10; a weaker with higher winds is capped at 1.0.
        float inheritedFraction = (float) Mth.clamp(TornadoWindField.maxWindMph(weaker) / strongerWind, 0.10D, 1.0D);
        strongerState.recordSupercellMerge(level.getGameTime(), weakerState.damagePathWidth(), inheritedFraction);
        weakerState.markAbsorbedBySupercell(level.getGameTime(), stronger.ID);
        strongerState.clearMergeOrbit();
        weakerState.clearMergeOrbit();
        blendMotion(stronger, weaker);
        pulseIntensity(stronger);
        weakenAbsorbedStorm(weaker);
        TornadoTrackService.recordStormMerge(level, stronger.ID, weaker.ID);
        manager.syncStormUpdate(stronger);
        // Hard removal still happens after weakenAbsorbedStorm; otherwise the absorbed storm stays
        // and keeps dissipating on later scans.
        if (Config.SUPERCELL_MERGE_HARD_REMOVE_ABSORBED.get()) {
            manager.removeWeatherObjectAndSync(weaker);
        } else {
            manager.syncStormUpdate(weaker);
        }
    }

    private static void beginOrbit(ServerLevel level, WeatherManagerServer manager, StormObject stronger,
                                   StormObject weaker) {
        // The orbit centers on the midpoint, with a radius of half the separation but never below
        // 12 blocks; the two storms get opposite signs for the last argument.
        Vec3 center = stronger.pos.add(weaker.pos).scale(0.5D);
        double radius = Math.max(12.0D, stronger.pos.distanceTo(weaker.pos) * 0.5D);
        DynamicStormController.stateFor(stronger).beginMergeOrbit(level.getGameTime(), weaker.ID, center, radius, 1.0F);
        DynamicStormController.stateFor(weaker).beginMergeOrbit(level.getGameTime(), stronger.ID, center, radius, -1.0F);
        manager.syncStormUpdate(stronger);
        manager.syncStormUpdate(weaker);
    }

    private static void blendMotion(StormObject stronger, StormObject weaker) {
        // When both motions are null nothing is assigned, so stronger.motion stays null.
        if (stronger.motion == null && weaker.motion == null) {
            return;
        }
        Vec3 strongerMotion = stronger.motion == null ? Vec3.ZERO : stronger.motion;
        Vec3 weakerMotion = weaker.motion == null ? Vec3.ZERO : weaker.motion;
        double alpha = Config.SUPERCELL_MERGE_MOTION_ABSORB_FRACTION.get();
        // With alpha 0.25, stronger motion (1,0,0) and weaker motion (0,0,1) give (0.75,0,0.25).
        stronger.motion = strongerMotion.scale(1.0D - alpha).add(weakerMotion.scale(alpha));
    }

    private static void pulseIntensity(StormObject stronger) {
        stronger.hasStormPeaked = false;
        stronger.isGrowing = true;
        float pulse = Config.SUPERCELL_MERGE_INTENSITY_PULSE.get().floatValue();
        stronger.levelCurStagesIntensity += pulse;
        // Intensity 0.8 plus a 0.3 pulse gives 1.1, which becomes 0.1 before stageNext and is then
        // capped at 0.35.
        if (stronger.levelCurStagesIntensity >= 1.0F
                && stronger.levelCurIntensityStage < Math.min(stronger.maxIntensityStage, StormObject.STATE_STAGE5)) {
            stronger.levelCurStagesIntensity = Math.max(0.0F, stronger.levelCurStagesIntensity - 1.0F);
            stronger.stageNext();
            stronger.levelCurStagesIntensity = Math.min(stronger.levelCurStagesIntensity, 0.35F);
        } else {
            // Capped below 1.0 when no promotion is allowed, so the stage limit from the maximum
            // stage and STATE_STAGE5 holds.
            stronger.levelCurStagesIntensity = Math.min(stronger.levelCurStagesIntensity, 0.99F);
        }
    }

    private static void processAbsorbedStorms(ServerLevel level, WeatherManagerServer manager, List<StormObject> storms) {
        for (StormObject storm : storms) {
            DynamicStormState state = DynamicStormController.stateFor(storm);
            if (!state.isAbsorbedOrDecaying()) {
                continue;
            }
            // Hard removal takes precedence, so soft dissipation applies only when it is off.
            if (Config.SUPERCELL_MERGE_HARD_REMOVE_ABSORBED.get()) {
                manager.removeWeatherObjectAndSync(storm);
                continue;
            }
            if (Config.SUPERCELL_MERGE_SOFT_DISSIPATE_ABSORBED.get()) {
                weakenAbsorbedStorm(storm);
                manager.syncStormUpdate(storm);
            }
        }
    }

    private static void weakenAbsorbedStorm(StormObject storm) {
        storm.isGrowing = false;
        storm.hasStormPeaked = true;
        // Starting from 0.2, one call gives -0.12, which drops the storm one stage and resets
        // intensity to 0.62; at STATE_NORMAL intensity floors at zero instead.
        storm.levelCurStagesIntensity -= 0.32F;
        if (storm.levelCurStagesIntensity <= 0.0F) {
            if (storm.levelCurIntensityStage > StormObject.STATE_NORMAL) {
                storm.stagePrev();
                storm.levelCurStagesIntensity = 0.62F;
            } else {
                storm.levelCurStagesIntensity = 0.0F;
            }
        }
        if (storm.motion != null) {
            // Each call keeps 82 percent of the current motion.
            storm.motion = storm.motion.scale(0.82D);
        }
    }

    private static double mergeDistance(StormObject a, StormObject b) {
        double maxDistance = Config.SUPERCELL_MERGE_MAX_DISTANCE_BLOCKS.get();
        // Core radii of 60 and 70 with a multiplier of 1.0 give 130, then the result is clamped
        // between 24 blocks and the configured maximum.
        double coreDistance = (stormCoreRadius(a) + stormCoreRadius(b)) * Config.SUPERCELL_MERGE_DISTANCE_MULTIPLIER.get();
        return Mth.clamp(coreDistance, 24.0D, maxDistance);
    }

    private static double stormCoreRadius(StormObject storm) {
        DynamicStormState state = DynamicStormController.stateFor(storm);
        // Each stage above STATE_THUNDER adds 22 blocks, and lower stages add nothing rather than
        // subtracting.
        double stageBonus = Math.max(0, storm.levelCurIntensityStage - StormObject.STATE_THUNDER) * 22.0D;
        double intensityBonus = storm.levelCurStagesIntensity * 22.0D;
        double vortexBonus = DynamicStormController.isDynamicVortex(storm) ? state.damagePathWidth() * 0.28D : 0.0D;
        return Mth.clamp(44.0D + stageBonus + intensityBonus + vortexBonus, 36.0D,
                Config.SUPERCELL_MERGE_MAX_DISTANCE_BLOCKS.get());
    }

    private static boolean isConverging(StormObject a, StormObject b, int scanInterval) {
        Vec3 aMotion = a.motion == null ? Vec3.ZERO : a.motion;
        Vec3 bMotion = b.motion == null ? Vec3.ZERO : b.motion;
        // Compares squared distances now and one scan interval ahead, assuming straight-line
        // motion; equal distances count as converging, so two motionless storms qualify.
        double current = a.pos.distanceToSqr(b.pos);
        Vec3 aFuture = a.pos.add(aMotion.scale(scanInterval));
        Vec3 bFuture = b.pos.add(bMotion.scale(scanInterval));
        double future = aFuture.distanceToSqr(bFuture);
        return future <= current;
    }

    private static double strength(StormObject storm) {
        DynamicStormState state = DynamicStormController.stateFor(storm);
        double tornadoBonus = storm.isTornadoFormingOrGreater() ? 75.0D : 0.0D;
        double satelliteBonus = state.satelliteTornadoes().isEmpty() ? 0.0D : 35.0D;
        // The stage dominates at 100 points per stage; stage 3 with intensity 0.5 and 150 mph
        // winds scores 374.5 before the path width and tornado bonuses.
        return storm.levelCurIntensityStage * 100.0D
                + storm.levelCurStagesIntensity * 35.0D
                + TornadoWindField.maxWindMph(storm) * 0.38D
                + state.damagePathWidth() * 0.12D
                + tornadoBonus
                + satelliteBonus;
    }

    private static void pruneInactiveOverlapKeys(ServerLevel level, Set<Long> activeIds) {
        String dimension = level.dimension().location().toString();
        // Only keys from this level's dimension are pruned, leaving counters for other dimensions
        // untouched.
        OVERLAP_TICKS.keySet().removeIf(key -> key.dimension().equals(dimension)
                && (!activeIds.contains(key.first()) || !activeIds.contains(key.second())));
    }

    private record MergeKey(String dimension, long first, long second) {
        private static MergeKey of(ServerLevel level, long first, long second) {
            // The IDs are ordered so that (a,b) and (b,a) map to the same counter.
            long low = Math.min(first, second);
            long high = Math.max(first, second);
            return new MergeKey(level.dimension().location().toString(), low, high);
        }
    }
}
