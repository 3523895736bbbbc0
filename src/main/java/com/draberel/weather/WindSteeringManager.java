/*
 * Turns the weather2 global cloud wind into storm motion. The wind speed and angle become a
 * horizontal vector, which is rotated by a configured right bias, blended toward a fixed
 * east-north-east direction and then swung by a seeded, time-based sinusoidal meander. Speed is
 * the wind magnitude times a coefficient and a slow pulse, clamped to configured or per-subtype
 * bounds. StormObjects go through steeringVector and applyPositionCorrection, while addon events
 * go through addonSteeringVector. Both blend toward the new motion through smoothMotion, with
 * tropical systems given a weaker east-north-east pull, more meander and slower, tighter
 * smoothing.
 */
package com.draberel.weather;

import com.draberel.Config;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;

public final class WindSteeringManager {
    /**
     * Unit vector 22.5 degrees from +x toward -z; it also serves as the fallback whenever a
     * direction is too short to normalise.
     */
    private static final Vec3 ENE_DIRECTION = new Vec3(0.9238795325, 0.0, -0.3826834324);
    /**
     * Floor on the meander amount, so every steered system wanders at least 46 * 0.18 = 8.28
     * degrees at peak.
     */
    private static final double MIN_STEERING_VARIABILITY = 0.18;
    private static final double TROPICAL_STEERING_VARIABILITY = 0.46;

    private WindSteeringManager() {
    }

    /**
     * All storm, manager, world, wind-manager and position references must be present for a real
     * storm; storms controlled by a weather machine, a player or as a pet are excluded unless they
     * are a dynamic vortex.
     */
    public static boolean shouldSteer(StormObject storm) {
        return Config.ATMOSPHERIC_STEERING_ENABLED.get()
                && storm != null
                && storm.manager != null
                && storm.manager.getWorld() != null
                && storm.manager.getWindManager() != null
                && storm.pos != null
                && storm.isRealStorm()
                && (!isControlledStorm(storm) || DynamicStormController.isDynamicVortex(storm));
    }

    public static Vec3 globalWindVector(StormObject storm) {
        if (storm == null || storm.manager == null || storm.manager.getWindManager() == null) {
            return Vec3.ZERO;
        }

        return globalWindVector(storm.manager.getWindManager().getWindSpeedForClouds(),
                storm.manager.getWindManager().getWindAngleForClouds());
    }

    public static Vec3 globalWindVector(net.minecraft.world.level.Level level) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return Vec3.ZERO;
        }
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(serverLevel);
        if (manager == null || manager.getWindManager() == null) {
            return Vec3.ZERO;
        }

        return globalWindVector(manager.getWindManager().getWindSpeedForClouds(),
                manager.getWindManager().getWindAngleForClouds());
    }

    /**
     * Negative speeds become zero. Angle 0 gives (0, 0, speed) and angle 90 gives (-speed, 0, 0);
     * angleFromVector uses atan2(-x, z) to invert this convention.
     */
    private static Vec3 globalWindVector(double speedValue, double angleDegrees) {
        double speed = Math.max(0.0, speedValue);
        double angle = Math.toRadians(angleDegrees);
        double windX = -Math.sin(angle) * speed;
        double windZ = Math.cos(angle) * speed;

        return new Vec3(windX, 0.0, windZ);
    }

    /**
     * Reads the world's game time, so the storm's manager and world must be non-null; the public
     * callers shown check shouldSteer first. Tropical storms keep 35 percent of the
     * east-north-east bias and a meander amount of at least 0.46.
     */
    public static Vec3 steeringDirection(StormObject storm) {
        Vec3 globalWind = globalWindVector(storm);
        double eneBias = Mth.clamp(Config.ATMOSPHERIC_STEERING_ENE_BIAS_STRENGTH.get(), 0.0, 1.0);
        double variability = steeringVariability(storm);
        if (isTropicalSteeringStorm(storm)) {
            eneBias *= 0.35;
            variability = Math.max(variability, TROPICAL_STEERING_VARIABILITY);
        }

        long gameTime = storm.manager.getWorld().getGameTime();
        return steeringDirectionFrom(globalWind, storm.motion, gameTime, storm.ID, eneBias, variability);
    }

    public static Vec3 steeringVector(StormObject storm) {
        if (!shouldSteer(storm)) {
            return storm == null || storm.motion == null ? Vec3.ZERO : storm.motion;
        }

        // Example: wind magnitude 0.5, coefficient 0.2 and pulse 1.1 give 0.11 before clamping to
        // the configured min and max speed.
        double windMagnitude = globalWindVector(storm).horizontalDistance();
        double targetSpeed = windMagnitude * Config.ATMOSPHERIC_STEERING_COEFFICIENT.get();
        targetSpeed *= speedPulse(storm.manager.getWorld().getGameTime(), storm.ID, isTropicalSteeringStorm(storm));
        targetSpeed = Mth.clamp(targetSpeed,
                Config.ATMOSPHERIC_STEERING_MIN_SPEED.get(),
                Config.ATMOSPHERIC_STEERING_MAX_SPEED.get());
        return steeringDirection(storm).scale(targetSpeed);
    }

    public static Vec3 addonSteeringVector(Level level, AddonWeatherEvent event) {
        // When steering is off or inputs are missing, the event's own motion, or zero, is returned
        // unchanged.
        Vec3 current = event == null || event.motion() == null ? Vec3.ZERO : event.motion();
        if (!Config.ATMOSPHERIC_STEERING_ENABLED.get() || level == null || event == null) {
            return current;
        }

        Vec3 wind = globalWindVector(level);
        long gameTime = level.getGameTime();
        boolean tropical = event.type() == StormSubtype.HURRICANE;
        double eneBias = Mth.clamp(Config.ATMOSPHERIC_STEERING_ENE_BIAS_STRENGTH.get(), 0.0, 1.0) * (tropical ? 0.30 : 0.75);
        // steeringVariability reads only the wobble config, so null is passed; hurricanes get at
        // least 0.62.
        double variability = Math.max(steeringVariability(null), tropical ? 0.62 : MIN_STEERING_VARIABILITY);
        Vec3 direction = steeringDirectionFrom(wind, current, gameTime, event.id(), eneBias, variability);
        double windMagnitude = wind.horizontalDistance();
        // In near-calm wind the current motion is kept, and the direction computed above goes
        // unused.
        if (windMagnitude <= 0.0001) {
            return current;
        }

        double targetSpeed = windMagnitude * Config.ATMOSPHERIC_STEERING_COEFFICIENT.get() * addonSpeedFraction(event.type());
        targetSpeed *= speedPulse(gameTime, event.id(), tropical);
        double minimum = tropical ? 0.008 : addonMinimumSpeed(event.type());
        double maximum = tropical ? 0.055 : addonMaximumSpeed(event.type());
        targetSpeed = Mth.clamp(targetSpeed, minimum, maximum);

        double currentSpeed = current.horizontalDistance();
        // Speed can fall by at most 15 percent per call: current 0.06 against target 0.03 yields
        // 0.051.
        double resultSpeed = Math.max(currentSpeed * 0.85, targetSpeed);
        return smoothMotion(current, direction.scale(resultSpeed), tropical);
    }

    /**
     * Fraction of wind-derived speed per subtype; null or unlisted subtypes use 0.30.
     */
    private static double addonSpeedFraction(StormSubtype type) {
        if (type == null) {
            return 0.30;
        }
        return switch (type) {
            case GUSTNADO -> 0.52;
            case DUST_DEVIL -> 0.22;
            case LANDSPOUT -> 0.35;
            case WATERSPOUT -> 0.28;
            case FIRE_WHIRL -> 0.18;
            case SNOW_DEVIL -> 0.22;
            case WILDFIRE -> 0.14;
            case FLAMMAGENITUS -> 0.10;
            default -> 0.30;
        };
    }

    /**
     * Lower speed clamp per subtype; null or unlisted subtypes use 0.012.
     */
    private static double addonMinimumSpeed(StormSubtype type) {
        if (type == null) {
            return 0.012;
        }
        return switch (type) {
            case GUSTNADO -> 0.036;
            case DUST_DEVIL -> 0.020;
            case LANDSPOUT -> 0.025;
            case WATERSPOUT -> 0.014;
            case FIRE_WHIRL -> 0.016;
            case SNOW_DEVIL -> 0.020;
            case WILDFIRE -> 0.004;
            case FLAMMAGENITUS -> 0.003;
            default -> 0.012;
        };
    }

    /**
     * Upper speed clamp per subtype; null or unlisted subtypes use 0.072.
     */
    private static double addonMaximumSpeed(StormSubtype type) {
        if (type == null) {
            return 0.072;
        }
        return switch (type) {
            case GUSTNADO -> 0.135;
            case DUST_DEVIL -> 0.064;
            case LANDSPOUT -> 0.085;
            case WATERSPOUT -> 0.072;
            case FIRE_WHIRL -> 0.068;
            case SNOW_DEVIL -> 0.058;
            case WILDFIRE -> 0.032;
            case FLAMMAGENITUS -> 0.024;
            default -> 0.072;
        };
    }

    public static float steeringAngleDegrees(StormObject storm, float fallbackAngle) {
        // Unsteered storms keep the caller's angle.
        if (!shouldSteer(storm)) {
            return fallbackAngle;
        }

        return angleFromVector(steeringDirection(storm), fallbackAngle);
    }

    public static float steeringSpeed(StormObject storm, float fallbackSpeed) {
        // Unsteered storms keep the caller's speed.
        if (!shouldSteer(storm)) {
            return fallbackSpeed;
        }

        return (float) steeringVector(storm).horizontalDistance();
    }

    /**
     * Blends the storm's motion toward the steering vector and keeps the ground position
     * centred under the storm.
     */
    public static void applyPositionCorrection(StormObject storm, Vec3 previousPos) {
        if (!shouldSteer(storm)) {
            return;
        }

        Vec3 steering = steeringVector(storm);
        // A near-zero steering vector leaves the motion untouched.
        if (steering.horizontalDistanceSqr() <= 1.0E-8) {
            return;
        }

        Vec3 smoothed = smoothMotion(storm.motion == null ? Vec3.ZERO : storm.motion, steering, isTropicalSteeringStorm(storm));
        storm.motion = smoothed;
        // posGround is re-aligned under pos on x and z while keeping its own y; previousPos is
        // only checked for null.
        if (storm.posGround != null && previousPos != null) {
            storm.posGround = new Vec3(storm.pos.x, storm.posGround.y, storm.pos.z);
        }
    }

    private static Vec3 steeringDirectionFrom(Vec3 globalWind, Vec3 fallbackMotion, long gameTime,
                                             long seed, double eneBias, double variability) {
        // Direction falls back in order: normalised wind, then the current horizontal motion, then
        // east-north-east.
        Vec3 fallback = fallbackMotion != null && fallbackMotion.horizontalDistanceSqr() > 1.0E-7
                ? new Vec3(fallbackMotion.x, 0.0, fallbackMotion.z).normalize()
                : ENE_DIRECTION;
        Vec3 base = globalWind != null && globalWind.horizontalDistanceSqr() > 1.0E-7
                ? globalWind.normalize()
                : fallback;
        Vec3 rotated = rotateHorizontal(base, Config.ATMOSPHERIC_STEERING_RIGHT_BIAS_DEGREES.get());
        // Example: bias 0.25 mixes 75 percent rotated wind with 25 percent east-north-east; if the
        // two cancel out, the rotated wind alone is used.
        Vec3 blended = rotated.scale(1.0 - eneBias).add(ENE_DIRECTION.scale(eneBias));
        if (blended.horizontalDistanceSqr() <= 1.0E-7) {
            blended = rotated;
        }

        return applySteeringMeander(blended.normalize(), gameTime, seed, variability);
    }

    private static Vec3 applySteeringMeander(Vec3 direction, long gameTime, long seed, double variability) {
        // The three sine weights sum to 1.0, so the swing is at most maxDegrees either way; amount
        // 0.46 gives up to 21.16 degrees. The seed shifts the phases so storms with different ids
        // meander out of step.
        double amount = Math.max(MIN_STEERING_VARIABILITY, Mth.clamp(variability, 0.0, 1.5));
        double phase = seed * 0.173;
        double slow = Math.sin(gameTime * 0.00135 + phase) * 0.56;
        double medium = Math.sin(gameTime * 0.00310 + phase * 2.17) * 0.31;
        double pulse = Math.sin(gameTime * 0.00048 + phase * 0.41) * 0.13;
        double maxDegrees = Mth.clamp(46.0 * amount, 4.0, 72.0);
        return rotateHorizontal(direction, (slow + medium + pulse) * maxDegrees).normalize();
    }

    /**
     * Standard 2D rotation in the x/z plane; positive degrees turn +x toward +z, and degenerate
     * input or output yields east-north-east.
     */
    private static Vec3 rotateHorizontal(Vec3 vector, double degrees) {
        Vec3 base = vector == null || vector.horizontalDistanceSqr() <= 1.0E-7
                ? ENE_DIRECTION
                : new Vec3(vector.x, 0.0, vector.z).normalize();
        double theta = Math.toRadians(degrees);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        double steeringX = base.x * cos - base.z * sin;
        double steeringZ = base.x * sin + base.z * cos;
        Vec3 rotated = new Vec3(steeringX, 0.0, steeringZ);
        return rotated.horizontalDistanceSqr() <= 1.0E-7 ? ENE_DIRECTION : rotated.normalize();
    }

    /**
     * Moves 16 percent of the way to the target (4.5 percent when tropical), capping the per-call
     * change at 0.035 (0.0045). Example: existing (0.05, 0, 0) toward (0, 0, 0.05) gives a delta
     * of length about 0.0113, which is under the cap, so the result is (0.042, 0, 0.008). The
     * vertical component of current is preserved.
     */
    private static Vec3 smoothMotion(Vec3 current, Vec3 target, boolean tropical) {
        if (target == null || target.horizontalDistanceSqr() <= 1.0E-10) {
            return current == null ? Vec3.ZERO : current;
        }

        Vec3 existing = current == null ? Vec3.ZERO : new Vec3(current.x, 0.0, current.z);
        if (existing.horizontalDistanceSqr() <= 1.0E-8) {
            // With no current horizontal motion there is nothing to smooth from, so the target is
            // adopted at once.
            return target;
        }

        double response = tropical ? 0.045 : 0.16;
        Vec3 desired = existing.lerp(target, response);
        Vec3 delta = desired.subtract(existing);
        double deltaLength = delta.horizontalDistance();
        double maxDelta = tropical ? 0.0045 : 0.035;
        if (deltaLength > maxDelta) {
            delta = delta.normalize().scale(maxDelta);
            desired = existing.add(delta);
        }
        return new Vec3(desired.x, current == null ? 0.0 : current.y, desired.z);
    }

    private static double steeringVariability(StormObject storm) {
        return Math.max(MIN_STEERING_VARIABILITY,
                Mth.clamp(Config.ATMOSPHERIC_STEERING_WOBBLE_FRACTION.get(), 0.0, 1.5));
    }

    /**
     * Multiplier between 0.84 and 1.16 (0.72 and 1.28 when tropical, with a slower period), so the
     * 0.60 to 1.38 clamp is never reached with these magnitudes.
     */
    private static double speedPulse(long gameTime, long seed, boolean tropical) {
        double phase = seed * 0.291;
        double magnitude = tropical ? 0.28 : 0.16;
        return Mth.clamp(1.0 + Math.sin(gameTime * (tropical ? 0.00095 : 0.0024) + phase) * magnitude, 0.60, 1.38);
    }

    private static boolean isTropicalSteeringStorm(StormObject storm) {
        return storm != null
                && (DynamicStormController.isNativeTropicalCyclone(storm)
                || AddonWeatherEventService.isHurricaneHelperStorm(storm));
    }

    private static boolean isControlledStorm(StormObject storm) {
        // Any of the three control flags marks a storm as controlled.
        return storm != null && (storm.weatherMachineControlled || storm.isPlayerControlled() || storm.isPet());
    }

    private static float angleFromVector(Vec3 vector, float fallbackAngle) {
        // Directions too short to measure return the caller's fallback angle.
        if (vector == null || vector.horizontalDistanceSqr() <= 1.0E-7) {
            return fallbackAngle;
        }

        return Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-vector.x, vector.z)));
    }
}
