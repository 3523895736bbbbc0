// Stand-in for Minecraft's FlowingFluid: a fluid with a source and a flowing form.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private final FlowingFluid source;

    FlowingFluid(String name, String tagName, FlowingFluid source) {
        super(name, tagName, 8, source == null);
        this.source = source;
    }

    public FlowingFluid getSource() {
        return source == null ? this : source;
    }

    /**
     * The falling flag is ignored here, while Minecraft sets the source state's FALLING property
     * from it.
     */
    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState();
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(this, amount, false, falling);
    }

    @Override
    public boolean isSame(Fluid other) {
        return other instanceof FlowingFluid f && f.getSource() == getSource();
    }
}
