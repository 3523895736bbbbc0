// Stand-in for the physics mod's VineHelper: the vine physics setting of a block state, or null when the mod does
// not simulate that block (here it simulates minecraft:vine only).
package net.diebuddies.physics.vines;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class VineHelper {
    private VineHelper() {
    }

    public static VineSetting getSetting(BlockState state) {
        return state != null && state.getBlock() == Blocks.VINE ? VineSetting.DEFAULT : null;
    }

    public record VineSetting(float stiffness) {
        public static final VineSetting DEFAULT = new VineSetting(0.5F);
    }
}
