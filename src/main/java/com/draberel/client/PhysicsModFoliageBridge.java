/*
 * Optionally links foliage wind to the separate physics mod, using reflection so that no
 * compile-time dependency is needed. enabled() requires both the mod to be loaded and the config
 * switch to be on. The wind and vine APIs are each resolved lazily at most once, and their handles
 * are kept in static fields. sample() walks from the mod instance to the physics world to the
 * weather domain to read wind at a block position, and turns it into a horizontal speed vector
 * plus strength and gust values. physicsOwnsBlock() asks whether the mod has a vine setting for a
 * block. Any reflective failure clears the matching availability flag, after which the calls
 * return CALM or false.
 */
package com.draberel.client;

import com.draberel.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class PhysicsModFoliageBridge {
    /**
     * Evaluated once, at class initialisation.
     */
    private static final boolean PHYSICS_MOD_LOADED = ModList.get().isLoaded("physicsmod");
    /**
     * Keyed by Block rather than BlockState, so the answer for the first state seen applies to
     * every state of that block.
     */
    private static final Map<Block, Boolean> PHYSICS_BLOCK_CACHE = new ConcurrentHashMap<>();

    /**
     * Each "attempted" flag stops resolution from being retried, and each "available" flag is also
     * cleared when a later invoke fails. Either way, the feature stays off for the rest of the
     * session.
     */
    private static boolean windLookupAttempted;
    private static boolean windLookupAvailable;
    private static boolean vineLookupAttempted;
    private static boolean vineLookupAvailable;

    /**
     * Filled by ensureWindLookup and valid only while windLookupAvailable is true.
     */
    private static Method physicsModGetInstance;
    private static Method getPhysicsWorld;
    private static Method getWeatherDomain;
    private static Method getWindDirection;
    private static Method getWindStrength;
    private static Field vectorX;
    private static Field vectorZ;
    private static Method vineGetSetting;

    private PhysicsModFoliageBridge() {
    }

    public static boolean enabled() {
        return PHYSICS_MOD_LOADED && Config.FOLIAGE_WIND_USE_PHYSICS_MOD.get();
    }

    public static boolean physicsOwnsBlock(BlockState state) {
        if (!enabled() || state == null || !ensureVineLookup()) {
            return false;
        }

        // A reflective failure is cached as false for that block, and the same failure also
        // disables the lookup for all later calls.
        return PHYSICS_BLOCK_CACHE.computeIfAbsent(state.getBlock(), ignored -> {
            try {
                return vineGetSetting.invoke(null, state) != null;
            } catch (ReflectiveOperationException | LinkageError exception) {
                vineLookupAvailable = false;
                return false;
            }
        });
    }

    public static PhysicsWindSample sample(ClientLevel level, Vec3 position, float thrashMph) {
        if (!enabled() || level == null || position == null || !ensureWindLookup()) {
            return PhysicsWindSample.CALM;
        }

        try {
            // Any null along the instance → world → weather domain chain means there is no wind
            // data, so CALM is returned.
            Object physicsMod = physicsModGetInstance.invoke(null, level);
            if (physicsMod == null) {
                return PhysicsWindSample.CALM;
            }

            Object physicsWorld = getPhysicsWorld.invoke(physicsMod);
            if (physicsWorld == null) {
                return PhysicsWindSample.CALM;
            }

            Object weatherDomain = getWeatherDomain.invoke(physicsWorld);
            if (weatherDomain == null) {
                return PhysicsWindSample.CALM;
            }

            // The wind API takes integer block coordinates, so the position is floored.
            int x = Mth.floor(position.x);
            int y = Mth.floor(position.y);
            int z = Mth.floor(position.z);
            Object direction = getWindDirection.invoke(weatherDomain, x, y, z);
            float strength = ((Number) getWindStrength.invoke(weatherDomain, x, y, z)).floatValue();
            // Near-zero, infinite or NaN strength is treated as no wind.
            if (direction == null || !Float.isFinite(strength) || strength <= 0.0001F) {
                return PhysicsWindSample.CALM;
            }

            double dirX = ((Number) vectorX.get(direction)).doubleValue();
            double dirZ = ((Number) vectorZ.get(direction)).doubleValue();
            Vec3 horizontal = new Vec3(dirX, 0.0D, dirZ);
            // A direction that is zero or purely vertical has no horizontal part to normalise, so
            // it is treated as calm.
            if (horizontal.horizontalDistanceSqr() <= 1.0E-6D) {
                return PhysicsWindSample.CALM;
            }

            float normalized = Mth.clamp(strength, 0.0F, 1.0F);
            // Gust starts above a strength of 0.18: 0.18 gives 0, 0.59 gives 0.5 and 1.0 gives 1.
            float gust = Mth.clamp((strength - 0.18F) / 0.82F, 0.0F, 1.0F);
            // Uses at least 1 mph; for example, a thrashMph of 30 at strength 0.5 gives 15 mph.
            double speedMph = Math.max(1.0F, thrashMph) * normalized;
            // The direction is normalised first, so the returned vector's length equals speedMph.
            return new PhysicsWindSample(horizontal.normalize().scale(speedMph), normalized, gust);
        } catch (ReflectiveOperationException | LinkageError exception) {
            windLookupAvailable = false;
            return PhysicsWindSample.CALM;
        }
    }

    // Resolves the physics mod's wind API once; later calls reuse the result.
    private static boolean ensureWindLookup() {
        if (windLookupAttempted) {
            return windLookupAvailable;
        }
        windLookupAttempted = true;
        try {
            // LinkageError also covers classes that are present but fail to link or initialise.
            Class<?> physicsModClass = Class.forName("net.diebuddies.physics.PhysicsMod");
            Class<?> levelClass = Class.forName("net.minecraft.world.level.Level");
            Class<?> physicsWorldClass = Class.forName("net.diebuddies.physics.PhysicsWorld");
            Class<?> weatherDomainClass = Class.forName("net.diebuddies.physics.wind.WeatherDomain");
            Class<?> vectorClass = Class.forName("org.joml.Vector3f");

            physicsModGetInstance = physicsModClass.getMethod("getInstance", levelClass);
            getPhysicsWorld = physicsModClass.getMethod("getPhysicsWorld");
            getWeatherDomain = physicsWorldClass.getMethod("getWeatherDomain");
            getWindDirection = weatherDomainClass.getMethod("getWindDirection", int.class, int.class, int.class);
            getWindStrength = weatherDomainClass.getMethod("getWindStrength", int.class, int.class, int.class);
            // Reads the public x and z fields of the JOML Vector3f that the wind direction is
            // expected to be.
            vectorX = vectorClass.getField("x");
            vectorZ = vectorClass.getField("z");
            windLookupAvailable = true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            windLookupAvailable = false;
        }
        return windLookupAvailable;
    }

    // Resolves the physics mod's vine settings lookup once.
    private static boolean ensureVineLookup() {
        if (vineLookupAttempted) {
            return vineLookupAvailable;
        }
        vineLookupAttempted = true;
        try {
            Class<?> vineHelperClass = Class.forName("net.diebuddies.physics.vines.VineHelper");
            Class<?> blockStateClass = Class.forName("net.minecraft.world.level.block.state.BlockState");
            vineGetSetting = vineHelperClass.getMethod("getSetting", blockStateClass);
            vineLookupAvailable = true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            vineLookupAvailable = false;
        }
        return vineLookupAvailable;
    }

    /**
     * Carries the wind velocity in mph, strength clamped to 0–1 and gust 0–1; CALM is the shared
     * all-zero result.
     */
    public record PhysicsWindSample(Vec3 wind, float strength, float gust) {
        public static final PhysicsWindSample CALM = new PhysicsWindSample(Vec3.ZERO, 0.0F, 0.0F);
    }
}
