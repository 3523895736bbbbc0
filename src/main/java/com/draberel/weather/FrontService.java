/*
 * Builds and maintains weather fronts for each dimension from the low-pressure systems that
 * LowPressureService publishes, and answers questions about their influence at a position. On each
 * update interval, tick reads the current lows and reconcile gives every low a warm and a cold
 * front, plus an occluded front when those two sit within 300 blocks. It then drifts each front,
 * drops the expired ones, and sends the strongest 24 to the level's players. The static FRONTS map
 * is the only shared state; convergenceAt, steeringVector and bendStrengthAt read it between
 * updates and return neutral values when fronts are disabled.
 */
package com.draberel.weather;

import com.draberel.Config;
import com.draberel.network.FrontSyncPayload;
import com.draberel.network.FrontSyncPayload.FrontSnapshot;
import com.draberel.network.LowPressureSyncPayload.LowPressureSnapshot;
import com.draberel.network.NetworkSafety;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FrontService {
    /**
     * Per-dimension mutable lists, created lazily by tick; the whole entry is removed when fronts
     * are disabled, so the readers fall back to an empty list.
     */
    private static final Map<ResourceKey<Level>, List<WeatherFront>> FRONTS = new HashMap<>();
    /**
     * Two fronts of different type whose centers are closer than this add a pairwise convergence
     * term in convergenceAt.
     */
    private static final double FRONT_MERGE_DISTANCE = 440.0;

    private FrontService() {
    }

    public static void tick(ServerLevel level) {
        if (!Config.WEATHER_FRONTS_ENABLED.get()) {
            FRONTS.remove(level.dimension());
            return;
        }
        // The list is created before the interval check, so a dimension has an entry from its
        // first enabled tick.
        List<WeatherFront> fronts = FRONTS.computeIfAbsent(level.dimension(), key -> new ArrayList<>());
        long gameTime = level.getGameTime();
        // Math.max guards against a zero or negative configured interval; with an interval of 40,
        // updates run at game times 0, 40, 80 and so on.
        if (gameTime % Math.max(1, Config.WEATHER_FRONTS_UPDATE_INTERVAL_TICKS.get()) != 0L) {
            return;
        }

        List<LowPressureSnapshot> lows = LowPressureService.lowSnapshots(level);
        // Reconciling first means fronts created for new lows are also drifted in this same
        // update.
        reconcile(level, fronts, lows, gameTime);
        for (WeatherFront front : fronts) {
            front.tick(level, gameTime);
        }
        // The test is strict, so a front whose expireTick equals the current game time survives
        // this update.
        fronts.removeIf(front -> front.expireTick < gameTime);
        sync(level, fronts);
    }

    /**
     * Returns every front in its stored order, unlike sync, which sorts by strength and caps at
     * 24.
     */
    public static List<FrontSnapshot> active(ServerLevel level) {
        List<WeatherFront> fronts = FRONTS.get(level.dimension());
        if (fronts == null) {
            return List.of();
        }
        return fronts.stream().map(WeatherFront::snapshot).toList();
    }

    /**
     * The result is the larger of a per-front term and a pairwise term, clamped to 0..1. The
     * per-front term falls linearly from 1 on the front line to 0 at influenceRadius and is then
     * scaled by strength. For example, with length 820 the radius is 475.6, so a point 237.8 away
     * gets weight 0.5, and at strength 0.8 this gives 0.4.
     */
    public static double convergenceAt(ServerLevel level, Vec3 position) {
        if (!Config.WEATHER_FRONTS_ENABLED.get() || level == null || position == null) {
            return 0.0;
        }
        double result = 0.0;
        for (WeatherFront front : FRONTS.getOrDefault(level.dimension(), List.of())) {
            double distance = front.distanceTo(position);
            double weight = Mth.clamp(1.0 - distance / Math.max(1.0, front.influenceRadius()), 0.0, 1.0);
            result = Math.max(result, weight * front.strength);
        }

        List<WeatherFront> fronts = FRONTS.getOrDefault(level.dimension(), List.of());
        // Each unordered pair is visited twice, in both orders; both visits give the same value,
        // so the maximum is unaffected. The pair term fades over 900 blocks from the midpoint of
        // the two centers and is scaled by the weaker strength times 1.15, so it can exceed 1
        // until the final clamp.
        for (WeatherFront first : fronts) {
            for (WeatherFront second : fronts) {
                if (first == second || first.type == second.type) {
                    continue;
                }
                // The midpoint takes the query's own y, so the distance measured below is purely
                // horizontal.
                Vec3 mid = new Vec3((first.x + second.x) * 0.5, position.y, (first.z + second.z) * 0.5);
                double distance = position.distanceTo(mid);
                double gap = first.centerDistance(second);
                if (gap < FRONT_MERGE_DISTANCE) {
                    result = Math.max(result, Mth.clamp(1.0 - distance / 900.0, 0.0, 1.0) * Math.min(first.strength, second.strength) * 1.15);
                }
            }
        }
        return Mth.clamp(result, 0.0, 1.0);
    }

    /**
     * Returns the weight-averaged unit direction of nearby fronts, where the weight is the linear
     * falloff times strength. Since it averages unit vectors, its length is at most 1, and it is
     * zero when no front contributes more than a negligible weight.
     */
    public static Vec3 steeringVector(ServerLevel level, Vec3 position) {
        if (!Config.WEATHER_FRONTS_ENABLED.get() || level == null || position == null) {
            return Vec3.ZERO;
        }
        List<WeatherFront> fronts = FRONTS.getOrDefault(level.dimension(), List.of());
        Vec3 steer = Vec3.ZERO;
        double weightTotal = 0.0;
        for (WeatherFront front : fronts) {
            double distance = front.distanceTo(position);
            double weight = Mth.clamp(1.0 - distance / Math.max(1.0, front.influenceRadius()), 0.0, 1.0) * front.strength;
            if (weight <= 0.01) {
                continue;
            }
            Vec3 motion = new Vec3(front.motionX, 0.0, front.motionZ);
            // This is perpendicular to the long axis that distanceTo uses, and it serves only when
            // the front has no usable motion.
            Vec3 toFront = new Vec3(-Math.sin(front.angle), 0.0, Math.cos(front.angle));
            Vec3 influence = motion.horizontalDistanceSqr() > 0.000001 ? motion.normalize() : toFront;
            steer = steer.add(influence.scale(weight));
            weightTotal += weight;
        }
        return weightTotal <= 0.001 ? Vec3.ZERO : steer.scale(1.0 / weightTotal);
    }

    public static float bendStrengthAt(ServerLevel level, Vec3 position) {
        // Scales convergence by 0.85 and caps it there; for example, a convergence of 0.5 gives
        // 0.425.
        return (float) Mth.clamp(convergenceAt(level, position) * 0.85, 0.0, 0.85);
    }

    /**
     * Type 0 is treated as warm and types 1 and 2 as cold-side when positioned. Both existing and
     * new fronts are refreshed from the low on every scan, which also pushes their expiry forward.
     */
    private static void reconcile(ServerLevel level, List<WeatherFront> fronts, List<LowPressureSnapshot> lows, long gameTime) {
        for (LowPressureSnapshot low : lows) {
            Vec3 center = new Vec3(low.x(), level.getSeaLevel(), low.z());
            Vec3 motion = new Vec3(low.motionX(), 0.0, low.motionZ());
            float intensity = Mth.clamp(low.intensity(), 0.2F, 1.0F);
            WeatherFront warm = find(fronts, low.id(), 0);
            WeatherFront cold = find(fronts, low.id(), 1);
            if (warm == null) {
                warm = create(low.id(), 0, center, motion, intensity, gameTime);
                fronts.add(warm);
            }
            if (cold == null) {
                cold = create(low.id(), 1, center, motion, intensity, gameTime);
                fronts.add(cold);
            }
            warm.updateFromLow(center, motion, intensity, false, gameTime);
            cold.updateFromLow(center, motion, intensity, true, gameTime);
            // Right after both updates, the warm and cold centers lie on one axis at offsets of
            // -120 and +90, which puts them 210 apart and passes this test.
            if (warm.centerDistance(cold) < 300.0) {
                WeatherFront occluded = find(fronts, low.id(), 2);
                if (occluded == null) {
                    occluded = create(low.id(), 2, center, motion, intensity * 0.9F, gameTime);
                    fronts.add(occluded);
                }
                occluded.updateFromLow(center, motion, intensity * 0.9F, true, gameTime);
            }
        }

        // Fronts whose parent low is gone get at most one more expiry period. Math.min keeps later
        // scans from extending that deadline.
        for (WeatherFront front : fronts) {
            boolean parentPresent = lows.stream().anyMatch(low -> low.id() == front.parentId);
            if (!parentPresent) {
                front.expireTick = Math.min(front.expireTick, gameTime + Config.WEATHER_FRONTS_EXPIRY_TICKS.get());
            }
        }
    }

    /**
     * Returns the first match, or null when the low has no front of that type yet.
     */
    private static WeatherFront find(List<WeatherFront> fronts, long parentId, int type) {
        return fronts.stream()
                .filter(front -> front.parentId == parentId && front.type == type)
                .findFirst()
                .orElse(null);
    }

    private static WeatherFront create(long parentId, int type, Vec3 center, Vec3 motion, float intensity, long gameTime) {
        // The id is parentId*31 + type + 17; for example, parent 5 with type 1 gives 173. The
        // angle 0 and length 820 are placeholders that updateFromLow overwrites in the same
        // reconcile pass.
        return new WeatherFront(parentId * 31L + type + 17L, parentId, type, center.x, center.z, 0.0F, 820.0F, intensity, motion.x, motion.z, gameTime + Config.WEATHER_FRONTS_EXPIRY_TICKS.get());
    }

    /**
     * Sends only the 24 strongest fronts, in descending strength, as one payload shared by every
     * player in the level; an empty list is still sent.
     */
    private static void sync(ServerLevel level, List<WeatherFront> fronts) {
        List<FrontSnapshot> snapshots = fronts.stream()
                .sorted(Comparator.comparingDouble(front -> -front.strength))
                .limit(24)
                .map(WeatherFront::snapshot)
                .toList();
        FrontSyncPayload payload = new FrontSyncPayload(snapshots);
        for (ServerPlayer player : level.players()) {
            NetworkSafety.sendToPlayer(player, payload);
        }
    }

    /**
     * Represents a front as a horizontal line segment of the given length, centered at x,z and
     * oriented by angle. Instances live only in FRONTS and are mutated in place.
     */
    private static final class WeatherFront {
        private final long id;
        private final long parentId;
        private final int type;
        private double x;
        private double z;
        private float angle;
        private float length;
        private float strength;
        private double motionX;
        private double motionZ;
        /**
         * This is an absolute game tick, not a duration.
         */
        private long expireTick;

        private WeatherFront(long id, long parentId, int type, double x, double z, float angle, float length,
                             float strength, double motionX, double motionZ, long expireTick) {
            this.id = id;
            this.parentId = parentId;
            this.type = type;
            this.x = x;
            this.z = z;
            this.angle = angle;
            this.length = length;
            this.strength = strength;
            this.motionX = motionX;
            this.motionZ = motionZ;
            this.expireTick = expireTick;
        }

        /**
         * Places the front perpendicular to the low's heading, on the unit axis rotated 90 degrees
         * from the motion (or from +X when the low is nearly still): cold at +90 and warm at -120.
         * Length is 640 + 780 × intensity, so an intensity of 0.5 gives 1030 and the reconcile cap
         * of 1.0 gives 1420. Warm strength is scaled by 0.86, so an intensity of 0.5 gives 0.43.
         */
        private void updateFromLow(Vec3 center, Vec3 motion, float intensity, boolean cold, long gameTime) {
            Vec3 move = motion.horizontalDistanceSqr() > 0.000001 ? motion.normalize() : new Vec3(1.0, 0.0, 0.0);
            Vec3 axis = new Vec3(-move.z, 0.0, move.x);
            double offset = cold ? 90.0 : -120.0;
            this.x = center.x + axis.x * offset;
            this.z = center.z + axis.z * offset;
            this.angle = (float) Math.atan2(move.z, move.x);
            this.length = Mth.clamp(640.0F + intensity * 780.0F, 640.0F, 1800.0F);
            this.strength = Mth.clamp(intensity * (cold ? 1.0F : 0.86F), 0.15F, 1.0F);
            this.motionX = motion.x;
            this.motionZ = motion.z;
            this.expireTick = gameTime + Config.WEATHER_FRONTS_EXPIRY_TICKS.get();
        }

        /**
         * The drift is applied once per update interval, not once per game tick. The strength
         * jitter only runs on updates whose game time is a multiple of 100; with an interval of
         * 40, that means game times 200, 400 and so on.
         */
        private void tick(ServerLevel level, long gameTime) {
            this.x += this.motionX * 0.22;
            this.z += this.motionZ * 0.22;
            if (gameTime % 100L == 0L) {
                this.strength = Mth.clamp(this.strength * 0.998F + (float) (level.getRandom().nextDouble() - 0.5) * 0.018F, 0.12F, 1.0F);
            }
        }

        private double centerDistance(WeatherFront other) {
            return Math.sqrt((this.x - other.x) * (this.x - other.x) + (this.z - other.z) * (this.z - other.z));
        }

        /**
         * Gives the horizontal distance from a point to the segment. For example, with length 800,
         * a point 500 along the axis and 30 across is 100 past the end, which gives about 104.4.
         */
        private double distanceTo(Vec3 position) {
            Vec3 dir = new Vec3(Math.cos(this.angle), 0.0, Math.sin(this.angle));
            // Subtracting position.y zeroes the vertical component, so height never matters.
            Vec3 rel = position.subtract(this.x, position.y, this.z);
            double along = rel.x * dir.x + rel.z * dir.z;
            double across = Math.abs(rel.x * dir.z - rel.z * dir.x);
            double longitudinal = Math.max(0.0, Math.abs(along) - this.length * 0.5);
            return Math.sqrt(longitudinal * longitudinal + across * across);
        }

        private double influenceRadius() {
            // Takes 58% of the length with a floor of 180; for example, a length of 820 gives
            // 475.6.
            return Math.max(180.0, this.length * 0.58);
        }

        private FrontSnapshot snapshot() {
            return new FrontSnapshot(this.id, this.type, this.x, this.z, this.angle, this.length, this.strength, this.motionX, this.motionZ);
        }
    }
}
