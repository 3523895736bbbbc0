// Stand-in for Minecraft's EmptyFluid: the "no fluid" fluid.
package net.minecraft.world.level.material;

public class EmptyFluid extends Fluid {
    EmptyFluid() {
        super("empty", null, 0, false);
    }
}
