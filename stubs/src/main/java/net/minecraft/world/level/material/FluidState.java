// Stand-in for Minecraft's FluidState: the fluid in a block (type, amount, source or flowing).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean source, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.source = source;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type instanceof EmptyFluid;
    }

    /**
     * Reads the flag set at construction, while Minecraft asks the fluid type through its
     * isSource(state).
     */
    public boolean isSource() {
        return source;
    }

    public int getAmount() {
        return amount;
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    @Override
    public String toString() {
        return type + (source ? "[source]" : "[amount=" + amount + "]");
    }
}
