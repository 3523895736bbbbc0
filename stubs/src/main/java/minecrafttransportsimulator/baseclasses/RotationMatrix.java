// Stand-in for MTS' RotationMatrix: only its angles (x pitch, y yaw, z roll, in degrees).
package minecrafttransportsimulator.baseclasses;

public class RotationMatrix {
    public final Point3D angles = new Point3D();
}
