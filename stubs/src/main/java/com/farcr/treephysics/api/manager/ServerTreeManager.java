// Stand-in for Tree Physics' ServerTreeManager: one per level, the felled trees (each a Sable sub-level falling
// under physics); it starts breaking a tree's leaves and forgets a tree when told. Pushes on a tree's physics body
// are reported by the physics handle as [tree] lines.
package com.farcr.treephysics.api.manager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import host.HostOutput;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public class ServerTreeManager {
    private static final Map<ServerLevel, ServerTreeManager> MANAGERS = new WeakHashMap<>();
    private final Map<UUID, TreeData> trees = new LinkedHashMap<>();

    public static ServerTreeManager get(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, ignored -> new ServerTreeManager());
    }

    /** host: a tree of the given logs, felled at x y z, falling from there. */
    public TreeData fellTreeForHost(ServerLevel level, double x, double y, double z, int logs) {
        SubLevel subLevel = new SubLevel(new Vector3d(x, y, z));
        TreeData tree = new TreeData(trees.size() + 1, subLevel, logs);
        SubLevelPhysicsSystem.get(level).add(subLevel, "felled tree #" + tree.hostId);
        trees.put(subLevel.getUniqueId(), tree);
        HostOutput.add("tree", String.format(Locale.ROOT, "felled tree #%d (%d logs) falling at %.1f %.1f %.1f", tree.hostId, logs, x, y, z));
        return tree;
    }

    public void startBreakingLeaves(SubLevel subLevel) {
        TreeData tree = trees.get(subLevel.getUniqueId());
        if (tree != null && !tree.leavesBreaking) {
            tree.leavesBreaking = true;
            HostOutput.add("tree", "felled tree #" + tree.hostId + " starts breaking its leaves");
        }
    }

    public void unsetTree(SubLevel subLevel) {
        TreeData tree = trees.remove(subLevel.getUniqueId());
        if (tree != null) {
            HostOutput.add("tree", "felled tree #" + tree.hostId + " shattered and removed");
        }
    }

}
