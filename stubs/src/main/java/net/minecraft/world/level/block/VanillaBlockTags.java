// Not a Minecraft class: the stand-in's table of which vanilla blocks carry which block tag (only
// the tags the add-on asks about), read by BlockState.is(TagKey).
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class VanillaBlockTags {
    private static final Map<String, Set<String>> TAGS = new HashMap<>();

    static {
        tag("logs", "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log",
                "cherry_log", "oak_wood", "spruce_wood", "birch_wood", "jungle_wood", "acacia_wood", "dark_oak_wood",
                "mangrove_wood", "cherry_wood", "crimson_stem", "warped_stem", "crimson_hyphae", "warped_hyphae",
                "stripped_oak_log", "stripped_spruce_log", "stripped_birch_log", "stripped_jungle_log",
                "stripped_acacia_log", "stripped_dark_oak_log", "stripped_mangrove_log", "stripped_cherry_log",
                "stripped_oak_wood", "stripped_spruce_wood", "stripped_birch_wood", "stripped_jungle_wood",
                "stripped_acacia_wood", "stripped_dark_oak_wood", "stripped_mangrove_wood", "stripped_cherry_wood",
                "stripped_crimson_stem", "stripped_warped_stem", "stripped_crimson_hyphae", "stripped_warped_hyphae");
        // Vanilla's leaves and planks tags hold every wood type, but only the ids listed here
        // count, so is() gives false for others such as jungle leaves.
        tag("leaves", "oak_leaves", "spruce_leaves", "birch_leaves");
        tag("planks", "oak_planks", "spruce_planks");
        tag("base_stone_overworld", "stone", "deepslate");
        tag("cave_vines", "cave_vines", "cave_vines_plant");
        tag("crops", "wheat");
        tag("wooden_doors", "oak_door");
        tag("doors", "oak_door", "iron_door");
        tag("fence_gates", "oak_fence_gate");
        tag("small_flowers", "poppy", "dandelion");
        tag("tall_flowers", "sunflower", "rose_bush");
        tag("flowers", "poppy", "dandelion", "sunflower", "rose_bush");
        tag("replaceable_by_trees", "oak_leaves", "spruce_leaves", "birch_leaves", "short_grass", "fern", "dead_bush",
                "vine", "sunflower", "rose_bush", "tall_grass", "large_fern", "hanging_roots", "water");
        tag("stone_bricks", "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks");
        tag("wooden_fences", "oak_fence");
        tag("wooden_slabs", "oak_slab");
        tag("wooden_stairs", "oak_stairs");
    }

    private VanillaBlockTags() {
    }

    private static void tag(String tag, String... blocks) {
        TAGS.computeIfAbsent(tag, k -> new HashSet<>()).addAll(Set.of(blocks));
    }

    /** True if the block with this id carries the tag (vanilla tags only). */
    public static boolean has(ResourceLocation tag, ResourceLocation block) {
        // A tag or block outside the minecraft namespace always gives false, since only vanilla
        // tags are modelled.
        if (!"minecraft".equals(tag.getNamespace()) || !"minecraft".equals(block.getNamespace())) {
            return false;
        }
        Set<String> members = TAGS.get(tag.getPath());
        return members != null && members.contains(block.getPath());
    }
}
