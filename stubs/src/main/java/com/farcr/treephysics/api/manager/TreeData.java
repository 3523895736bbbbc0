// Stand-in for Tree Physics' TreeData: one felled tree, its log count and the id of the sub-level that carries it.
package com.farcr.treephysics.api.manager;

import java.util.UUID;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.level.Level;

public class TreeData {
    final int hostId;
    int logs;
    UUID subLevelId;
    boolean leavesBreaking;
    private final SubLevel subLevel;

    TreeData(int hostId, SubLevel subLevel, int logs) {
        this.hostId = hostId;
        this.subLevel = subLevel;
        this.subLevelId = subLevel.getUniqueId();
        this.logs = logs;
    }

    public SubLevel getSubLevel(Level level) {
        return subLevel.isRemoved() ? null : subLevel;
    }
}
