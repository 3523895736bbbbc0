// Stand-in for Minecraft's Fluid: a fluid type (empty, water, lava) with its default state.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public abstract class Fluid {
    private final String name;
    private final String tagName;
    private final FluidState defaultState;

    protected Fluid(String name, String tagName, int amount, boolean source) {
        this.name = name;
        this.tagName = tagName;
        this.defaultState = new FluidState(this, amount, source, false);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        ResourceLocation id = tag.location();
        return tagName != null && "minecraft".equals(id.getNamespace()) && tagName.equals(id.getPath());
    }

    /** The fluid's registry path, e.g. "water" or "flowing_water". */
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Fluid{minecraft:" + name + "}";
    }
}
