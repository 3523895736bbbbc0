// Stand-in for Minecraft's Fluids: the vanilla fluid constants.
package net.minecraft.world.level.material;

public class Fluids {
    /**
     * Each constant is built directly here, while Minecraft registers each fluid in its fluid
     * registry.
     */
    public static final Fluid EMPTY = new EmptyFluid();
    public static final FlowingFluid WATER = new FlowingFluid("water", "water", null);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid("flowing_water", "water", WATER);
    public static final FlowingFluid LAVA = new FlowingFluid("lava", "lava", null);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid("flowing_lava", "lava", LAVA);

    private Fluids() {
    }
}
