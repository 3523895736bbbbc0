package com.draberel.weather;

import com.draberel.Config;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

public final class CompatHooks {
    /**
     * These mod flags are computed once at class load.
     */
    private static final boolean VALKYRIEN_SKIES_LOADED = ModList.get().isLoaded("valkyrienskies") || ModList.get().isLoaded("vs_core");
    private static final boolean SIMPLE_BLOCK_PHYSICS_LOADED = ModList.get().isLoaded("simple_block_physics");
    private static final boolean IMMERSIVE_VEHICLES_LOADED = ModList.get().isLoaded("mts");
    private static final boolean IMMERSIVE_AIRCRAFT_LOADED = ModList.get().isLoaded("immersive_aircraft");
    private static final boolean TREE_PHYSICS_LOADED = ModList.get().isLoaded("treephysics") || ModList.get().isLoaded("tree_physics");
    private static Method vsShipManagingPosMethod;
    private static boolean vsReflectionResolved;

    private CompatHooks() {
    }

    /**
     * True means the block should be left alone because of Valkyrien Skies. False when that mod is
     * absent, when the config allows affecting ships, or when the level or position is null.
     */
    public static boolean isValkyrienBlockInteractionUnsafe(Level level, BlockPos pos, BlockState state) {
        if (!VALKYRIEN_SKIES_LOADED || Config.DAMAGE_AFFECT_VALKYRIEN_SHIPS.get() || level == null || pos == null) {
            return false;
        }

        ResourceLocation dimension = level.dimension().location();
        String dimensionText = dimension.toString().toLowerCase(Locale.ROOT);
        // Ship dimensions are matched by substring on the dimension id.
        if (dimensionText.contains("valkyrienskies") || dimensionText.contains("shipyard")) {
            return true;
        }
        if (isValkyrienClass(state == null ? null : state.getBlock().getClass())) {
            return true;
        }
        try {
            BlockEntity blockEntity = level.isLoaded(pos) ? level.getBlockEntity(pos) : null;
            if (blockEntity != null && isValkyrienClass(blockEntity.getClass())) {
                return true;
            }
        } catch (RuntimeException ignored) {
            // Failing to read the block entity counts as unsafe.
            return true;
        }
        return isManagedByValkyrienShip(level, pos);
    }

    public static boolean shaderPackLoaded() {
        // Checked on each call, unlike the cached flags.
        return ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris");
    }

    public static boolean simpleBlockPhysicsLoaded() {
        return SIMPLE_BLOCK_PHYSICS_LOADED;
    }

    public static boolean immersiveVehiclesLoaded() {
        return IMMERSIVE_VEHICLES_LOADED;
    }

    public static boolean immersiveAircraftLoaded() {
        return IMMERSIVE_AIRCRAFT_LOADED;
    }

    public static boolean treePhysicsLoaded() {
        return TREE_PHYSICS_LOADED;
    }

    public static boolean useVanillaBlockLifting() {
        return !SIMPLE_BLOCK_PHYSICS_LOADED;
    }

    private static boolean isValkyrienClass(Class<?> type) {
        if (type == null || type.getName() == null) {
            return false;
        }
        String name = type.getName().toLowerCase(Locale.ROOT);
        return name.contains("valkyrienskies") || name.contains("vs_core");
    }

    private static boolean isManagedByValkyrienShip(Level level, BlockPos pos) {
        Method method = resolveVsShipManagingPosMethod();
        if (method == null) {
            return false;
        }
        try {
            Object result = method.invoke(null, level, pos);
            return result != null;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            // An invocation failure is treated as the position being on a ship.
            return true;
        }
    }

    /**
     * Resolution runs only once. The result is cached, even when no method was found.
     */
    private static Method resolveVsShipManagingPosMethod() {
        if (vsReflectionResolved) {
            return vsShipManagingPosMethod;
        }
        vsReflectionResolved = true;
        // The helper is looked for in two package locations, in this order.
        String[] classes = {
                "org.valkyrienskies.mod.common.VSGameUtilsKt",
                "org.valkyrienskies.mod.common.util.VSGameUtilsKt"
        };
        for (String className : classes) {
            try {
                Class<?> type = Class.forName(className);
                for (Method method : type.getMethods()) {
                    if (!method.getName().equals("getShipObjectManagingPos") || method.getParameterCount() < 2) {
                        continue;
                    }
                    Class<?>[] parameters = method.getParameterTypes();
                    // The first parameter only has to be assignable to or from Level. The second
                    // must accept a BlockPos.
                    boolean levelCompatible = parameters[0].isAssignableFrom(Level.class) || Level.class.isAssignableFrom(parameters[0]);
                    if (levelCompatible && parameters[1].isAssignableFrom(BlockPos.class)) {
                        vsShipManagingPosMethod = method;
                        return vsShipManagingPosMethod;
                    }
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }
}
