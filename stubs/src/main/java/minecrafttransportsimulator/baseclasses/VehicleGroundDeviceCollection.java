// Stand-in for MTS' VehicleGroundDeviceCollection: the vehicle's wheels, and which of them touch the ground.
package minecrafttransportsimulator.baseclasses;

import java.util.HashSet;
import java.util.Set;

public class VehicleGroundDeviceCollection {
    public final Set<String> groundedGroundDevices = new HashSet<>();
}
