// Stand-in for Sable's physics handle of one sub-level: its linear and angular velocity (blocks and radians per
// tick). Each push is reported as a [tree] line with the body's position and new velocity.
package dev.ryanhcode.sable.sublevel.system;

import java.util.Locale;

import dev.ryanhcode.sable.sublevel.SubLevel;
import host.HostOutput;

import org.joml.Vector3d;

public class RigidBodyHandle {
    final Vector3d linearVelocity = new Vector3d();
    final Vector3d angularVelocity = new Vector3d();
    private final SubLevel subLevel;
    private final String name;

    RigidBodyHandle(SubLevel subLevel, String name) {
        this.subLevel = subLevel;
        this.name = name;
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(linearVelocity);
    }

    public void addLinearAndAngularVelocity(Vector3d linear, Vector3d angular) {
        linearVelocity.add(linear);
        angularVelocity.add(angular);
        Vector3d p = subLevel.logicalPose().position();
        HostOutput.add("tree", String.format(Locale.ROOT, "%s at %.1f %.1f %.1f pushed %.3f %.3f %.3f, velocity now %.3f %.3f %.3f",
                name, p.x, p.y, p.z, linear.x, linear.y, linear.z, linearVelocity.x, linearVelocity.y, linearVelocity.z));
    }
}
