/*
 * Tracks weather fronts on the client and eases their drawn state toward the latest server values.
 * accept rebuilds the map from each payload, keyed by front id. A front already present keeps its
 * current drawn values and takes the new snapshot only as its target, so updates glide instead of
 * jumping. active steps every front one smoothing step closer and returns them. If no payload
 * arrives within twelve seconds, everything is cleared. Both entry points are synchronized on the
 * class because they share the map and the expiry time.
 */
package com.draberel.weather;

import com.draberel.network.FrontSyncPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

public final class ClientFrontStore {
    private static final long EXPIRE_MILLIS = 12_000L;
    private static final Map<Long, FrontState> STATES = new HashMap<>();
    /**
     * Wall-clock deadline, reset by every accept; zero until the first payload, so active returns
     * nothing before then.
     */
    private static long expiresAtMillis;

    private ClientFrontStore() {
    }

    /**
     * Fronts missing from the new payload are dropped; a null payload or front list clears the
     * store but still renews the expiry.
     */
    public static synchronized void accept(FrontSyncPayload payload) {
        Map<Long, FrontState> next = new HashMap<>();
        if (payload != null && payload.fronts() != null) {
            for (FrontSyncPayload.FrontSnapshot snapshot : payload.fronts()) {
                FrontState previous = STATES.get(snapshot.id());
                next.put(snapshot.id(), FrontState.from(snapshot, previous));
            }
        }
        STATES.clear();
        STATES.putAll(next);
        expiresAtMillis = System.currentTimeMillis() + EXPIRE_MILLIS;
    }

    public static synchronized List<FrontState> active() {
        // After expiry the map is emptied, so a later payload starts every front fresh, with no
        // smoothing from old positions.
        if (System.currentTimeMillis() > expiresAtMillis) {
            STATES.clear();
            return List.of();
        }
        List<FrontState> result = new ArrayList<>(STATES.size());
        for (FrontState state : STATES.values()) {
            // Smoothing advances once per active call, so how fast the glide runs depends on how
            // often callers read.
            state.smooth();
            result.add(state);
        }
        return result;
    }

    /**
     * Drawn values are mutable and move toward final target fields; id and type always come from
     * the newest snapshot.
     */
    public static final class FrontState {
        private final long id;
        private final int type;
        private double x;
        private double z;
        private float angle;
        private float length;
        private float strength;
        private double motionX;
        private double motionZ;
        private final double targetX;
        private final double targetZ;
        private final float targetAngle;
        private final float targetLength;
        private final float targetStrength;
        private final double targetMotionX;
        private final double targetMotionZ;

        private FrontState(long id, int type, double x, double z, float angle, float length, float strength,
                           double motionX, double motionZ, double targetX, double targetZ, float targetAngle,
                           float targetLength, float targetStrength, double targetMotionX, double targetMotionZ) {
            this.id = id;
            this.type = type;
            this.x = x;
            this.z = z;
            this.angle = angle;
            this.length = length;
            this.strength = strength;
            this.motionX = motionX;
            this.motionZ = motionZ;
            this.targetX = targetX;
            this.targetZ = targetZ;
            this.targetAngle = targetAngle;
            this.targetLength = targetLength;
            this.targetStrength = targetStrength;
            this.targetMotionX = targetMotionX;
            this.targetMotionZ = targetMotionZ;
        }

        /**
         * A new front starts with its drawn values equal to the target, so it appears in place
         * with no glide.
         */
        private static FrontState from(FrontSyncPayload.FrontSnapshot snapshot, FrontState previous) {
            if (previous == null) {
                return new FrontState(snapshot.id(), snapshot.type(), snapshot.x(), snapshot.z(), snapshot.angle(),
                        snapshot.length(), snapshot.strength(), snapshot.motionX(), snapshot.motionZ(),
                        snapshot.x(), snapshot.z(), snapshot.angle(), snapshot.length(), snapshot.strength(),
                        snapshot.motionX(), snapshot.motionZ());
            }
            return new FrontState(snapshot.id(), snapshot.type(), previous.x, previous.z, previous.angle,
                    previous.length, previous.strength, previous.motionX, previous.motionZ,
                    snapshot.x(), snapshot.z(), snapshot.angle(), snapshot.length(), snapshot.strength(),
                    snapshot.motionX(), snapshot.motionZ());
        }

        /**
         * Each call closes a fixed share of the remaining gap. Example: x at 0 with target 100
         * becomes 16 after one call and 16 + 0.16 × 84 = 29.44 after the next; the other values
         * move 12% per call.
         */
        private void smooth() {
            x = Mth.lerp(0.16D, x, targetX);
            z = Mth.lerp(0.16D, z, targetZ);
            // rotLerp takes the short way around the circle, so an angle near the wrap point
            // doesn't swing the long way.
            angle = Mth.rotLerp(0.12F, angle, targetAngle);
            length = Mth.lerp(0.12F, length, targetLength);
            strength = Mth.lerp(0.12F, strength, targetStrength);
            motionX = Mth.lerp(0.12D, motionX, targetMotionX);
            motionZ = Mth.lerp(0.12D, motionZ, targetMotionZ);
        }

        public long id() {
            return id;
        }

        public int type() {
            return type;
        }

        public double x() {
            return x;
        }

        public double z() {
            return z;
        }

        public float angle() {
            return angle;
        }

        public float length() {
            return length;
        }

        public float strength() {
            return strength;
        }

        public double motionX() {
            return motionX;
        }

        public double motionZ() {
            return motionZ;
        }
    }
}
