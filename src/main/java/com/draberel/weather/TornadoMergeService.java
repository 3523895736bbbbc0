/*
 * Merges converging dynamic tornado vortices on a fixed scan cadence. Each tick call first folds
 * the storm's own satellite circulations into it, then pairs it with each eligible storm of higher
 * id. A pair must stay within a merge distance and keep converging for a configured number of
 * accumulated scan ticks, counted in a static map keyed by the unordered id pair. If orbiting is
 * enabled, both storms then circle a shared midpoint for a further span before the weaker one is
 * absorbed into the stronger. With hard removal on, absorbed storms are only queued, and
 * flushPendingRemovals removes them later for the matching level.
 */
package com.draberel.weather;

import com.draberel.Config;
import com.draberel.survey.TornadoTrackService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class TornadoMergeService {
    /**
     * Accumulated in-range scan ticks per pair key from overlapKey, for both satellite and storm
     * pairs. An entry is removed as soon as the pair separates, stops converging, or finishes a
     * storm merge, so the count measures continuous overlap.
     */
    private static final Map<Long, Integer> OVERLAP_TICKS = new HashMap<>();
    /**
     * Storm id to the manager and storm awaiting removal, kept in insertion order. Both tick
     * methods also treat presence here as "already absorbed" and skip that storm.
     */
    private static final Map<Long, PendingRemoval> PENDING_REMOVALS = new LinkedHashMap<>();

    private TornadoMergeService() {
    }

    public static void tick(ServerLevel level, StormObject storm, DynamicStormState state) {
        if (!Config.MERGING_ENABLED.get()
            || !Config.MERGE_ABSORB_WEAKER.get()
            || storm == null
            || storm.pos == null
            || storm.isDead
            || state.isAbsorbedOrDecaying()
            || isRemovalQueued(storm.ID)
            || !DynamicStormController.isDynamicVortex(storm)) {
            return;
        }

        // The interval is floored at 5. With a configured value of 2, scans run only on game times
        // divisible by 5, and each scan adds 5 to the overlap counts, so those counts track
        // elapsed game ticks.
        int scanInterval = Math.max(5, Config.MERGE_SCAN_INTERVAL_TICKS.get());
        if (level.getGameTime() % scanInterval != 0) {
            return;
        }

        mergeSatellitesIntoParent(level, storm, state, scanInterval);

        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null) {
            return;
        }

        // Iterates a copy of the storm list, so the loop works over a fixed set of storms.
        List<WeatherObject> snapshot = new ArrayList<>(manager.getStormObjects());
        for (WeatherObject object : snapshot) {
            // A storm absorbed earlier in this loop takes no further part.
            if (state.isAbsorbedOrDecaying()) {
                break;
            }
            // Each pair is handled once, by the storm with the lower id.
            if (!(object instanceof StormObject other)
                || other == storm
                || other.pos == null
                || other.isDead
                || DynamicStormController.isAbsorbedOrDecaying(other)
                || isRemovalQueued(other.ID)
                || !DynamicStormController.isDynamicVortex(other)
                || storm.ID >= other.ID) {
                continue;
            }

            tryMergeStormPair(level, manager, storm, other, scanInterval);
        }
    }

    private static void mergeSatellitesIntoParent(ServerLevel level, StormObject storm, DynamicStormState state, int scanInterval) {
        // Parent radius is floored at 8 blocks even for very weak wind.
        double parentRadius = Math.max(8.0, DynamicStormController.baseRadiusForWind(storm));
        List<DynamicStormState.TornadoCirculationState> satellites = new ArrayList<>(state.satelliteTornadoes());
        for (DynamicStormState.TornadoCirculationState satellite : satellites) {
            if (satellite.absorbed()) {
                continue;
            }

            Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
            // Example: parent radius 30 and satellite radius 10 give (30 + 10) * 0.42 = 16.8
            // blocks. Small circulations still get the 8-block floor.
            double mergeDistance = Math.max(8.0, (parentRadius + DynamicStormController.satelliteRadius(storm, satellite)) * 0.42);
            if (!isConverging(center, satellite.motion(), storm.pos, storm.motion)
                || center.distanceTo(storm.pos) > mergeDistance) {
                // Any scan out of range or diverging clears the count, so overlap has to restart
                // from zero.
                reset(overlapKey(storm.ID, satellite.id()));
                continue;
            }

            int ticks = recordOverlap(overlapKey(storm.ID, satellite.id()), scanInterval);
            // Example: overlap 40 and orbit 60 with orbiting enabled means absorption happens at
            // 100 ticks or more. Unlike storm pairs, no orbit motion is started for satellites
            // during that window.
            if (ticks < Config.MERGE_OVERLAP_TICKS.get()
                || (Config.MERGE_ORBIT_BEFORE_ABSORB.get() && ticks < Config.MERGE_OVERLAP_TICKS.get() + Config.MERGE_ORBIT_TICKS.get())) {
                continue;
            }

            satellite.absorb();
            // Folds the satellite's path width and wind fraction into the parent's merge record at
            // the current game time.
            state.recordMerge(level.getGameTime(), satellite.damagePathWidth(), satellite.windFraction());
            TornadoTrackService.recordSatelliteMerge(level, storm.ID, satellite.id());
        }
    }

    private static void tryMergeStormPair(ServerLevel level, WeatherManagerServer manager, StormObject first, StormObject second, int scanInterval) {
        // Example: base radii 20 and 30 give (20 + 30) * 0.56 = 28 blocks; the floor is 12.
        double radius = Math.max(12.0, (DynamicStormController.baseRadiusForWind(first) + DynamicStormController.baseRadiusForWind(second)) * 0.56);
        if (first.pos.distanceTo(second.pos) > radius
            || !isConverging(first.pos, first.motion, second.pos, second.motion)) {
            reset(overlapKey(first.ID, second.ID));
            return;
        }

        int ticks = recordOverlap(overlapKey(first.ID, second.ID), scanInterval);
        // Below the overlap threshold the pair only accumulates ticks, and nothing else changes.
        if (ticks < Config.MERGE_OVERLAP_TICKS.get()) {
            return;
        }

        // On equal strength the first storm, which has the lower id, is kept as the stronger.
        StormObject stronger = strength(first) >= strength(second) ? first : second;
        StormObject weaker = stronger == first ? second : first;
        DynamicStormState strongerState = DynamicStormController.stateFor(stronger);
        DynamicStormState weakerState = DynamicStormController.stateFor(weaker);
        // During the orbit window every scan recomputes the midpoint and radius from the current
        // positions and restarts the orbit. It then syncs both storms and returns without
        // absorbing.
        if (Config.MERGE_ORBIT_BEFORE_ABSORB.get()
            && ticks < Config.MERGE_OVERLAP_TICKS.get() + Config.MERGE_ORBIT_TICKS.get()) {
            // Both vortices orbit their shared midpoint in opposite directions before absorption.
            Vec3 center = first.pos.add(second.pos).scale(0.5);
            double orbitRadius = Math.max(8.0, first.pos.distanceTo(second.pos) * 0.5);
            strongerState.beginMergeOrbit(level.getGameTime(), weaker.ID, center, orbitRadius, 1.0F);
            weakerState.beginMergeOrbit(level.getGameTime(), stronger.ID, center, orbitRadius, -1.0F);
            manager.syncStormUpdate(stronger);
            manager.syncStormUpdate(weaker);
            return;
        }

        // The wind fraction divides by a stronger-wind floor of 1 mph and is capped at 1. Example:
        // weaker 120 mph and stronger 160 mph give 0.75.
        strongerState.recordMerge(level.getGameTime(), weakerState.damagePathWidth(), (float) Math.min(1.0, TornadoWindField.maxWindMph(weaker) / Math.max(1.0, TornadoWindField.maxWindMph(stronger))));
        strongerState.clearMergeOrbit();
        weakerState.clearMergeOrbit();
        if (stronger.motion != null && weaker.motion != null) {
            // The survivor keeps 72% of its own motion and takes 28% of the absorbed storm's
            // motion.
            stronger.motion = stronger.motion.scale(0.72).add(weaker.motion.scale(0.28));
        }
        weakerState.markAbsorbedBySupercell(level.getGameTime(), stronger.ID);
        TornadoTrackService.recordStormMerge(level, stronger.ID, weaker.ID);
        // With hard removal the weaker storm is queued instead of synced, and tick skips it from
        // then on.
        if (Config.SUPERCELL_MERGE_HARD_REMOVE_ABSORBED.get()) {
            queueRemoval(manager, weaker);
        } else {
            manager.syncStormUpdate(stronger);
            manager.syncStormUpdate(weaker);
        }
        // Clears the pair count so a later encounter between the same ids starts from zero.
        reset(overlapKey(first.ID, second.ID));
    }

    /**
     * Only entries whose manager's world is this level are handled; entries for other levels stay
     * queued. Storms already dead are dropped without a removal call. While hard removal is off,
     * queued entries are left untouched.
     */
    public static void flushPendingRemovals(ServerLevel level) {
        if (!Config.SUPERCELL_MERGE_HARD_REMOVE_ABSORBED.get() || PENDING_REMOVALS.isEmpty()) {
            return;
        }

        Iterator<PendingRemoval> iterator = PENDING_REMOVALS.values().iterator();
        while (iterator.hasNext()) {
            PendingRemoval removal = iterator.next();
            if (removal.manager.getWorld() != level) {
                continue;
            }
            if (!removal.storm.isDead) {
                removal.manager.removeWeatherObjectAndSync(removal.storm);
            }
            iterator.remove();
        }
    }

    /**
     * Converging means the storms are within 1 block, or within 18 blocks, or the first's motion
     * relative to the second has a dot product with the offset toward the second above -0.01. Null
     * motion counts as zero. For example, two motionless storms give a dot product of 0, which
     * passes.
     */
    private static boolean isConverging(Vec3 firstPos, Vec3 firstMotion, Vec3 secondPos, Vec3 secondMotion) {
        if (firstPos == null || secondPos == null) {
            return false;
        }
        Vec3 delta = secondPos.subtract(firstPos);
        if (delta.lengthSqr() < 1.0) {
            return true;
        }
        Vec3 relative = (firstMotion == null ? Vec3.ZERO : firstMotion).subtract(secondMotion == null ? Vec3.ZERO : secondMotion);
        return relative.dot(delta) > -0.01 || delta.length() < 18.0;
    }

    private static double strength(StormObject storm) {
        // Example: 150 mph, path width 100 and intensity stage 2 give 150 + 18 + 16 = 184.
        return TornadoWindField.maxWindMph(storm)
            + DynamicStormController.stateFor(storm).damagePathWidth() * 0.18
            + storm.levelCurIntensityStage * 8.0;
    }

    private static int recordOverlap(long key, int scanInterval) {
        // Adds one scan interval to the stored total and returns the new total.
        int ticks = OVERLAP_TICKS.getOrDefault(key, 0) + scanInterval;
        OVERLAP_TICKS.put(key, ticks);
        return ticks;
    }

    private static void reset(long key) {
        OVERLAP_TICKS.remove(key);
    }

    // Order-independent key for a pair of ids.
    private static long overlapKey(long first, long second) {
        long min = Math.min(first, second);
        long max = Math.max(first, second);
        // Example: ids 5 and 3 both give (3 << 32) ^ 5.
        return (min << 32) ^ max;
    }

    private static void queueRemoval(WeatherManagerServer manager, StormObject storm) {
        if (storm == null) {
            return;
        }

        // putIfAbsent keeps the first queued entry for an id.
        PENDING_REMOVALS.putIfAbsent(storm.ID, new PendingRemoval(manager, storm));
    }

    private static boolean isRemovalQueued(long stormId) {
        return PENDING_REMOVALS.containsKey(stormId);
    }

    private record PendingRemoval(WeatherManagerServer manager, StormObject storm) {
    }
}
