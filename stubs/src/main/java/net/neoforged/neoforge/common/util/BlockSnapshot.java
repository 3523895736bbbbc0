// Stand-in for NeoForge's BlockSnapshot: the block at a position before a change, so a cancelled placement can be undone.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    private final int flags;

    private BlockSnapshot(ResourceKey<Level> dim, Level level, BlockPos pos, BlockState state, int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, Level level, BlockPos pos) {
        return create(dim, level, pos, 3);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, Level level, BlockPos pos, int flags) {
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos), flags);
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The block as it was when the snapshot was taken. */
    public BlockState getState() {
        return state;
    }

    /** The block at the position now. */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    public int getFlags() {
        return flags;
    }

    /** Puts the snapshot's block back. */
    public boolean restore() {
        return level.setBlock(pos, state, flags);
    }
}
