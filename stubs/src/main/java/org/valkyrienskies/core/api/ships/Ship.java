// Stand-in for Valkyrien Skies' Ship: a ship with its id and the block region it manages.
package org.valkyrienskies.core.api.ships;

import net.minecraft.core.BlockPos;

public class Ship {
    private final long id;
    private final BlockPos min;
    private final BlockPos max;

    public Ship(long id, BlockPos min, BlockPos max) {
        this.id = id;
        this.min = min;
        this.max = max;
    }

    public long getId() {
        return id;
    }

    public boolean manages(BlockPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }
}
