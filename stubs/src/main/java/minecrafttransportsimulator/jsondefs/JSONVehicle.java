// Stand-in for MTS' JSONVehicle: the vehicle pack definition, only its motorized section.
package minecrafttransportsimulator.jsondefs;

public class JSONVehicle {
    public final VehicleMotorized motorized = new VehicleMotorized();

    public static class VehicleMotorized {
        public boolean hasOpenTop;
        public double crossSectionalArea = 3.0D;
    }
}
