/*
 * Nudges Immersive Aircraft entities near players with wind from Weather2 storms on a configurable
 * tick interval. tick first checks config, mod presence and a class resolved by reflection. It
 * then gathers aircraft in boxes around each player without duplicates and handles them up to a
 * per-tick cap. For each aircraft, strongestStormWind samples every active storm, using the
 * tornado wind field for dynamic vortices and the supercell field otherwise, and keeps the
 * strongest result. applyStormWind turns that wind, relative to the aircraft's own motion, into a
 * capped velocity change, adds pull, spin and lift inside a tornado's suction radius, then yaws
 * and pitches the aircraft.
 */
package com.draberel.compat.immersiveaircraft;

import com.draberel.Config;
import com.draberel.weather.CompatHooks;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.DynamicStormState;
import com.draberel.weather.SupercellStructureService;
import com.draberel.weather.TornadoWindField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

/**
 * Pushes Immersive Aircraft vehicles near players with storm wind, tornado suction and attitude kicks.
 * The aircraft class is resolved by reflection so the mod stays optional.
 */
public final class ImmersiveAircraftStormCompat {
    // 1 mph = 0.44704 m/s, divided by 20 ticks per second
    private static final double MPH_TO_BLOCKS_PER_TICK = 0.022352D;

    /**
     * Cached lookup result; classResolved makes the reflective lookup run once, even when it finds
     * nothing and the result stays null.
     */
    private static Class<?> aircraftEntityClass;
    private static boolean classResolved;

    private ImmersiveAircraftStormCompat() {
    }

    /**
     * Work happens only on ticks where the game time is a multiple of the interval; interval 5
     * runs at ticks 0, 5, 10 and so on. Clamping the interval to at least 1 avoids a modulo by
     * zero, and a cap of 0 processes no aircraft.
     */
    public static void tick(ServerLevel level) {
        if (level == null || level.isClientSide() || !Config.DAMAGE_ENABLED.get() || !CompatHooks.immersiveAircraftLoaded()) {
            return;
        }

        Class<?> aircraftClass = aircraftEntityClass();
        if (aircraftClass == null) {
            return;
        }

        long gameTime = level.getGameTime();
        int interval = Math.max(1, Config.IMMERSIVE_VEHICLES_SCAN_INTERVAL_TICKS.get());
        if ((gameTime % interval) != 0L) {
            return;
        }

        int processed = 0;
        int maxAircraft = Math.max(0, Config.IMMERSIVE_VEHICLES_MAX_VEHICLES_PER_TICK.get());
        for (Entity aircraft : scanAircraft(level, aircraftClass)) {
            if (processed >= maxAircraft) {
                break;
            }
            applyStormWind(level, aircraft);
            processed++;
        }
    }

    /**
     * Returns false for a null entity, or when neither aircraft class name could be loaded.
     */
    public static boolean isAircraftEntity(Entity entity) {
        Class<?> aircraftClass = aircraftEntityClass();
        return entity != null && aircraftClass != null && aircraftClass.isInstance(entity);
    }

    /**
     * Each box spans range blocks horizontally and 0.45×range vertically around a player, with
     * range at least 32, which gives ±32 on X and Z and ±14.4 on Y. The id set keeps an aircraft
     * near two players from appearing twice, and the order follows players first, then entities.
     */
    private static List<Entity> scanAircraft(ServerLevel level, Class<?> aircraftClass) {
        double range = Math.max(32.0D, Config.IMMERSIVE_VEHICLES_SCAN_RANGE_BLOCKS.get());
        List<Entity> aircraft = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Player player : level.players()) {
            AABB box = new AABB(player.getX() - range, player.getY() - range * 0.45D, player.getZ() - range,
                    player.getX() + range, player.getY() + range * 0.45D, player.getZ() + range);
            for (Entity entity : level.getEntities((Entity) null, box, candidate -> candidate.isAlive() && aircraftClass.isInstance(candidate))) {
                if (seen.add(entity.getId())) {
                    aircraft.add(entity);
                }
            }
        }
        return aircraft;
    }

    /**
     * Winds under 12 mph are ignored. The force is (wind in blocks per tick − aircraft velocity) ×
     * force scale × (0.10 + 0.18·severity), scaled by 0.72 on the ground and capped at maxDelta.
     * For example, 100 mph with a stage-5 threshold of 200 gives severity 0.5 and a factor of
     * 0.19, applied to about 2.24 blocks per tick of wind.
     */
    private static void applyStormWind(ServerLevel level, Entity aircraft) {
        if (aircraft == null || !aircraft.isAlive()) {
            return;
        }

        StormInfluence influence = strongestStormWind(level, aircraft.position());
        double effectiveMph = Math.max(influence.wind.speedMph(), influence.wind.strongestLocalMph());
        if (effectiveMph < 12.0D || influence.wind.mphVector().lengthSqr() < 0.0001D) {
            return;
        }

        // The floor of 0.08 keeps the cap usable even when the configured delta is zero or tiny.
        double maxDelta = Math.max(0.08D, Config.IMMERSIVE_VEHICLES_MAX_MOTION_DELTA_PER_TICK.get() * 1.15D);
        double severity = clamp(effectiveMph / Math.max(1.0D, Config.WINDFIELD_STAGE5_MPH.get()), 0.0D, 1.35D);
        Vec3 windBlocksPerTick = safeVector(influence.wind.mphVector()).scale(MPH_TO_BLOCKS_PER_TICK);
        Vec3 relativeAir = windBlocksPerTick.subtract(aircraft.getDeltaMovement());
        double airborneFactor = aircraft.onGround() ? 0.72D : 1.0D;
        Vec3 force = relativeAir.scale(Config.IMMERSIVE_VEHICLES_WIND_FORCE_SCALE.get() * (0.10D + severity * 0.18D) * airborneFactor);
        force = capVector(force, maxDelta);

        // Suction is added after the wind force is capped, so the combined change can reach
        // maxDelta plus 1.35×maxDelta.
        if (influence.tornadic && influence.wind.distanceFromCore() <= influence.suctionRadius) {
            force = force.add(tornadoSuctionForce(influence, aircraft.position(), severity, maxDelta, aircraft.onGround()));
        }

        if (force.lengthSqr() <= 0.00000001D) {
            return;
        }

        // Setting hurtMarked makes the server resend the entity's velocity to clients, so the push
        // is not lost to client-side movement.
        aircraft.setDeltaMovement(aircraft.getDeltaMovement().add(force));
        aircraft.hasImpulse = true;
        aircraft.hurtMarked = true;
        applyAttitudeKick(aircraft, influence, effectiveMph);
    }

    /**
     * Iterates a copy of the storm list and skips storms with no position or whose state is
     * absorbed or decaying. The center takes the aircraft's own Y, so distances stay horizontal.
     * The suction radius is max(1.65×base radius, 4.2×max-wind radius, 18); for example, base 10
     * and max-wind radius 5 give 21.
     */
    private static StormInfluence strongestStormWind(ServerLevel level, Vec3 position) {
        StormInfluence best = StormInfluence.CALM;
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null) {
            return best;
        }
        for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
            if (!(object instanceof StormObject storm) || storm.pos == null) {
                continue;
            }
            DynamicStormState state = DynamicStormController.stateFor(storm);
            if (state.isAbsorbedOrDecaying()) {
                continue;
            }
            boolean tornadic = DynamicStormController.isDynamicVortex(storm);
            TornadoWindField.WindSample sample = tornadic
                    ? TornadoWindField.sample(storm, level, position)
                    : SupercellStructureService.sampleWind(storm, level, position);
            Vec3 center = new Vec3(storm.pos.x, position.y, storm.pos.z);
            double suctionRadius = Math.max(Math.max(sample.baseRadius() * 1.65D, sample.radiusMaxWind() * 4.20D), 18.0D);
            best = best.stronger(new StormInfluence(sample, center, tornadic, suctionRadius));
        }
        return best;
    }

    /**
     * A distance floor of 0.5 avoids dividing by zero at the core. Spin follows the sampled wind
     * direction, or is taken perpendicular to the radial when the horizontal wind is near zero.
     * closeness falls from 1 at the core to 0 at the suction radius, and spin is twice the inward
     * pull.
     */
    private static Vec3 tornadoSuctionForce(StormInfluence influence, Vec3 aircraftPos, double severity, double maxDelta, boolean onGround) {
        Vec3 fromCenter = new Vec3(aircraftPos.x - influence.center.x, 0.0D, aircraftPos.z - influence.center.z);
        double distance = Math.max(0.5D, fromCenter.length());
        Vec3 radialOut = fromCenter.scale(1.0D / distance);
        Vec3 inward = radialOut.scale(-1.0D);
        Vec3 orbital = horizontal(influence.wind.mphVector());
        orbital = orbital.lengthSqr() < 0.00001D ? new Vec3(-radialOut.z, 0.0D, radialOut.x) : orbital.normalize();

        double close = clamp(1.0D - influence.wind.distanceFromCore() / Math.max(1.0D, influence.suctionRadius), 0.0D, 1.0D);
        double groundLift = onGround ? 0.55D : 1.0D;
        Vec3 pull = inward.scale(maxDelta * 0.24D * close * severity);
        Vec3 spin = orbital.scale(maxDelta * 0.48D * close * severity);
        Vec3 lift = new Vec3(0.0D, Config.IMMERSIVE_VEHICLES_LIFT_FORCE_SCALE.get() * maxDelta * close * severity * groundLift, 0.0D);
        return capVector(pull.add(spin).add(lift), maxDelta * 1.35D);
    }

    /**
     * sideLoad is the cosine between the wind and the aircraft's right vector. Wind straight along
     * that vector at severity 1 yaws the aircraft by 3.2°, and the yaw change is capped at ±5.5°.
     * Pitch changes only while airborne: a 100 mph updraft at severity 1 changes it by -0.8°, and
     * the result stays within ±85°.
     */
    private static void applyAttitudeKick(Entity aircraft, StormInfluence influence, double effectiveMph) {
        Vec3 horizontalWind = horizontal(influence.wind.mphVector());
        if (horizontalWind.lengthSqr() < 0.0001D) {
            return;
        }
        double severity = clamp(effectiveMph / Math.max(1.0D, Config.WINDFIELD_STAGE5_MPH.get()), 0.0D, 1.25D);
        double yawRad = Math.toRadians(aircraft.getYRot());
        Vec3 right = new Vec3(Math.cos(yawRad), 0.0D, -Math.sin(yawRad));
        double sideLoad = horizontalWind.normalize().dot(right);
        float yawKick = (float) clamp(sideLoad * severity * 3.20D, -5.5D, 5.5D);
        aircraft.setYRot(aircraft.getYRot() + yawKick);

        if (!aircraft.onGround()) {
            float pitchKick = (float) clamp(-influence.wind.mphVector().y * 0.008D * severity, -3.5D, 3.5D);
            aircraft.setXRot(Mth.clamp(aircraft.getXRot() + pitchKick, -85.0F, 85.0F));
        }
    }

    private static Class<?> aircraftEntityClass() {
        if (classResolved) {
            return aircraftEntityClass;
        }
        classResolved = true;
        aircraftEntityClass = firstClass(
                "immersive_aircraft.entity.AircraftEntity",
                "immersive_aircraft.entity.VehicleEntity"
        );
        return aircraftEntityClass;
    }

    /**
     * Tries the names in order and returns the first class that loads, or null when none is
     * present.
     */
    private static Class<?> firstClass(String... classNames) {
        for (String className : classNames) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    private static Vec3 safeVector(Vec3 vector) {
        if (vector == null || !Double.isFinite(vector.x) || !Double.isFinite(vector.y) || !Double.isFinite(vector.z)) {
            return Vec3.ZERO;
        }
        return vector;
    }

    private static Vec3 horizontal(Vec3 vector) {
        Vec3 safe = safeVector(vector);
        return new Vec3(safe.x, 0.0D, safe.z);
    }

    /**
     * A non-finite input is treated as zero, and a non-positive limit always returns zero;
     * otherwise the vector is scaled down only if it is longer than the limit.
     */
    private static Vec3 capVector(Vec3 vector, double maxLength) {
        Vec3 safe = safeVector(vector);
        if (maxLength <= 0.0D) {
            return Vec3.ZERO;
        }
        double length = safe.length();
        return length > maxLength ? safe.scale(maxLength / length) : safe;
    }

    /**
     * Non-finite values map to min, so a NaN severity becomes 0 and adds no force.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    private record StormInfluence(TornadoWindField.WindSample wind, Vec3 center, boolean tornadic, double suctionRadius) {
        private static final StormInfluence CALM = new StormInfluence(TornadoWindField.WindSample.CALM, Vec3.ZERO, false, 0.0D);

        /**
         * Another influence replaces this one only when strictly stronger, so when two storms tie
         * the one seen first is kept.
         */
        private StormInfluence stronger(StormInfluence other) {
            double thisStrength = Math.max(wind.speedMph(), wind.strongestLocalMph());
            double otherStrength = Math.max(other.wind.speedMph(), other.wind.strongestLocalMph());
            return otherStrength > thisStrength ? other : this;
        }
    }
}
