// Stand-in for Minecraft's Biomes: vanilla biome keys, plus (host side) the biome each key stands
// for with vanilla temperature/downfall/precipitation, handed out as key-carrying holders.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    private static final ResourceKey<Registry<Biome>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome"));
    private static final Map<String, Holder.Reference<Biome>> HOLDERS = new LinkedHashMap<>();

    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8F, 0.4F, true);
    public static final ResourceKey<Biome> SUNFLOWER_PLAINS = register("sunflower_plains", 0.8F, 0.4F, true);
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains", 0.0F, 0.5F, true);
    public static final ResourceKey<Biome> ICE_SPIKES = register("ice_spikes", 0.0F, 0.5F, true);
    public static final ResourceKey<Biome> DESERT = register("desert", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> SWAMP = register("swamp", 0.8F, 0.9F, true);
    public static final ResourceKey<Biome> MANGROVE_SWAMP = register("mangrove_swamp", 0.8F, 0.9F, true);
    public static final ResourceKey<Biome> FOREST = register("forest", 0.7F, 0.8F, true);
    public static final ResourceKey<Biome> BIRCH_FOREST = register("birch_forest", 0.6F, 0.6F, true);
    public static final ResourceKey<Biome> DARK_FOREST = register("dark_forest", 0.7F, 0.8F, true);
    public static final ResourceKey<Biome> TAIGA = register("taiga", 0.25F, 0.8F, true);
    public static final ResourceKey<Biome> SNOWY_TAIGA = register("snowy_taiga", -0.5F, 0.4F, true);
    public static final ResourceKey<Biome> SAVANNA = register("savanna", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> WINDSWEPT_HILLS = register("windswept_hills", 0.2F, 0.3F, true);
    public static final ResourceKey<Biome> JUNGLE = register("jungle", 0.95F, 0.9F, true);
    public static final ResourceKey<Biome> BADLANDS = register("badlands", 2.0F, 0.0F, false);
    public static final ResourceKey<Biome> MEADOW = register("meadow", 0.5F, 0.8F, true);
    public static final ResourceKey<Biome> CHERRY_GROVE = register("cherry_grove", 0.5F, 0.8F, true);
    public static final ResourceKey<Biome> RIVER = register("river", 0.5F, 0.5F, true);
    public static final ResourceKey<Biome> FROZEN_RIVER = register("frozen_river", 0.0F, 0.5F, true);
    public static final ResourceKey<Biome> BEACH = register("beach", 0.8F, 0.4F, true);
    public static final ResourceKey<Biome> SNOWY_BEACH = register("snowy_beach", 0.05F, 0.3F, true);
    public static final ResourceKey<Biome> STONY_SHORE = register("stony_shore", 0.2F, 0.3F, true);
    public static final ResourceKey<Biome> OCEAN = register("ocean", 0.5F, 0.5F, true);
    public static final ResourceKey<Biome> DEEP_OCEAN = register("deep_ocean", 0.5F, 0.5F, true);
    public static final ResourceKey<Biome> WARM_OCEAN = register("warm_ocean", 0.5F, 0.5F, true);
    public static final ResourceKey<Biome> FROZEN_OCEAN = register("frozen_ocean", 0.0F, 0.5F, true);
    public static final ResourceKey<Biome> MUSHROOM_FIELDS = register("mushroom_fields", 0.9F, 1.0F, true);

    private Biomes() {
    }

    /**
     * Vanilla's register only creates the key; this one also stores a holder wrapping a Biome
     * built from the given climate values, kept by path in insertion order.
     */
    private static ResourceKey<Biome> register(String name, float temperature, float downfall, boolean precipitation) {
        ResourceKey<Biome> key = ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(name));
        HOLDERS.put(name, new Holder.Reference<>(key, new Biome(temperature, downfall, precipitation)));
        return key;
    }

    // host: the holder (key + biome) of a vanilla biome by its path ("plains", "desert", "ocean"...), or null.
    public static Holder.Reference<Biome> holder(String name) {
        // This host lookup has no vanilla counterpart: a leading minecraft: is stripped, but any
        // other namespace stays in the string, so such names and unknown ones give null.
        String path = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        return HOLDERS.get(path);
    }

    // host: the holder of a vanilla biome key.
    public static Holder.Reference<Biome> holder(ResourceKey<Biome> key) {
        return holder(key.location().getPath());
    }

    // host: the vanilla biome names known here.
    public static java.util.Set<String> names() {
        return HOLDERS.keySet();
    }
}
