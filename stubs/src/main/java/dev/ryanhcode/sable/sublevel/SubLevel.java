// Stand-in for Sable's SubLevel (the physics library under Tree Physics): a moving piece of world, here a felled
// tree, with its id and its logical pose (position).
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import org.joml.Vector3d;

public class SubLevel {
    private final UUID uniqueId = UUID.randomUUID();
    private final Pose pose;
    private boolean removed;

    public SubLevel(Vector3d position) {
        this.pose = new Pose(position);
    }

    public Pose logicalPose() {
        return pose;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void markRemoved() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public record Pose(Vector3d position) {
    }
}
