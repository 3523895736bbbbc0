// Stand-in for Minecraft's ChunkAccess: a 16x16 column view of a level; heights are read from
// the level's blocks (getHeight = the top counted block's Y, as vanilla's chunk heightmaps give).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    protected final Level level;
    protected final int chunkX;
    protected final int chunkZ;

    protected ChunkAccess(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** Y of the top block counted by the heightmap type at local (or world) x/z; min Y - 1 if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, (chunkX << 4) + (x & 15), (chunkZ << 4) + (z & 15)) - 1;
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return true;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    public int getMaxBuildHeight() {
        return level.getMaxBuildHeight();
    }
}
