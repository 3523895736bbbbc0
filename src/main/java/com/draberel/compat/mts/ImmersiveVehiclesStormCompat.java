/*
 * Applies storm wind to vehicle entities of a separately loaded vehicle mod, and reaches that
 * mod's classes only through reflection. On each scan interval, tick collects wrapper entities
 * near players and unwraps each one to its vehicle object. It hands that object to processVehicle,
 * which samples the strongest nearby wind and then pushes, tilts, stresses and stalls the vehicle,
 * and may eject its riders. Wind comes first from stream snapshots; the server's storm objects and
 * addon weather events are sampled only when no snapshot is stronger than the calm sample.
 * Reflective handles live in one lazily resolved MtsApi, per-vehicle stress lives in a static map
 * keyed by wrapper UUID, and any reflection or runtime failure turns the feature off for the rest
 * of the session.
 */
package com.draberel.compat.mts;

import com.draberel.Config;
import com.draberel.ExpandedWeather2Dynamics;
import com.draberel.weather.AddonWeatherEvent;
import com.draberel.weather.AddonWeatherEventService;
import com.draberel.weather.CompatHooks;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.DynamicStormState;
import com.draberel.weather.StormSubtype;
import com.draberel.weather.SupercellStructureService;
import com.draberel.weather.TornadoWindField;
import com.draberel.weather.WeatherDataStreamService;
import com.draberel.weather.WeatherPhysicalSnapshot;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class ImmersiveVehiclesStormCompat {
    /**
     * Converts miles per hour to blocks per tick, taking one block as one metre and twenty ticks
     * per second: 1 mph is 0.44704 m/s, and dividing by 20 gives 0.022352. A 100 mph wind
     * therefore becomes 2.2352 blocks per tick.
     */
    private static final double MPH_TO_BLOCKS_PER_TICK = 0.022352;

    /**
     * Stress and damage timing for each vehicle, keyed by the wrapper entity's UUID. Entries are
     * created on first processing and pruned in tick once unseen for more than 400 ticks. Only
     * tick and processVehicle touch it.
     */
    private static final Map<UUID, VehicleStormState> VEHICLE_STATES = new HashMap<>();

    /**
     * Cached reflection handles, set by the first successful resolve. It stays null after a
     * failure, and disabledForSession is then set as well.
     */
    private static MtsApi api;
    /**
     * Once true, tick returns at its first check for the rest of the process; nothing in this
     * class resets it.
     */
    private static boolean disabledForSession;
    /**
     * Makes sure only the first disableCompat call writes a warning.
     */
    private static boolean loggedDisabled;

    private ImmersiveVehiclesStormCompat() {
    }

    /**
     * Called every level tick, but does work only when game time is a multiple of the scan
     * interval. Example: an interval of 5 processes vehicles at game times 0, 5, 10 and so on.
     */
    public static void tick(ServerLevel level) {
        if (level == null || level.isClientSide || disabledForSession || !Config.IMMERSIVE_VEHICLES_ENABLED.get() || !CompatHooks.immersiveVehiclesLoaded()) {
            return;
        }
        // Floored at 1 so the modulo below never divides by zero.
        int scanInterval = Math.max(1, Config.IMMERSIVE_VEHICLES_SCAN_INTERVAL_TICKS.get());
        long gameTime = level.getGameTime();
        if (gameTime % scanInterval != 0L) {
            return;
        }
        // The first call does the reflective lookup. A failure returns null and sets
        // disabledForSession, so later ticks stop at the first check.
        MtsApi resolved = api();
        if (resolved == null) {
            return;
        }

        List<Entity> candidates = scanVehicleWrappers(level, resolved);
        // The count is checked before a vehicle is processed, so a limit of zero lets none
        // through.
        int maxVehicles = Math.max(0, Config.IMMERSIVE_VEHICLES_MAX_VEHICLES_PER_TICK.get());
        int processed = 0;
        // scanVehicleWrappers already drops repeats by entity id; this set also drops repeats by
        // UUID within this tick.
        Set<UUID> seen = new HashSet<>();
        for (Entity entity : candidates) {
            if (processed >= maxVehicles) {
                break;
            }
            if (entity == null || !seen.add(entity.getUUID())) {
                continue;
            }
            // A wrapper whose inner object is not the physics vehicle type gives null. It is
            // skipped and does not count toward the limit.
            Object vehicle = resolved.vehicleFromBuilder(entity);
            if (vehicle == null) {
                continue;
            }
            // A single failure on any vehicle disables the compat for the session and ends this
            // scan, so the rest of the list is left untouched this tick.
            try {
                processVehicle(level, gameTime, resolved, entity, vehicle);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                disableCompat("Immersive Vehicles storm compat failed while applying forces; disabling compat for this session.", ex);
                return;
            }
            // Only vehicles that were actually processed count toward the per-tick limit.
            processed++;
        }

        // Pruning comes after the interval check, so it runs only at game times that are multiples
        // of both 200 and the scan interval; with an interval of 3 that is every 600 ticks. An
        // entry is dropped once its lastSeenTick is more than 400 ticks old.
        if (gameTime % 200L == 0L) {
            VEHICLE_STATES.entrySet().removeIf(entry -> entry.getValue().lastSeenTick + 400L < gameTime);
        }
    }

    /**
     * Gathers wrapper entities in a box around each player: range blocks on each horizontal side
     * and 0.35 of range above and below. Example: a range setting of 64 gives a 128 by 128
     * footprint reaching 22.4 blocks above and below the player. The range is floored at 16.
     */
    private static List<Entity> scanVehicleWrappers(ServerLevel level, MtsApi resolved) {
        double range = Math.max(16.0, Config.IMMERSIVE_VEHICLES_SCAN_RANGE_BLOCKS.get());
        List<Entity> candidates = new ArrayList<>();
        // Players close together share entities; the id set keeps each entity once, in the order
        // it was first found.
        Set<Integer> seen = new HashSet<>();
        for (Player player : level.players()) {
            AABB box = new AABB(
                    player.getX() - range,
                    player.getY() - range * 0.35,
                    player.getZ() - range,
                    player.getX() + range,
                    player.getY() + range * 0.35,
                    player.getZ() + range);
            // The predicate keeps only entities of the wrapper class.
            for (Entity entity : level.getEntities((Entity) null, box, resolved::isBuilderEntity)) {
                if (seen.add(entity.getId())) {
                    candidates.add(entity);
                }
            }
        }
        return candidates;
    }

    /**
     * Computes one scan's storm effect on a vehicle in a fixed order: sample wind, update state,
     * push, tilt, stress, stall, eject. Reflection errors propagate to tick, which disables the
     * compat.
     */
    private static void processVehicle(ServerLevel level, long gameTime, MtsApi resolved, Entity wrapper, Object vehicle) throws ReflectiveOperationException {
        // The vehicle's own position field is used first; the wrapper's position is used only when
        // that field is null.
        Vec3 vehiclePos = resolved.readVehiclePosition(vehicle, wrapper.position());
        StormInfluence influence = strongestStormWind(level, vehiclePos);
        // Takes the larger of the sampled speed and the strongest local gust.
        double windMph = Math.max(influence.wind.speedMph(), influence.wind.strongestLocalMph());
        // lastSeenTick is updated before the calm check, so a vehicle in still air is still seen
        // and is not pruned while players stay near it.
        VehicleStormState state = VEHICLE_STATES.computeIfAbsent(wrapper.getUUID(), ignored -> new VehicleStormState());
        state.lastSeenTick = gameTime;
        // Below 3 mph, or with a near-zero wind vector, no force is applied and stress bleeds off
        // by 0.04 per scan. From 1.0 stress that takes 25 scans to reach zero.
        if (windMph < 3.0 || influence.wind.mphVector().lengthSqr() < 0.0001) {
            state.stress = Math.max(0.0, state.stress - 0.04);
            return;
        }

        Vec3 currentMotion = resolved.readVehicleMotion(vehicle);
        Vec3 windBlocksPerTick = safeVector(influence.wind.mphVector()).scale(MPH_TO_BLOCKS_PER_TICK);
        // Force follows the wind relative to the vehicle. A vehicle already moving with the wind
        // feels less push, and one moving against it feels more.
        Vec3 relativeAir = windBlocksPerTick.subtract(currentMotion);
        Vec3 windHorizontal = horizontal(influence.wind.mphVector());
        // ZERO here is the shared constant, and applyRollStress and the exposure check below test
        // for it by reference.
        Vec3 windDir = windHorizontal.lengthSqr() < 0.00001 ? Vec3.ZERO : windHorizontal.normalize();
        double yawDegrees = resolved.vehicleYawDegrees(vehicle);
        // Yaw 0 gives forward (0,0,1) and right (1,0,0); yaw 90 gives forward (1,0,0) and right
        // (0,0,-1).
        Vec3 forward = new Vec3(Math.sin(Math.toRadians(yawDegrees)), 0.0, Math.cos(Math.toRadians(yawDegrees)));
        Vec3 right = new Vec3(forward.z, 0.0, -forward.x);
        // A pure crosswind gives 1.0 and a pure head or tail wind gives 0.45. A 45 degree wind
        // gives about 0.71 + 0.32 = 1.03. With no direction a fixed 0.35 is used.
        double sideExposure = windDir == Vec3.ZERO ? 0.35 : Math.abs(windDir.dot(right)) + Math.abs(windDir.dot(forward)) * 0.45;
        double crossSection = clamp(resolved.crossSection(vehicle), 0.6, 24.0);
        // Mass is floored at 120 so massFactor stays bounded. massFactor is 1.0 at 1200 and 0.5 at
        // 2400; at 120 the ratio of 10 clamps to 2.35.
        double mass = Math.max(120.0, resolved.mass(vehicle));
        double massFactor = clamp(1200.0 / mass, 0.15, 2.35);
        // Cross section is divided by 3.0, the value crossSection falls back to, so an unknown
        // vehicle in a pure crosswind gets exposure 1.0. An area of 12 in a pure crosswind gives
        // 2.0, which clamps to 1.75.
        double exposure = clamp(sideExposure * Math.sqrt(crossSection / 3.0), 0.2, 1.75);
        // Severity is wind divided by the stage-5 wind setting, capped at 1.2. With that setting
        // at 200, a 100 mph wind gives 0.5.
        double severity = clamp(windMph / Math.max(1.0, Config.WINDFIELD_STAGE5_MPH.get()), 0.0, 1.2);
        // maxDelta caps each velocity change per scan. At zero or below, capVector returns ZERO
        // and applyRollStress returns early, so all pushes and tilts stop.
        double maxDelta = Math.max(0.0, Config.IMMERSIVE_VEHICLES_MAX_MOTION_DELTA_PER_TICK.get());

        // Severity enters squared. Example: scale setting 1, severity 0.5, exposure 1 and
        // massFactor 1 give 0.25 x 0.09 = 0.0225, so a relative air speed of 2.2 blocks per tick
        // yields a push of about 0.05 before the cap.
        double forceScale = Config.IMMERSIVE_VEHICLES_WIND_FORCE_SCALE.get() * severity * severity * exposure * massFactor * 0.09;
        Vec3 force = capVector(relativeAir.scale(forceScale), maxDelta);

        // Suction applies only to tornadic sources, and only while the vehicle is inside their
        // suction radius.
        if (influence.tornadic && influence.wind.distanceFromCore() <= influence.suctionRadius) {
            force = force.add(tornadoSuctionForce(influence, vehiclePos, massFactor, severity, maxDelta));
            // close runs from 0 at the suction edge to 1 at the core; with radius 33 and distance
            // 8 it is about 0.76. reduceGroundContact ignores values below 0.66, so 0.66 is the
            // threshold that takes effect.
            double close = clamp(1.0 - influence.wind.distanceFromCore() / Math.max(1.0, influence.suctionRadius), 0.0, 1.0);
            if (close > 0.48) {
                resolved.reduceGroundContact(vehicle, close);
            }
        }
        // The wind part and the suction part were capped separately, and their sum can exceed
        // maxDelta, so the total is capped again.
        if (force.lengthSqr() > 1.0e-8) {
            resolved.addMotion(vehicle, capVector(force, maxDelta));
        }

        applyRollStress(resolved, vehicle, windDir, forward, right, severity, exposure, massFactor, maxDelta);
        applyStressAndDamage(resolved, vehicle, state, gameTime, influence, windMph, severity, exposure);
        applyStall(resolved, vehicle, influence, windMph);
        applyOpenCockpitEjection(resolved, vehicle, influence, windMph);
    }

    /**
     * Builds a pull toward the circulation centre, a spin along the wind and an upward lift, each
     * scaled by how close the vehicle is to the core. Pull and lift scale with massFactor, so
     * lighter vehicles are drawn in and lifted more; spin does not scale with it.
     */
    private static Vec3 tornadoSuctionForce(StormInfluence influence, Vec3 vehiclePos, double massFactor, double severity, double maxDelta) {
        Vec3 center = influence.center;
        Vec3 fromCenter = new Vec3(vehiclePos.x - center.x, 0.0, vehiclePos.z - center.z);
        // Floored at 0.5, so a vehicle at the exact centre gets a zero radial direction instead of
        // a division by zero.
        double distance = Math.max(0.5, fromCenter.length());
        Vec3 radialOut = fromCenter.scale(1.0 / distance);
        Vec3 inward = radialOut.scale(-1.0);
        Vec3 orbital = horizontal(influence.wind.mphVector());
        // Without a usable wind vector, spin falls back to the direction perpendicular to the
        // outward radial.
        orbital = orbital.lengthSqr() < 0.00001 ? new Vec3(-radialOut.z, 0.0, radialOut.x) : orbital.normalize();
        double close = clamp(1.0 - influence.wind.distanceFromCore() / Math.max(1.0, influence.suctionRadius), 0.0, 1.0);
        // Lift is a config multiple of maxDelta. With scale 1, maxDelta 0.5, close 0.8, severity 1
        // and massFactor 1, it is 0.4 blocks per tick upward before the final cap.
        double lift = Config.IMMERSIVE_VEHICLES_LIFT_FORCE_SCALE.get() * maxDelta * close * severity * massFactor;
        Vec3 pull = inward.scale(maxDelta * 0.22 * close * severity * massFactor);
        Vec3 spin = orbital.scale(maxDelta * 0.42 * close * severity);
        return capVector(pull.add(spin).add(0.0, lift, 0.0), maxDelta);
    }

    /**
     * Nudges pitch and roll according to the wind's angle to the vehicle, but only when the side
     * component exceeds 0.18 or the head component exceeds 0.55. Example: torque 1 and a wind
     * blowing exactly along right give roll +0.34 and pitch 0. addRotation clamps pitch to 0.45
     * and roll to 0.75 per call.
     */
    private static void applyRollStress(MtsApi resolved, Object vehicle, Vec3 windDir, Vec3 forward, Vec3 right, double severity, double exposure, double massFactor, double maxDelta) throws ReflectiveOperationException {
        if (windDir == Vec3.ZERO || maxDelta <= 0.0) {
            return;
        }
        double side = clamp(windDir.dot(right), -1.0, 1.0);
        double head = clamp(windDir.dot(forward), -1.0, 1.0);
        double torque = Config.IMMERSIVE_VEHICLES_FLIP_TORQUE_SCALE.get() * severity * exposure * massFactor;
        if (Math.abs(side) > 0.18 || Math.abs(head) > 0.55) {
            resolved.addRotation(vehicle, -head * torque * 0.18, side * torque * 0.34);
        }
    }

    /**
     * Accumulates stress from winds of at least 80 mph and from closeness to a tornado core. It
     * subtracts 0.018 each scan and keeps the result between 0 and 6.
     */
    private static void applyStressAndDamage(MtsApi resolved, Object vehicle, VehicleStormState state, long gameTime, StormInfluence influence, double windMph, double severity, double exposure) throws ReflectiveOperationException {
        double stressGain = 0.0;
        if (windMph >= 80.0) {
            // At 190 mph the base is (120/120)^1.35 = 1, so with exposure 1 this adds 0.08 per
            // scan. At exactly 80 mph it adds about 0.0028.
            stressGain += Math.pow((windMph - 70.0) / 120.0, 1.35) * exposure * 0.08;
        }
        if (influence.tornadic && influence.wind.distanceFromCore() <= influence.suctionRadius) {
            double close = clamp(1.0 - influence.wind.distanceFromCore() / Math.max(1.0, influence.suctionRadius), 0.0, 1.0);
            // Near the core this adds up to 0.18 x severity per scan, falling off with the square
            // of close.
            stressGain += close * close * severity * 0.18;
        }
        state.stress = clamp(state.stress + stressGain - 0.018, 0.0, 6.0);
        // Damage fires only with the setting on, stress above 1.0, and at least 20 game ticks
        // since the last hit.
        if (!Config.IMMERSIVE_VEHICLES_STRUCTURAL_STRESS_DAMAGE.get() || state.stress <= 1.0 || gameTime < state.nextDamageTick) {
            return;
        }
        // Example: stress 2.0 deals 0.56 damage and then drops to 1.44. The amount is kept between
        // 0.15 and 2.5.
        resolved.applyStressDamage(vehicle, clamp(state.stress * 0.28, 0.15, 2.5));
        state.nextDamageTick = gameTime + 20L;
        state.stress *= 0.72;
    }

    /**
     * Triggers when the wind reaches the stall setting, or when the vehicle is inside a tornado's
     * dense core. The core reaches 2.2 times the radius of maximum wind, but never less than 10
     * blocks.
     */
    private static void applyStall(MtsApi resolved, Object vehicle, StormInfluence influence, double windMph) throws ReflectiveOperationException {
        if (!Config.IMMERSIVE_VEHICLES_STALLING_ENABLED.get()) {
            return;
        }
        double stallThreshold = Math.max(1.0, Config.IMMERSIVE_VEHICLES_STALL_WIND_MPH.get());
        boolean denseCore = influence.tornadic && influence.wind.distanceFromCore() <= Math.max(influence.wind.radiusMaxWind() * 2.2, 10.0);
        if (windMph >= stallThreshold || denseCore) {
            // Intensity is wind divided by the threshold, clamped to 0.35 through 1.75, so a dense
            // core with weak wind still gives 0.35. Example: threshold 100 and 120 mph give 1.2,
            // which stops engines and zeroes fuel flow as well as cutting rpm.
            double intensity = clamp(windMph / stallThreshold, 0.35, 1.75);
            resolved.stallEngines(vehicle, intensity);
        }
    }

    /**
     * Ejects riders of open-top vehicles, only for tornadic sources at or above the ejection wind
     * setting.
     */
    private static void applyOpenCockpitEjection(MtsApi resolved, Object vehicle, StormInfluence influence, double windMph) throws ReflectiveOperationException {
        if (!Config.IMMERSIVE_VEHICLES_OPEN_COCKPIT_EJECT.get() || !influence.tornadic || windMph < Config.IMMERSIVE_VEHICLES_OPEN_COCKPIT_EJECT_MPH.get() || !resolved.isOpenTop(vehicle)) {
            return;
        }
        // 0.00804672 is 0.36 times MPH_TO_BLOCKS_PER_TICK. At 150 mph the horizontal impulse is
        // about 1.21, under the 1.8 cap, and a fixed 0.42 is added upward.
        Vec3 impulse = capVector(safeVector(influence.wind.mphVector()).scale(0.00804672), 1.8).add(0.0, 0.42, 0.0);
        resolved.ejectOpenSeats(vehicle, impulse);
    }

    /**
     * Samples each wind source at the position and keeps the one with the highest speed or gust;
     * on a tie the earlier source stays. Snapshots are checked first, and if any of them beats the
     * calm sample, storm objects and addon events are not consulted.
     */
    private static StormInfluence strongestStormWind(ServerLevel level, Vec3 position) {
        StormInfluence best = StormInfluence.CALM;
        for (WeatherPhysicalSnapshot snapshot : WeatherDataStreamService.snapshots(level)) {
            TornadoWindField.WindSample sample = snapshot.sampleAt(position);
            boolean tornadic = snapshot.subtype() == StormSubtype.TORNADO
                    || snapshot.subtype() == StormSubtype.SATELLITE_TORNADO
                    || snapshot.subtype() == StormSubtype.LANDSPOUT
                    || snapshot.subtype() == StormSubtype.WATERSPOUT
                    || snapshot.subtype() == StormSubtype.DUST_DEVIL
                    || snapshot.subtype() == StormSubtype.GUSTNADO;
            // Suction radius is the largest of 1.65 x base radius, 4.2 x radius of maximum wind,
            // and 18. Base 20 and rmw 5 give max(33, 21, 18) = 33.
            double suctionRadius = Math.max(Math.max(sample.baseRadius() * 1.65, sample.radiusMaxWind() * 4.2), 18.0);
            best = best.stronger(new StormInfluence(sample, snapshot.circulationPosition(), tornadic, suctionRadius));
        }
        if (best != StormInfluence.CALM) {
            return best;
        }

        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager != null) {
            // Iterates over a copy, so changes to the manager's list during sampling do not
            // disturb this loop.
            for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
                if (object instanceof StormObject storm) {
                    if (storm.pos == null) {
                        continue;
                    }
                    DynamicStormState state = DynamicStormController.stateFor(storm);
                    // Absorbed or decaying storms contribute no wind.
                    if (state.isAbsorbedOrDecaying()) {
                        continue;
                    }
                    boolean tornadic = DynamicStormController.isDynamicVortex(storm);
                    // Dynamic vortices use the tornado wind field; other storms use the supercell
                    // structure sampler.
                    TornadoWindField.WindSample sample = tornadic
                            ? TornadoWindField.sample(storm, level, position)
                            : SupercellStructureService.sampleWind(storm, level, position);
                    // The centre takes the vehicle's own y, so later distance checks are
                    // effectively horizontal.
                    Vec3 center = new Vec3(storm.pos.x, position.y, storm.pos.z);
                    double suctionRadius = Math.max(Math.max(sample.baseRadius() * 1.65, sample.radiusMaxWind() * 4.2), 18.0);
                    best = best.stronger(new StormInfluence(sample, center, tornadic, suctionRadius));
                }
            }
        }

        for (AddonWeatherEvent event : AddonWeatherEventService.activeEvents(level)) {
            TornadoWindField.WindSample sample = sampleAddonEventWind(event, position);
            // Line events use the nearest point on their segment as the centre, so suction pulls
            // toward the line.
            Vec3 center = event.isLine()
                    ? closestPointOnSegment(position, event.lineStart(), event.lineEnd())
                    : new Vec3(event.position().x, position.y, event.position().z);
            boolean tornadic = event.type() == StormSubtype.LANDSPOUT
                    || event.type() == StormSubtype.WATERSPOUT
                    || event.type() == StormSubtype.DUST_DEVIL
                    || event.type() == StormSubtype.GUSTNADO
                    || event.type() == StormSubtype.SATELLITE_TORNADO
                    || event.type() == StormSubtype.TORNADO;
            // Addon events use 4 x event radius for suction, floored at 16, instead of the formula
            // used for snapshots and storms.
            best = best.stronger(new StormInfluence(sample, center, tornadic, Math.max(event.radius() * 4.0, 16.0)));
        }
        return best;
    }

    /**
     * Point events use a vortex profile. Tangential speed grows linearly to the event maximum at
     * rmw, then decays as (rmw/r)^0.86, and the wind is calm beyond 4 x rmw. Example: a maximum of
     * 100 mph and rmw 10 give 50 mph at r = 5, about 55 mph at r = 20, and calm at r = 45.
     */
    private static TornadoWindField.WindSample sampleAddonEventWind(AddonWeatherEvent event, Vec3 position) {
        if (event == null) {
            return TornadoWindField.WindSample.CALM;
        }
        if (event.isLine()) {
            return sampleLineWind(event, position);
        }
        Vec3 center = new Vec3(event.position().x, position.y, event.position().z);
        Vec3 fromCenter = position.subtract(center);
        // Horizontal distance, floored at 0.4 so the radial division below is defined at the
        // centre.
        double radius = Math.max(0.4, Math.sqrt(fromCenter.x * fromCenter.x + fromCenter.z * fromCenter.z));
        double rmw = Math.max(1.2, event.radius());
        if (radius > rmw * 4.0) {
            return TornadoWindField.WindSample.CALM;
        }
        double max = event.maxWindMph();
        double tangential = radius <= rmw ? max * (radius / rmw) : max * Math.pow(rmw / radius, 0.86);
        Vec3 radial = fromCenter.scale(1.0 / radius);
        Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
        // Inflow turns the wind inward by a fraction of the tangential speed: 0.10 for dust
        // devils, 0.055 for gustnadoes, 0.24 for waterspouts and 0.18 for other types.
        double inflow = event.type() == StormSubtype.DUST_DEVIL ? 0.10
                : event.type() == StormSubtype.GUSTNADO ? 0.055
                : event.type() == StormSubtype.WATERSPOUT ? 0.24 : 0.18;
        Vec3 vector = tangent.scale(tangential).add(radial.scale(-tangential * inflow));
        return new TornadoWindField.WindSample(vector, vector.length(), vector.length(), radius, rmw * 2.0, rmw);
    }

    /**
     * Line events blow uniformly along the event's horizontal motion, or perpendicular to the line
     * when the event is not moving. Speed falls off linearly to zero at the event radius. Example:
     * radius 20 and distance 5 give falloff 0.75, so a 60 mph event gives 45 mph.
     */
    private static TornadoWindField.WindSample sampleLineWind(AddonWeatherEvent event, Vec3 position) {
        Vec3 start = event.lineStart();
        Vec3 end = event.lineEnd();
        if (start == null || end == null) {
            return TornadoWindField.WindSample.CALM;
        }
        Vec3 closest = closestPointOnSegment(position, start, end);
        double distance = Math.sqrt(horizontalDistanceSqr(position, closest));
        if (distance > event.radius()) {
            return TornadoWindField.WindSample.CALM;
        }
        Vec3 line = end.subtract(start);
        // A vertical or zero-length line takes the x axis as its direction.
        Vec3 along = line.horizontalDistanceSqr() < 0.00001 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(line.x, 0.0, line.z).normalize();
        Vec3 motion = event.motion();
        Vec3 forward = motion != null && motion.horizontalDistanceSqr() > 0.00001 ? new Vec3(motion.x, 0.0, motion.z).normalize() : new Vec3(-along.z, 0.0, along.x);
        double falloff = clamp(1.0 - distance / Math.max(1.0, event.radius()), 0.0, 1.0);
        Vec3 vector = forward.scale(event.maxWindMph() * falloff);
        return new TornadoWindField.WindSample(vector, vector.length(), vector.length(), distance, event.radius(), event.radius() * 0.5);
    }

    /**
     * Projects the point onto the segment in the horizontal plane only and returns the result at
     * the point's own y. Example: a segment from (0,0) to (10,0) in x and z, and a point at x 4, z
     * 3, give t 0.4 and (4, y, 0). A point beyond either end clamps to that end.
     */
    private static Vec3 closestPointOnSegment(Vec3 point, Vec3 start, Vec3 end) {
        // With a null endpoint the point itself is returned, or ZERO when the point is null.
        if (point == null || start == null || end == null) {
            return point == null ? Vec3.ZERO : point;
        }
        Vec3 ab = end.subtract(start);
        double lengthSqr = ab.x * ab.x + ab.z * ab.z;
        if (lengthSqr <= 0.00001) {
            return new Vec3(start.x, point.y, start.z);
        }
        double t = ((point.x - start.x) * ab.x + (point.z - start.z) * ab.z) / lengthSqr;
        t = clamp(t, 0.0, 1.0);
        return new Vec3(start.x + ab.x * t, point.y, start.z + ab.z * t);
    }

    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /**
     * Resolves the reflection handles once and caches them. On failure the compat disables itself,
     * and tick's check of disabledForSession stops any further attempts.
     */
    private static MtsApi api() {
        if (api != null) {
            return api;
        }
        try {
            api = MtsApi.resolve();
            if (api == null) {
                disableCompat("Immersive Vehicles/MTS is loaded, but the expected 1.21.1 wrapper classes were not found. Storm vehicle compat is disabled.", null);
            }
        } catch (ReflectiveOperationException | LinkageError ex) {
            disableCompat("Immersive Vehicles storm compat could not resolve MTS internals; disabling compat for this session.", ex);
        }
        return api;
    }

    /**
     * Sets the disabled flag on every call but logs only the first message; a throwable, when
     * given, is logged with its stack trace.
     */
    private static void disableCompat(String message, Throwable throwable) {
        disabledForSession = true;
        if (!loggedDisabled) {
            loggedDisabled = true;
            if (throwable == null) {
                ExpandedWeather2Dynamics.LOGGER.warn(message);
            } else {
                ExpandedWeather2Dynamics.LOGGER.warn(message, throwable);
            }
        }
    }

    /**
     * Cleans the vector first, then drops its vertical part; null or non-finite input gives ZERO.
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 safe = safeVector(vector);
        return new Vec3(safe.x, 0.0, safe.z);
    }

    /**
     * Maps null, and any vector with a NaN or infinite component, to ZERO. A bad sample then
     * produces no force instead of writing non-finite values into vehicle motion.
     */
    private static Vec3 safeVector(Vec3 vector) {
        if (vector == null || !Double.isFinite(vector.x) || !Double.isFinite(vector.y) || !Double.isFinite(vector.z)) {
            return Vec3.ZERO;
        }
        return vector;
    }

    /**
     * Scales the vector down to maxLength when it is longer; a maxLength of zero or below gives
     * ZERO. Example: (3,0,4) with a cap of 2.5 becomes (1.5,0,2).
     */
    private static Vec3 capVector(Vec3 vector, double maxLength) {
        Vec3 safe = safeVector(vector);
        if (maxLength <= 0.0) {
            return Vec3.ZERO;
        }
        double length = safe.length();
        return length > maxLength ? safe.scale(maxLength / length) : safe;
    }

    /**
     * Non-finite values map to min, so NaN falls to the lower bound instead of passing through
     * Math.max and Math.min.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * One wind source's effect at the vehicle: its sample, the circulation centre, whether it is a
     * vortex type, and the radius within which suction applies.
     */
    private record StormInfluence(TornadoWindField.WindSample wind, Vec3 center, boolean tornadic, double suctionRadius) {
        /**
         * Starting value for strongestStormWind, which detects that no source won by comparing
         * against this instance by identity.
         */
        private static final StormInfluence CALM = new StormInfluence(TornadoWindField.WindSample.CALM, Vec3.ZERO, false, 0.0);

        /**
         * Returns other only when its larger of speed and gust strictly exceeds this one's, so the
         * first of equal sources wins.
         */
        private StormInfluence stronger(StormInfluence other) {
            double thisStrength = Math.max(wind.speedMph(), wind.strongestLocalMph());
            double otherStrength = Math.max(other.wind.speedMph(), other.wind.strongestLocalMph());
            return otherStrength > thisStrength ? other : this;
        }
    }

    /**
     * Per-vehicle memory carried across scans.
     */
    private static final class VehicleStormState {
        /**
         * Game time of the last scan that processed the vehicle; tick's pruning reads it.
         */
        private long lastSeenTick;
        /**
         * Earliest game time for the next stress damage hit. It starts at 0, so the first hit is
         * not delayed.
         */
        private long nextDamageTick;
        /**
         * Accumulated structural stress, kept between 0 and 6.
         */
        private double stress;
    }

    /**
     * Holds reflective handles into the vehicle mod and wraps each read or write on its objects.
     * Handles looked up with requireField must exist or resolve fails. Handles from the optional
     * lookups may be null, and the methods that use them then skip that effect.
     */
    private static final class MtsApi {
        private final Class<?> builderClass;
        private final Class<?> vehicleClass;
        private final Class<?> pointClass;
        private final Class<?> partSeatClass;
        private final Class<?> partEngineClass;
        /**
         * Field on the wrapper entity that holds the mod's inner object.
         */
        private final Field builderEntityField;
        private final Field positionField;
        private final Field motionField;
        private final Field orientationField;
        private final Field rotationField;
        private final Field currentMassField;
        private final Field velocityField;
        private final Field groundDeviceCollectiveField;
        private final Field openTopVarField;
        private final Field allPartsField;
        private final Field definitionField;
        /**
         * Coordinates of the mod's point type. This class also uses them on rotation angle points,
         * reading y as yaw and adding its pitch and roll deltas to x and z.
         */
        private final Field pointXField;
        private final Field pointYField;
        private final Field pointZField;
        private final Field rotationAnglesField;
        private final Field computedValueField;
        private final Field computedActiveField;
        private final Field seatRiderField;
        private final Method seatRemoveRiderMethod;
        private final Field engineRunningField;
        private final Field engineRpmField;
        private final Field engineFuelFlowField;
        private final Method vehicleAttackMethod;
        private final Constructor<?> damageConstructor;

        private MtsApi(Class<?> builderClass,
                       Class<?> vehicleClass,
                       Class<?> pointClass,
                       Class<?> partSeatClass,
                       Class<?> partEngineClass,
                       Field builderEntityField,
                       Field positionField,
                       Field motionField,
                       Field orientationField,
                       Field rotationField,
                       Field currentMassField,
                       Field velocityField,
                       Field groundDeviceCollectiveField,
                       Field openTopVarField,
                       Field allPartsField,
                       Field definitionField,
                       Field pointXField,
                       Field pointYField,
                       Field pointZField,
                       Field rotationAnglesField,
                       Field computedValueField,
                       Field computedActiveField,
                       Field seatRiderField,
                       Method seatRemoveRiderMethod,
                       Field engineRunningField,
                       Field engineRpmField,
                       Field engineFuelFlowField,
                       Method vehicleAttackMethod,
                       Constructor<?> damageConstructor) {
            this.builderClass = builderClass;
            this.vehicleClass = vehicleClass;
            this.pointClass = pointClass;
            this.partSeatClass = partSeatClass;
            this.partEngineClass = partEngineClass;
            this.builderEntityField = builderEntityField;
            this.positionField = positionField;
            this.motionField = motionField;
            this.orientationField = orientationField;
            this.rotationField = rotationField;
            this.currentMassField = currentMassField;
            this.velocityField = velocityField;
            this.groundDeviceCollectiveField = groundDeviceCollectiveField;
            this.openTopVarField = openTopVarField;
            this.allPartsField = allPartsField;
            this.definitionField = definitionField;
            this.pointXField = pointXField;
            this.pointYField = pointYField;
            this.pointZField = pointZField;
            this.rotationAnglesField = rotationAnglesField;
            this.computedValueField = computedValueField;
            this.computedActiveField = computedActiveField;
            this.seatRiderField = seatRiderField;
            this.seatRemoveRiderMethod = seatRemoveRiderMethod;
            this.engineRunningField = engineRunningField;
            this.engineRpmField = engineRpmField;
            this.engineFuelFlowField = engineFuelFlowField;
            this.vehicleAttackMethod = vehicleAttackMethod;
            this.damageConstructor = damageConstructor;
        }

        /**
         * Looks up all classes and handles at once. A missing class or required field throws, and
         * api() turns that into a session disable. The wrapper class is tried under two package
         * names, and the first that loads wins.
         */
        private static MtsApi resolve() throws ReflectiveOperationException {
            Class<?> builder = firstClass(
                    "mcinterface1211.BuilderEntityExisting",
                    "mcinterfaceforge1211.BuilderEntityExisting");
            Class<?> vehicle = Class.forName("minecrafttransportsimulator.entities.instances.EntityVehicleF_Physics");
            Class<?> point = Class.forName("minecrafttransportsimulator.baseclasses.Point3D");
            Class<?> seat = Class.forName("minecrafttransportsimulator.entities.instances.PartSeat");
            Class<?> engine = Class.forName("minecrafttransportsimulator.entities.instances.PartEngine");
            Class<?> rotationMatrix = Class.forName("minecrafttransportsimulator.baseclasses.RotationMatrix");
            Class<?> computedVariable = Class.forName("minecrafttransportsimulator.baseclasses.ComputedVariable");
            Class<?> damage = Class.forName("minecrafttransportsimulator.baseclasses.Damage");

            Field builderEntity = requireField(builder, "entity");
            Field position = requireField(vehicle, "position");
            Field motion = requireField(vehicle, "motion");
            Field orientation = requireField(vehicle, "orientation");
            Field rotation = requireField(vehicle, "rotation");
            Field currentMass = requireField(vehicle, "currentMass");
            Field velocity = requireField(vehicle, "velocity");
            // Optional; without it reduceGroundContact does nothing.
            Field groundDeviceCollective = optionalField(vehicle, "groundDeviceCollective");
            // Optional; without it isOpenTop falls back to the definition flag.
            Field openTopVar = optionalField(vehicle, "openTopVar");
            Field allParts = requireField(vehicle, "allParts");
            Field definition = optionalField(vehicle, "definition");

            Field pointX = requireField(point, "x");
            Field pointY = requireField(point, "y");
            Field pointZ = requireField(point, "z");
            Field angles = requireField(rotationMatrix, "angles");
            Field currentValue = optionalField(computedVariable, "currentValue");
            Field isActive = optionalField(computedVariable, "isActive");

            // Seat and engine handles are optional; a missing one switches off only the matching
            // part of ejection or stalling.
            Field seatRider = optionalField(seat, "rider");
            Method removeRider = optionalMethod(seat, "removeRider");
            Field engineRunning = optionalField(engine, "running");
            Field engineRpm = optionalField(engine, "rpm");
            Field engineFuelFlow = optionalField(engine, "fuelFlow");

            // Either may be null, in which case applyStressDamage does nothing.
            Method attack = optionalAttackMethod(vehicle, damage);
            Constructor<?> damageCtor = optionalDamageConstructor(damage);
            return new MtsApi(
                    builder,
                    vehicle,
                    point,
                    seat,
                    engine,
                    builderEntity,
                    position,
                    motion,
                    orientation,
                    rotation,
                    currentMass,
                    velocity,
                    groundDeviceCollective,
                    openTopVar,
                    allParts,
                    definition,
                    pointX,
                    pointY,
                    pointZ,
                    angles,
                    currentValue,
                    isActive,
                    seatRider,
                    removeRider,
                    engineRunning,
                    engineRpm,
                    engineFuelFlow,
                    attack,
                    damageCtor);
        }

        /**
         * Used as the entity search predicate in scanVehicleWrappers.
         */
        private boolean isBuilderEntity(Entity entity) {
            return entity != null && builderClass.isInstance(entity);
        }

        /**
         * Returns the inner object only when it is the physics vehicle type; an access failure
         * gives null instead of an exception.
         */
        private Object vehicleFromBuilder(Entity entity) {
            if (!isBuilderEntity(entity)) {
                return null;
            }
            try {
                Object wrapped = builderEntityField.get(entity);
                return vehicleClass.isInstance(wrapped) ? wrapped : null;
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }

        private Vec3 readVehiclePosition(Object vehicle, Vec3 fallback) throws ReflectiveOperationException {
            Object point = positionField.get(vehicle);
            return point == null ? fallback : readPoint(point);
        }

        /**
         * A null motion point reads as no movement.
         */
        private Vec3 readVehicleMotion(Object vehicle) throws ReflectiveOperationException {
            Object point = motionField.get(vehicle);
            return point == null ? Vec3.ZERO : readPoint(point);
        }

        /**
         * Adds to the vehicle's motion point in place, so the change persists on the vehicle
         * object.
         */
        private void addMotion(Object vehicle, Vec3 delta) throws ReflectiveOperationException {
            Object point = motionField.get(vehicle);
            if (point == null) {
                return;
            }
            addToPoint(point, delta);
        }

        /**
         * Changes the rotation angles in place by adding the clamped deltas to x and z; y is left
         * untouched.
         */
        private void addRotation(Object vehicle, double pitchDelta, double rollDelta) throws ReflectiveOperationException {
            Object rotation = rotationField.get(vehicle);
            if (rotation == null) {
                return;
            }
            Object angles = rotationAnglesField.get(rotation);
            if (angles == null) {
                return;
            }
            double x = pointXField.getDouble(angles);
            double z = pointZField.getDouble(angles);
            pointXField.setDouble(angles, x + clamp(pitchDelta, -0.45, 0.45));
            pointZField.setDouble(angles, z + clamp(rollDelta, -0.75, 0.75));
        }

        /**
         * Yaw is the y angle of the orientation; a missing orientation or angles point reads as 0.
         */
        private double vehicleYawDegrees(Object vehicle) throws ReflectiveOperationException {
            Object orientation = orientationField.get(vehicle);
            if (orientation == null) {
                return 0.0;
            }
            Object angles = rotationAnglesField.get(orientation);
            if (angles == null) {
                return 0.0;
            }
            return pointYField.getDouble(angles);
        }

        /**
         * A mass that is not a number, or is non-finite, reads as 1200, which makes massFactor 1.
         */
        private double mass(Object vehicle) throws ReflectiveOperationException {
            Object mass = currentMassField.get(vehicle);
            if (mass instanceof Number number && Double.isFinite(number.doubleValue())) {
                return number.doubleValue();
            }
            return 1200.0;
        }

        /**
         * Tries an area field on the definition's motorized section, then width times height, and
         * otherwise falls back to 3.0. A reflection failure at any step also gives 3.0.
         */
        private double crossSection(Object vehicle) {
            try {
                Object definition = definitionField == null ? null : definitionField.get(vehicle);
                Object motorized = definition == null ? null : fieldValue(definition, "motorized");
                Object cross = motorized == null ? null : fieldValue(motorized, "crossSectionalArea", "crossSection");
                if (cross instanceof Number number && Double.isFinite(number.doubleValue())) {
                    return number.doubleValue();
                }
                Object width = motorized == null ? null : fieldValue(motorized, "width");
                Object height = motorized == null ? null : fieldValue(motorized, "height");
                if (width instanceof Number widthNumber && height instanceof Number heightNumber) {
                    return widthNumber.doubleValue() * heightNumber.doubleValue();
                }
            } catch (ReflectiveOperationException ignored) {
            }
            return 3.0;
        }

        /**
         * The vehicle counts as open when the computed variable is active and above 0.5; a missing
         * active handle counts as active, and a missing value handle as 0. Otherwise the
         * definition's open-top boolean decides, and errors read as closed.
         */
        private boolean isOpenTop(Object vehicle) {
            try {
                if (openTopVarField != null) {
                    Object openTop = openTopVarField.get(vehicle);
                    if (openTop != null) {
                        boolean active = computedActiveField == null || computedActiveField.getBoolean(openTop);
                        double value = computedValueField == null ? 0.0 : computedValueField.getDouble(openTop);
                        if (active && value > 0.5) {
                            return true;
                        }
                    }
                }
                Object definition = definitionField == null ? null : definitionField.get(vehicle);
                Object motorized = definition == null ? null : fieldValue(definition, "motorized");
                Object hasOpenTop = motorized == null ? null : fieldValue(motorized, "hasOpenTop", "openTop");
                return hasOpenTop instanceof Boolean bool && bool;
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }

        /**
         * Empties the grounded-device set in place when amount is at least 0.66. Any missing link,
         * a non-set value or an error leaves it untouched.
         */
        private void reduceGroundContact(Object vehicle, double amount) {
            if (groundDeviceCollectiveField == null || amount < 0.66) {
                return;
            }
            try {
                Object collective = groundDeviceCollectiveField.get(vehicle);
                Object grounded = collective == null ? null : fieldValue(collective, "groundedGroundDevices");
                if (grounded instanceof Set<?> set) {
                    set.clear();
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }

        /**
         * For each engine part: stops it at intensity 0.85 or more, cuts rpm by 22% per unit of
         * intensity (clamped to 8% through 75%), and zeroes fuel flow at 1.0 or more. Example:
         * intensity 0.5 only cuts rpm by 11%.
         */
        private void stallEngines(Object vehicle, double intensity) throws ReflectiveOperationException {
            for (Object part : allParts(vehicle)) {
                if (!partEngineClass.isInstance(part)) {
                    continue;
                }
                if (engineRunningField != null && intensity >= 0.85) {
                    engineRunningField.setBoolean(part, false);
                }
                if (engineRpmField != null) {
                    double rpm = engineRpmField.getDouble(part);
                    engineRpmField.setDouble(part, Math.max(0.0, rpm * (1.0 - clamp(intensity * 0.22, 0.08, 0.75))));
                }
                if (engineFuelFlowField != null && intensity >= 1.0) {
                    engineFuelFlowField.setDouble(part, 0.0);
                }
            }
        }

        /**
         * For each seat with a rider, removes the rider through the seat's own method when that
         * method exists, then pushes the underlying game entity. Setting hurtMarked makes the
         * server send the new velocity to clients.
         */
        private void ejectOpenSeats(Object vehicle, Vec3 impulse) throws ReflectiveOperationException {
            for (Object part : allParts(vehicle)) {
                if (!partSeatClass.isInstance(part)) {
                    continue;
                }
                Object rider = seatRiderField == null ? null : seatRiderField.get(part);
                if (rider == null) {
                    continue;
                }
                Entity minecraftRider = unwrapMinecraftEntity(rider);
                if (seatRemoveRiderMethod != null) {
                    seatRemoveRiderMethod.invoke(part);
                }
                if (minecraftRider != null) {
                    minecraftRider.push(impulse.x, impulse.y, impulse.z);
                    minecraftRider.hurtMarked = true;
                }
            }
        }

        /**
         * Builds a damage object from the amount and four nulls and passes it to the vehicle's
         * attack method.
         */
        private void applyStressDamage(Object vehicle, double amount) throws ReflectiveOperationException {
            if (vehicleAttackMethod == null || damageConstructor == null) {
                return;
            }
            Object damage = damageConstructor.newInstance(amount, null, null, null, null);
            vehicleAttackMethod.invoke(vehicle, damage);
        }

        /**
         * A null or non-iterable part collection reads as empty.
         */
        private Iterable<?> allParts(Object vehicle) throws ReflectiveOperationException {
            Object parts = allPartsField.get(vehicle);
            return parts instanceof Iterable<?> iterable ? iterable : List.of();
        }

        /**
         * An object that is not of the point type reads as ZERO.
         */
        private Vec3 readPoint(Object point) throws IllegalAccessException {
            if (!pointClass.isInstance(point)) {
                return Vec3.ZERO;
            }
            return new Vec3(pointXField.getDouble(point), pointYField.getDouble(point), pointZField.getDouble(point));
        }

        /**
         * Adds the cleaned delta one component at a time; an object that is not of the point type
         * is left unchanged.
         */
        private void addToPoint(Object point, Vec3 delta) throws IllegalAccessException {
            if (!pointClass.isInstance(point)) {
                return;
            }
            Vec3 safe = safeVector(delta);
            pointXField.setDouble(point, pointXField.getDouble(point) + safe.x);
            pointYField.setDouble(point, pointYField.getDouble(point) + safe.y);
            pointZField.setDouble(point, pointZField.getDouble(point) + safe.z);
        }

        /**
         * Returns the rider directly when it is already a game entity. Otherwise it reads the
         * first of the listed fields that exists and returns that value only if it is an entity,
         * else null.
         */
        private Entity unwrapMinecraftEntity(Object wrapper) {
            if (wrapper instanceof Entity entity) {
                return entity;
            }
            try {
                Object value = fieldValue(wrapper, "entity", "entityLiving", "mcEntity", "internal");
                return value instanceof Entity entity ? entity : null;
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }

        /**
         * Returns the first class that loads; if none does, rethrows the last not-found exception.
         */
        private static Class<?> firstClass(String... names) throws ClassNotFoundException {
            ClassNotFoundException last = null;
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException ex) {
                    last = ex;
                }
            }
            throw last == null ? new ClassNotFoundException("No class names supplied") : last;
        }

        /**
         * Like optionalField, but throws an exception naming the class and field when the field is
         * absent.
         */
        private static Field requireField(Class<?> type, String name) throws NoSuchFieldException {
            Field field = optionalField(type, name);
            if (field == null) {
                throw new NoSuchFieldException(type.getName() + "#" + name);
            }
            return field;
        }

        /**
         * Searches the type and then each superclass for a declared field with that name, and
         * makes it accessible; returns null if none has it.
         */
        private static Field optionalField(Class<?> type, String name) {
            Class<?> cursor = type;
            while (cursor != null) {
                try {
                    Field field = cursor.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    cursor = cursor.getSuperclass();
                }
            }
            return null;
        }

        /**
         * Same superclass walk for a method with exactly these parameter types; with none given it
         * matches a no-argument method.
         */
        private static Method optionalMethod(Class<?> type, String name, Class<?>... parameterTypes) {
            Class<?> cursor = type;
            while (cursor != null) {
                try {
                    Method method = cursor.getDeclaredMethod(name, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                    cursor = cursor.getSuperclass();
                }
            }
            return null;
        }

        /**
         * Finds the first method named attack with one parameter that accepts the damage class,
         * checking the vehicle class before its superclasses.
         */
        private static Method optionalAttackMethod(Class<?> vehicleClass, Class<?> damageClass) {
            for (Class<?> cursor = vehicleClass; cursor != null; cursor = cursor.getSuperclass()) {
                for (Method method : cursor.getDeclaredMethods()) {
                    if (method.getName().equals("attack")
                            && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isAssignableFrom(damageClass)) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
            return null;
        }

        /**
         * Picks the first declared constructor with five parameters whose first parameter is a
         * double, which matches the call in applyStressDamage.
         */
        private static Constructor<?> optionalDamageConstructor(Class<?> damageClass) {
            for (Constructor<?> constructor : damageClass.getDeclaredConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 5
                        && (parameters[0] == double.class || parameters[0] == Double.class)) {
                    constructor.setAccessible(true);
                    return constructor;
                }
            }
            return null;
        }

        /**
         * Reads the first named field that exists on the object's runtime class or its
         * superclasses. Returns null for a null object or when no name matches.
         */
        private static Object fieldValue(Object instance, String... names) throws ReflectiveOperationException {
            if (instance == null) {
                return null;
            }
            for (String name : names) {
                Field field = optionalField(instance.getClass(), name);
                if (field != null) {
                    return field.get(instance);
                }
            }
            return null;
        }
    }
}
