/*
 * Lets active storms shove and break the physics-driven falling trees of an optional tree physics
 * API, which is reached only through reflection. On every qualifying server tick, tick resolves
 * and caches the reflective handles once, then walks the manager's tree map. For each tree it
 * picks the strongest nearby storm snapshot and adds linear and angular velocity through the
 * tree's physics handle. Fast enough motion then crushes blocks via StructureCrusher and can
 * remove the tree. Shared static state holds the cached handles, two one-way disable flags and a
 * map of tree ids to the last tick they were pushed.
 */
package com.draberel.compat.treephysics;

import com.draberel.Config;
import com.draberel.ExpandedWeather2Dynamics;
import com.draberel.weather.BlockGrabSafety;
import com.draberel.weather.CompatHooks;
import com.draberel.weather.StormSubtype;
import com.draberel.weather.StructureCrusher;
import com.draberel.weather.TornadoWindField;
import com.draberel.weather.WeatherDataStreamService;
import com.draberel.weather.WeatherPhysicalSnapshot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class TreePhysicsStormCompat {
    private static final String MANAGER_CLASS = "com.farcr.treephysics.api.manager.ServerTreeManager";
    private static final String SYSTEM_CLASS = "dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem";
    private static final String SUBLEVEL_CLASS = "dev.ryanhcode.sable.sublevel.SubLevel";
    /**
     * Maps a tree's UUID to the game time it last received storm force; entries older than 200
     * ticks are dropped by pruneTracking.
     */
    private static final Map<UUID, Long> ACTIVE_TREE_TICKS = new HashMap<>();

    /**
     * Stays null until resolve succeeds, then is reused for the rest of the run.
     */
    private static Reflection reflection;
    /**
     * One-way switch set when a reflective call fails mid-tick; after that tick returns at once.
     */
    private static boolean disabledForSession;
    /**
     * One-way switch set when resolve fails, so the lookup is neither retried nor logged again.
     */
    private static boolean loggedInactive;

    private TreePhysicsStormCompat() {
    }

    public static void tick(ServerLevel level) {
        if (level == null || level.isClientSide() || disabledForSession
                || !Config.TREE_PHYSICS_COMPAT_ENABLED.get() || !CompatHooks.treePhysicsLoaded()) {
            return;
        }
        // Math.max(1, ...) keeps a zero or negative interval from breaking the modulo; with an
        // interval of 20, scans run on ticks 0, 20, 40 and so on.
        if (level.getGameTime() % Math.max(1, Config.TREE_PHYSICS_SCAN_INTERVAL_TICKS.get()) != 0L) {
            return;
        }
        // Skips the scan when the server is lagging; estimatedTps falls back to 20, so an
        // unreadable tick time never blocks the scan.
        if (estimatedTps(level) < Config.TREE_PHYSICS_MIN_TPS.get()) {
            return;
        }

        Reflection refs = resolve();
        if (refs == null) {
            return;
        }

        try {
            Object manager = refs.getManager.invoke(null, level);
            Object system = refs.getSystem.invoke(null, level);
            if (manager == null || system == null) {
                return;
            }

            Object treesObject = refs.treesField.get(manager);
            // A missing, non-Map or empty tree collection still prunes the tracking map before
            // returning.
            if (!(treesObject instanceof Map<?, ?> trees) || trees.isEmpty()) {
                pruneTracking(level.getGameTime());
                return;
            }

            // Iterates over a copy of the values so the loop is shielded from the map changing
            // while manager methods run.
            List<?> treeValues = new ArrayList<>(trees.values());
            int processed = 0;
            for (Object treeData : treeValues) {
                // The cap counts only trees that actually received force; trees skipped for
                // lacking a sub-level, handle, position or threat do not use up a slot.
                if (processed >= Config.TREE_PHYSICS_MAX_FALLING_TREE_ENTITIES.get()) {
                    break;
                }
                if (treeData == null) {
                    continue;
                }
                Object subLevel = refs.getSubLevel.invoke(treeData, level);
                if (subLevel == null) {
                    continue;
                }
                Object handle = refs.getPhysicsHandle.invoke(system, subLevel);
                if (handle == null) {
                    continue;
                }
                Vec3 position = subLevelPosition(subLevel);
                if (position == null) {
                    continue;
                }
                WeatherPhysicalSnapshot threat = strongestThreat(level, position);
                if (threat == null) {
                    continue;
                }
                processed++;
                applyStormForces(level, refs, manager, treeData, subLevel, handle, threat, position);
            }

            pruneTracking(level.getGameTime());
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
            disabledForSession = true;
            ExpandedWeather2Dynamics.LOGGER.warn("Tree Physics storm compat disabled for this session after API mismatch.", ex);
        }
    }

    /**
     * Turns one storm sample into a velocity impulse whose tier is chosen by wind speed: below 111
     * mph trees are pushed inward and along the wind, at 111 or more they also orbit and lift, and
     * at 166 or more they are flung outward with leaves stripped. Afterwards it records the tree
     * and passes the predicted velocity to maybeCrush.
     */
    private static void applyStormForces(ServerLevel level,
                                         Reflection refs,
                                         Object manager,
                                         Object treeData,
                                         Object subLevel,
                                         Object handle,
                                         WeatherPhysicalSnapshot threat,
                                         Vec3 position) throws ReflectiveOperationException {
        TornadoWindField.WindSample sample = threat.sampleAt(position);
        // Uses the larger of the sampled speed and the strongest local gust; strongestThreat only
        // checked speedMph, so this second 45 mph gate also applies to the gust value.
        double localWindMph = Math.max(sample.speedMph(), sample.strongestLocalMph());
        if (localWindMph < 45.0) {
            return;
        }

        Vector3d currentVelocity = (Vector3d) refs.getLinearVelocity.invoke(handle, new Vector3d());
        // Without a logs field a tree counts as 8 logs; massFactor never drops below 1, so 12 logs
        // gives 2.0 and 3 logs gives 1.0.
        int logs = Math.max(1, refs.logsField == null ? 8 : refs.logsField.getInt(treeData));
        double massFactor = Math.max(1.0, logs / 6.0);
        Vec3 wind = sample.mphVector();
        Vec3 horizontal = new Vec3(wind.x, 0.0, wind.z);
        // When the local wind has almost no horizontal part, the storm's overall wind vector is
        // used instead; if that is also near zero, the tree is left alone.
        if (horizontal.horizontalDistanceSqr() <= 1.0E-5) {
            horizontal = new Vec3(threat.windVectorMph().x, 0.0, threat.windVectorMph().z);
        }
        if (horizontal.horizontalDistanceSqr() <= 1.0E-5) {
            return;
        }
        Vec3 direction = horizontal.normalize();

        Vec3 fromCore = position.subtract(threat.circulationPosition());
        // The 0.7 floor keeps the radial division finite for a tree at the circulation centre. The
        // tangent is the outward radial turned a quarter-turn in the horizontal plane.
        double distance = Math.max(0.7, Math.sqrt(fromCore.x * fromCore.x + fromCore.z * fromCore.z));
        Vec3 radial = new Vec3(fromCore.x / distance, 0.0, fromCore.z / distance);
        Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
        // Example: path width 40, max-wind radius 10 and core 6 give max(24, 30, 40) = 40. A tree
        // 10 blocks out then has proximity 0.75 and gets at least maxWindMph × 0.75^0.85.
        double outerRadius = Math.max(Math.max(24.0, threat.damagePathWidth() * 0.75),
                Math.max(threat.radiusOfMaxWind(), threat.coreRadius()) * 4.0);
        double proximity = Mth.clamp(1.0 - distance / outerRadius, 0.0, 1.0);
        double windMph = Math.max(localWindMph, threat.maxWindMph() * Math.pow(proximity, 0.85));
        // Violent implies strong, so the violent branches below always stack on top of the strong
        // ones.
        boolean violent = windMph >= 166.0;
        boolean strong = windMph >= 111.0;

        // Violent storms replace the tier scale outright instead of multiplying it.
        double forceScale = strong
                ? Config.TREE_PHYSICS_STRONG_LIFT_SCALE.get() * 7.0
                : Config.TREE_PHYSICS_WEAK_ORBIT_SCALE.get() * 6.0;
        if (violent) {
            forceScale = Config.TREE_PHYSICS_VIOLENT_LIFT_SCALE.get() * 9.0;
            stripLeaves(refs, manager, subLevel);
        }

        // speedNorm runs from 0 at 45 mph to 1 at 225 mph. massDampen is 1.1 for massFactor 1
        // (1.25 is clamped), 0.625 for massFactor 4 and bottoms out at 0.42. With proximity 0.75,
        // 135 mph and massFactor 1, threatScale = 1.0625 × 0.975 × 1.1 ≈ 1.14.
        double speedNorm = Mth.clamp((windMph - 45.0) / 180.0, 0.0, 1.0);
        double massDampen = Mth.clamp(1.25 / Math.sqrt(massFactor), 0.42, 1.1);
        double threatScale = (0.35 + proximity * 0.95) * (0.55 + speedNorm * 0.85) * massDampen;
        forceScale *= threatScale;
        // The radial part pulls trees inward in weak and strong storms and pushes them outward in
        // violent ones; only weak storms add a shove along the wind direction.
        Vec3 orbital = tangent.scale(forceScale * (strong ? 1.45 : 0.85))
                .add(radial.scale(violent ? forceScale * 0.95 : -forceScale * (strong ? 0.7 : 0.35)));
        if (!strong) {
            orbital = orbital.add(direction.scale(forceScale * 0.9));
        }
        double lift = 0.0;
        if (strong) {
            lift = forceScale * (0.85 + speedNorm * 0.80);
            // A tree that is already falling gets extra lift equal to 0.85 of its fall speed,
            // capped at 0.65, so strong winds can hold it aloft.
            if (currentVelocity.y < 0.0) {
                lift += Math.min(0.65, -currentVelocity.y * 0.85);
            }
        }
        if (violent) {
            lift += forceScale * 1.35;
            orbital = orbital.add(radial.scale(forceScale * 1.15)).add(direction.scale(forceScale * 0.55));
            spawnStressParticles(level, position, windMph);
        }
        if (!strong && lift > 0.0) {
            lift = 0.0;
        }

        // Caps the change per scan by tier (0.55, 1.1 or 1.85); clamp scales the vector in place
        // and keeps its direction.
        Vector3d linearDelta = clamp(new Vector3d(orbital.x, lift, orbital.z),
                violent ? 1.85 : strong ? 1.1 : 0.55);
        // Spins the tree about the vertical axis and tips it about the horizontal axis
        // perpendicular to the radial, so it leans around the vortex.
        Vector3d angularDelta = clamp(new Vector3d(
                        radial.z * forceScale * 0.95,
                        forceScale * (0.55 + speedNorm),
                        -radial.x * forceScale * 0.95),
                violent ? 1.35 : strong ? 0.85 : 0.38);
        refs.addLinearAndAngularVelocity.invoke(handle, linearDelta, angularDelta);

        UUID id = subLevelId(refs, treeData, subLevel);
        if (id != null) {
            ACTIVE_TREE_TICKS.put(id, level.getGameTime());
        }
        // Predicted velocity after this impulse; maybeCrush uses it for both the energy check and
        // the probing direction.
        Vector3d impactVelocity = new Vector3d(currentVelocity).add(linearDelta);
        maybeCrush(level, refs, manager, treeData, subLevel, handle, position, impactVelocity, massFactor, violent);
    }

    /**
     * Crushes blocks in the tree's path when its kinetic energy clears the configured minimum,
     * then takes back part of its velocity according to how hard the broken blocks were. In
     * violent storms a nearly stopped tree close to the ground is removed.
     */
    private static void maybeCrush(ServerLevel level,
                                   Reflection refs,
                                   Object manager,
                                   Object treeData,
                                   Object subLevel,
                                   Object handle,
                                   Vec3 position,
                                   Vector3d velocity,
                                   double massFactor,
                                   boolean violent) throws ReflectiveOperationException {
        Vec3 velocityVec = new Vec3(velocity.x, velocity.y, velocity.z);
        if (StructureCrusher.kineticEnergy(massFactor, velocityVec) < Config.STRUCTURE_CRUSHER_MIN_KINETIC_ENERGY.get()) {
            return;
        }
        // With no solid block ahead, the surface under the tree is used instead, but only if the
        // tree is at most 5 blocks above it.
        BlockPos impact = firstSolidAhead(level, position, velocityVec);
        if (impact == null) {
            BlockPos surface = BlockGrabSafety.safeSurface(level, BlockPos.containing(position), Heightmap.Types.MOTION_BLOCKING);
            if (surface == null || position.y > surface.getY() + 5.0) {
                return;
            }
            impact = surface;
        }
        if (!level.isLoaded(impact)) {
            return;
        }
        StructureCrusher.CrushResult result = StructureCrusher.crush(level, impact, velocityVec, massFactor, violent);
        if (result.destroyedBlocks() <= 0) {
            return;
        }

        // Example: hardnessCost 6 and massFactor 2 in a non-violent storm give a divisor of max(2,
        // 16) = 16, so 1 − 0.375 = 0.625 of the velocity is kept. At least 0.15 is always kept.
        double retained = Math.max(0.15, 1.0 - result.hardnessCost() / Math.max(2.0, massFactor * (violent ? 14.0 : 8.0)));
        Vector3d loss = new Vector3d(
                velocity.x * (retained - 1.0),
                velocity.y * (retained - 1.0),
                velocity.z * (retained - 1.0));
        // Adding velocity × (retained − 1) scales the speed down to the retained share; the
        // angular part slows the spin by 0.025 per destroyed block.
        refs.addLinearAndAngularVelocity.invoke(handle, loss, new Vector3d(0.0, -0.025 * result.destroyedBlocks(), 0.0));
        if (violent && retained <= 0.20 && position.y <= impact.getY() + 2.0) {
            markRemoved(refs, manager, subLevel);
        }
    }

    /**
     * Steps along the motion direction in 0.75-block strides from 0.5 up to a reach of three times
     * the speed, clamped to 1..6. At speed 1 this samples 0.5, 1.25, 2.0 and 2.75. Speeds under
     * 0.2 return null, and unloaded, air or fluid positions are passed over.
     */
    private static BlockPos firstSolidAhead(ServerLevel level, Vec3 position, Vec3 velocity) {
        if (velocity.lengthSqr() < 0.04) {
            return null;
        }
        Vec3 step = velocity.normalize();
        double reach = Mth.clamp(velocity.length() * 3.0, 1.0, 6.0);
        for (double traveled = 0.5; traveled <= reach; traveled += 0.75) {
            BlockPos pos = BlockPos.containing(position.add(step.scale(traveled)));
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockGrabSafety.BlockSample sample = BlockGrabSafety.sample(level, pos, null);
            if (sample.state() != null && !sample.state().isAir() && !sample.fluid()) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Considers only active snapshots of the listed subtypes and compares speedMph, so a tie keeps
     * the first snapshot found; the result is null unless the best speed reaches 45 mph.
     */
    private static WeatherPhysicalSnapshot strongestThreat(ServerLevel level, Vec3 position) {
        WeatherPhysicalSnapshot strongest = null;
        double strongestWind = 0.0;
        for (WeatherPhysicalSnapshot snapshot : WeatherDataStreamService.snapshots(level)) {
            if (snapshot == null || !snapshot.active()) {
                continue;
            }
            StormSubtype subtype = snapshot.subtype();
            if (subtype != StormSubtype.TORNADO && subtype != StormSubtype.SATELLITE_TORNADO
                    && subtype != StormSubtype.LANDSPOUT && subtype != StormSubtype.WATERSPOUT
                    && subtype != StormSubtype.GUSTNADO && subtype != StormSubtype.SQUALL_LINE
                    && subtype != StormSubtype.HURRICANE) {
                continue;
            }
            TornadoWindField.WindSample sample = snapshot.sampleAt(position);
            if (sample.speedMph() > strongestWind) {
                strongestWind = sample.speedMph();
                strongest = snapshot;
            }
        }
        return strongestWind >= 45.0 ? strongest : null;
    }

    /**
     * Called on every violent push, so the leaf-breaking request repeats at each scan while the
     * storm lasts.
     */
    private static void stripLeaves(Reflection refs, Object manager, Object subLevel) {
        try {
            refs.startBreakingLeaves.invoke(manager, subLevel);
        } catch (ReflectiveOperationException ignored) {
            // Optional Tree Physics polish. Forces still apply if this helper changes.
        }
    }

    /**
     * Because tick only runs on scan-interval ticks, particles appear only on ticks that are
     * multiples of both the interval and 4.
     */
    private static void spawnStressParticles(ServerLevel level, Vec3 position, double windMph) {
        if (level.getGameTime() % 4L != 0L) {
            return;
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OAK_LOG.defaultBlockState()),
                position.x, position.y + 0.9, position.z, windMph >= 200.0 ? 10 : 5,
                0.75, 0.45, 0.75, 0.12);
    }

    /**
     * Each of the two steps runs only if its method was found during resolve; a failure in the
     * first one skips the second.
     */
    private static void markRemoved(Reflection refs, Object manager, Object subLevel) {
        try {
            if (refs.markRemoved != null) {
                refs.markRemoved.invoke(subLevel);
            }
            if (refs.unsetTree != null) {
                refs.unsetTree.invoke(manager, subLevel);
            }
        } catch (ReflectiveOperationException ignored) {
            // Leaving the shattered tree entity to normal cleanup is acceptable.
        }
    }

    /**
     * Reads logicalPose().position() through public methods by name. A missing accessor throws out
     * to tick, which then disables the compat.
     */
    private static Vec3 subLevelPosition(Object subLevel) throws ReflectiveOperationException {
        Object pose = subLevel.getClass().getMethod("logicalPose").invoke(subLevel);
        Object position = pose.getClass().getMethod("position").invoke(pose);
        return new Vec3(coordinate(position, "x"), coordinate(position, "y"), coordinate(position, "z"));
    }

    /**
     * Tries an accessor method first, then a public field of the same name; a missing member or a
     * non-numeric value yields 0.0 instead of failing.
     */
    private static double coordinate(Object vector, String name) throws ReflectiveOperationException {
        try {
            Method method = vector.getClass().getMethod(name);
            Object value = method.invoke(vector);
            return value instanceof Number number ? number.doubleValue() : 0.0;
        } catch (NoSuchMethodException ignored) {
            try {
                Field field = vector.getClass().getField(name);
                Object value = field.get(vector);
                return value instanceof Number number ? number.doubleValue() : 0.0;
            } catch (NoSuchFieldException second) {
                return 0.0;
            }
        }
    }

    /**
     * Reads the id field on the tree data when it exists; getUniqueId on the sub-level is tried
     * only when that field is absent. Any non-UUID value or reflective failure yields null, and
     * the tree is then not tracked.
     */
    private static UUID subLevelId(Reflection refs, Object treeData, Object subLevel) {
        try {
            Object id = refs.subLevelIdField == null && refs.getUniqueId != null
                    ? refs.getUniqueId.invoke(subLevel)
                    : refs.subLevelIdField == null ? null : refs.subLevelIdField.get(treeData);
            return id instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Mutates and returns the same vector; near-zero vectors are left as they are to avoid
     * dividing by a tiny length.
     */
    private static Vector3d clamp(Vector3d vector, double maxLength) {
        double length = vector.length();
        if (length > maxLength && length > 1.0E-6) {
            vector.mul(maxLength / length);
        }
        return vector;
    }

    /**
     * Reads the server's average tick time in milliseconds by name. The 50 ms floor caps the
     * result at 20, so 80 ms gives 12.5 TPS, while a missing method, a non-positive value or an
     * error gives 20.
     */
    private static double estimatedTps(ServerLevel level) {
        try {
            Method method = level.getServer().getClass().getMethod("getAverageTickTime");
            Object value = method.invoke(level.getServer());
            double averageTickTime = value instanceof Number number ? number.doubleValue() : 50.0;
            if (averageTickTime <= 0.0) {
                return 20.0;
            }
            return Math.min(20.0, 1_000.0 / Math.max(50.0, averageTickTime));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 20.0;
        }
    }

    /**
     * Drops trees that have not been pushed for more than 200 ticks.
     */
    private static void pruneTracking(long gameTime) {
        ACTIVE_TREE_TICKS.entrySet().removeIf(entry -> entry.getValue() + 200L < gameTime);
    }

    /**
     * The required classes and members are looked up with throwing calls, so any mismatch marks
     * the compat inactive for good. The handle type is taken from getPhysicsHandle's return type
     * so that its velocity methods can be found.
     */
    private static Reflection resolve() {
        if (reflection != null) {
            return reflection;
        }
        if (loggedInactive) {
            return null;
        }
        try {
            Class<?> managerClass = Class.forName(MANAGER_CLASS);
            Class<?> systemClass = Class.forName(SYSTEM_CLASS);
            Class<?> subLevelClass = Class.forName(SUBLEVEL_CLASS);
            Method getManager = managerClass.getMethod("get", ServerLevel.class);
            Method getSystem = findStaticSystemGet(systemClass);
            Field treesField = managerClass.getDeclaredField("trees");
            treesField.setAccessible(true);
            Class<?> treeDataClass = Class.forName("com.farcr.treephysics.api.manager.TreeData");
            Method getSubLevel = treeDataClass.getMethod("getSubLevel", Level.class);
            Method startBreakingLeaves = managerClass.getMethod("startBreakingLeaves", subLevelClass);
            Method unsetTree = findMethod(managerClass, "unsetTree", subLevelClass);
            Field logsField = optionalField(treeDataClass, "logs");
            Field subLevelIdField = optionalField(treeDataClass, "subLevelId");
            Method getPhysicsHandle = findOneArgMethod(systemClass, "getPhysicsHandle");
            Class<?> handleClass = getPhysicsHandle.getReturnType();
            Method getLinearVelocity = handleClass.getMethod("getLinearVelocity", Vector3d.class);
            Method addLinearAndAngularVelocity = handleClass.getMethod("addLinearAndAngularVelocity", Vector3d.class, Vector3d.class);
            Method getUniqueId = findMethod(subLevelClass, "getUniqueId");
            Method markRemoved = findMethod(subLevelClass, "markRemoved");
            reflection = new Reflection(getManager, getSystem, treesField, getSubLevel, getPhysicsHandle,
                    getLinearVelocity, addLinearAndAngularVelocity, startBreakingLeaves, unsetTree, logsField,
                    subLevelIdField, getUniqueId, markRemoved);
            return reflection;
        } catch (ReflectiveOperationException | LinkageError ex) {
            loggedInactive = true;
            ExpandedWeather2Dynamics.LOGGER.info("Tree Physics storm compat inactive: Tree Physics/Sable API was not found or did not match this version.");
            return null;
        }
    }

    /**
     * Prefers a public static one-argument get whose parameter type is related to Level either
     * way. Otherwise it takes any declared static one-argument get and makes it accessible,
     * without checking the parameter type.
     */
    private static Method findStaticSystemGet(Class<?> systemClass) throws NoSuchMethodException {
        for (Method method : systemClass.getMethods()) {
            if (method.getName().equals("get") && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                Class<?> parameter = method.getParameterTypes()[0];
                if (parameter.isAssignableFrom(Level.class) || parameter.isAssignableFrom(ServerLevel.class)
                        || Level.class.isAssignableFrom(parameter)) {
                    return method;
                }
            }
        }
        for (Method method : systemClass.getDeclaredMethods()) {
            if (method.getName().equals("get") && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(systemClass.getName() + "#get(Level)");
    }

    /**
     * Matches by name and arity only and returns the first match from getMethods, whose order the
     * JVM leaves unspecified.
     */
    private static Method findOneArgMethod(Class<?> type, String name) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }

    /**
     * Tries the exact signature first, then any public method with the same name and number of
     * parameters; null means the feature is skipped at its call site.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameters) {
        try {
            return type.getMethod(name, parameters);
        } catch (NoSuchMethodException ignored) {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameters.length) {
                    return method;
                }
            }
            return null;
        }
    }

    /**
     * Looks only at fields declared on the class itself, not inherited ones, and makes the match
     * accessible.
     */
    private static Field optionalField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    /**
     * Cached reflective handles; unsetTree, logsField, subLevelIdField, getUniqueId and
     * markRemoved may be null, and every use checks for that.
     */
    private record Reflection(Method getManager,
                              Method getSystem,
                              Field treesField,
                              Method getSubLevel,
                              Method getPhysicsHandle,
                              Method getLinearVelocity,
                              Method addLinearAndAngularVelocity,
                              Method startBreakingLeaves,
                              Method unsetTree,
                              Field logsField,
                              Field subLevelIdField,
                              Method getUniqueId,
                              Method markRemoved) {
    }
}
