// Stand-in for Immersive Vehicles' (MTS) Point3D: a mutable x/y/z triple (positions, motions, angles in degrees).
package minecrafttransportsimulator.baseclasses;

public class Point3D {
    public double x;
    public double y;
    public double z;

    public Point3D() {
    }

    public Point3D(double x, double y, double z) {
        set(x, y, z);
    }

    public Point3D set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Point3D add(Point3D other) {
        return set(x + other.x, y + other.y, z + other.z);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
