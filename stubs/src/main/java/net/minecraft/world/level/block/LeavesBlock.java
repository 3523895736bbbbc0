// Stand-in for Minecraft's LeavesBlock: marks leaves (skipped by the *_NO_LEAVES heightmaps).
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) {
        super(properties);
    }
}
